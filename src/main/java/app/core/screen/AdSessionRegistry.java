package app.core.screen;

import a.c.a.a.a.d.AdSessionImpl;

import java.util.ArrayList;

/** The started sessions, and those of them still active. */
public class AdSessionRegistry {

    public static final AdSessionRegistry instance = new AdSessionRegistry();

    public final ArrayList<AdSessionImpl> sessions = new ArrayList<>();

    public final ArrayList<AdSessionImpl> activeSessions = new ArrayList<>();

    public boolean hasActiveSessions() {
        return !activeSessions.isEmpty();
    }

    /** Adds a started session; the first active one starts the monitoring. */
    public void add(AdSessionImpl session) {
        // Read before adding, so the monitor starts only when there were no active sessions, not
        // for each later one.
        boolean wasActive = hasActiveSessions();
        sessions.add(session);
        activeSessions.add(session);
        if (!wasActive) {
            SessionMonitor.getInstance().start();
        }
    }
}
