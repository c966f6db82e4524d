package a.c.a.a.a.d;

import android.view.View;

/** A measurement session. */
public abstract class b {

    /** Creates a session of the given configuration and context. */
    public static b a(c configuration, d context) {
        return new l(configuration, context);
    }

    /** Starts the session. */
    public abstract void a();

    /** Adds a view over the ad that does not count against its viewability. */
    public abstract void a(View view, g purpose, String detail);
}
