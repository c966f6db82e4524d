/*
 * Polls on the main thread. start posts the tracker to a main-looper handler, and each run
 * measures the ad view of every active session in the registry. When a view's position, size,
 * elevation or visibility reason differs from what was last sent, it publishes the new state to
 * that session's web view. Each run then reschedules itself after 200 ms, until stop removes it.
 */
package app.core.tracking;

import a.c.a.a.a.d.AdSessionImpl;
import app.core.publisher.SessionStatePublisher;
import app.core.screen.AdSessionRegistry;
import app.core.screen.DisplayContext;
import app.core.screen.ScriptBridge;
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** While started, measures the ad view of each active session and publishes its state when it changed. */
public class ViewabilityTracker implements Runnable {

    public static final ViewabilityTracker instance = new ViewabilityTracker();

    public static final Handler handler = new Handler(Looper.getMainLooper());

    private static final long INTERVAL_MS = 200;

    /** The state last published, by session publisher. */
    public final HashMap<SessionStatePublisher, String> entries = new HashMap<>();

    public void start() {
        // Removing pending callbacks first means calling start twice still leaves a single polling
        // loop.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Iterating a copy keeps the pass from failing with ConcurrentModificationException if the
        // active list changes meanwhile.
        for (AdSessionImpl session : new ArrayList<>(AdSessionRegistry.instance.activeSessions)) {
            View view = session.getAdView();
            SessionStatePublisher publisher = session.publisher;
            // Sessions whose view was collected or never registered are skipped but stay in the
            // list for later passes.
            if (view == null || publisher == null) continue;
            JSONObject state = measure(view);
            String published = state.toString();
            // Comparing the serialized state with the last one sent for this publisher means an
            // unchanged view sends nothing; the first measurement always sends, since no entry
            // exists yet.
            if (!published.equals(entries.get(publisher))) {
                entries.put(publisher, published);
                ScriptBridge.instance.callMethod(publisher.getWebView(), "setNativeViewHierarchy", new Object[]{state});
            }
        }
        handler.postDelayed(this, INTERVAL_MS);
    }

    private static JSONObject measure(View view) {
        WebViewUtils utils = WebViewUtils.INSTANCE;
        Context context = DisplayContext.instance.context;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("x", utils.pxToDp(location[0], context));
        state.put("y", utils.pxToDp(location[1], context));
        state.put("width", utils.pxToDp(view.getWidth(), context));
        state.put("height", utils.pxToDp(view.getHeight(), context));
        state.put("z", utils.getViewElevation(view));
        state.put("notVisibleReason", utils.getViewNotVisibleReason(view));
        return new JSONObject(state);
    }
}
