/*
 * Lets the native side signal a video ad's media events. The factory checks that the session's
 * media events owner is native and that the session has neither started nor finished. Each signal
 * method validates its input and the session state, then hands a JSON payload to the session's
 * publisher.
 */
package a.c.a.a.a.d.m;

import a.c.a.a.a.d.AdSession;
import a.c.a.a.a.d.AdSessionImpl;
import a.c.a.a.a.d.Owner;
import app.core.screen.SessionMonitor;
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The media events of a session whose video events the native side signals. */
public final class MediaEvents {
    /** The session. */
    public final AdSessionImpl adSession;

    private MediaEvents(AdSessionImpl session) {
        adSession = session;
    }

    /** Media events must be had before the session starts. */
    public static MediaEvents createMediaEvents(AdSession adSession) {
        WebViewUtils.INSTANCE.checkNotNull(adSession, "AdSession is null");
        // Any AdSession that is not an AdSessionImpl fails this cast with ClassCastException.
        AdSessionImpl session = (AdSessionImpl) adSession;
        if (session.configuration.mediaEventsOwner != Owner.NATIVE) {
            throw new IllegalStateException("Media events owner is not native");
        }
        if (session.isStarted()) {
            throw new IllegalStateException("AdSession is started");
        }
        WebViewUtils.INSTANCE.verifyNotFinished(session);
        return new MediaEvents(session);
    }

    /** Signals that the video is loaded. */
    public void loaded(VastProperties properties) {
        WebViewUtils.INSTANCE.checkNotNull(properties, "VastProperties is null");
        WebViewUtils.INSTANCE.checkSessionState(adSession);
        // VastProperties.toJson builds the payload, and it leaves skipOffset out for a
        // non-skippable ad.
        adSession.publisher.publishLoaded(properties.toJson());
    }

    /** Signals that the video started. */
    public void start(float duration, float mediaPlayerVolume) {
        // Duration must be positive and volume within 0 to 1 inclusive: start(30f, 0.5f) passes,
        // while start(0f, 0.5f) or start(30f, 1.2f) throws IllegalArgumentException.
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        if (mediaPlayerVolume < 0 || mediaPlayerVolume > 1) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
        WebViewUtils.INSTANCE.checkSessionState(adSession);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("duration", duration);
        data.put("mediaPlayerVolume", mediaPlayerVolume);
        // The device volume is read from the monitor at the moment of the call and sent beside the
        // player volume.
        data.put("deviceVolume", SessionMonitor.getInstance().volume);
        adSession.publisher.publishMediaEvent("start", new JSONObject(data));
    }

    /** Signals a user interaction. */
    public void adUserInteraction(InteractionType interactionType) {
        WebViewUtils.INSTANCE.checkNotNull(interactionType, "InteractionType is null");
        WebViewUtils.INSTANCE.checkSessionState(adSession);
        Map<String, Object> data = new LinkedHashMap<>();
        // Lowercased with Locale.ROOT, so CLICK is sent as "click".
        data.put("interactionType", interactionType.name().toLowerCase(Locale.ROOT));
        adSession.publisher.publishMediaEvent("adUserInteraction", new JSONObject(data));
    }
}
