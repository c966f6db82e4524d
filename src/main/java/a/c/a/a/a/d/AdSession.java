package a.c.a.a.a.d;

import android.view.View;

/** A measurement session. */
public abstract class AdSession {

    /** Creates a session of the given configuration and context. */
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        // Always an AdSessionImpl, which AdEvents and MediaEvents rely on when they cast the
        // session back.
        return new AdSessionImpl(configuration, context);
    }

    /** Starts the session. */
    public abstract void start();

    /** Adds a view over the ad that does not count against its viewability. */
    public abstract void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detail);
}
