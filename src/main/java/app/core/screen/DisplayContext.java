package app.core.screen;

import android.content.Context;

/** The context whose display measures the ad views. */
public class DisplayContext {

    public static final DisplayContext instance = new DisplayContext();

    public Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
