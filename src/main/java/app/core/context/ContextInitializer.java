package app.core.context;

import android.content.Context;

/** Keeps the application context, with which native sessions make their web views. */
public final class ContextInitializer {

    public static Context context;

    public static void initialize(Context context) {
        ContextInitializer.context = context.getApplicationContext();
    }
}
