/*
 * Tracks whether the screen is off and pushes a foregrounded or backgrounded state into each
 * registered ad session's web view. attach stores the application context, and register (called
 * from SessionMonitor.start) adds the receiver and sends the current state once. updateScreenOff,
 * called by the receiver, resends the state and notifies the listener only on a real change while
 * registered.
 */
package app.core.screen;

import app.core.publisher.SessionStatePublisher;
import a.c.a.a.a.d.AdSessionImpl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.Iterator;

public class ScreenStateMonitor {

    public boolean registered = false;
    public ScreenListener listener;
    public BroadcastReceiver receiver;
    public boolean screenOff = false;
    public Context appContext;

    @SuppressLint("StaticFieldLeak")
    public static ScreenStateMonitor instance = new ScreenStateMonitor();


    /**
     * Repeated broadcasts with the same value return early. Before register, or after
     * SessionMonitor.stop clears registered, the flag still changes but nothing is sent.
     */
    public static void updateScreenOff(ScreenStateMonitor monitor, boolean isScreenOff) {
        if (monitor.screenOff != isScreenOff) {
            monitor.screenOff = isScreenOff;
            if (monitor.registered) {
                monitor.dispatchState();

                if (monitor.listener != null) {
                    boolean isScreenOn = monitor.isScreenOn();
                    ((SessionMonitor) monitor.listener).onScreenStateChanged(isScreenOn);
                }
            }
        }
    }

    public final void dispatchState() {
        final boolean isAdVisible = !screenOff;

        // Walks a read-only view of the registry's sessions collection, which is not the
        // activeSessions collection that volume updates use.
        for (Iterator<AdSessionImpl> iterator = Collections.unmodifiableCollection(AdSessionRegistry.instance.sessions).iterator(); iterator.hasNext();) {
            AdSessionImpl session = iterator.next();
            SessionStatePublisher publisher = session.publisher;
            // Only sessions whose web view is still alive get the state
            if (publisher.webViewRef.get() != null) {
                String state = isAdVisible ? "foregrounded" : "backgrounded";
                ScriptBridge.instance.callMethod(publisher.getWebView(), "setState", new Object[]{state});
            }
        }
    }

    public void register() {
        receiver = new ScreenReceiver(this);

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        // appContext must already be set by attach, otherwise this throws NullPointerException.
        appContext.registerReceiver(receiver, screenStateFilter);
        registered = true;
        // Sends the current state at once so existing sessions learn it without waiting for a
        // broadcast.
        dispatchState();
    }

    public void attach(Context context) {
        appContext = context.getApplicationContext();
    }

    public boolean isScreenOn() {
        return !screenOff;
    }

    public interface ScreenListener {
    }

}
