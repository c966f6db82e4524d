package a.c.a.a.a.d.m;

import a.c.a.a.a.d.i;
import a.c.a.a.a.d.l;
import app.core.screen.SessionMonitor;
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The media events of a session whose video events the native side signals. */
public final class b {
    /** The session. */
    public final l a_4;

    private b(l session) {
        a_4 = session;
    }

    /** Media events must be had before the session starts. */
    public static b a(a.c.a.a.a.d.b adSession) {
        WebViewUtils.INSTANCE.checkNotNull(adSession, "AdSession is null");
        l session = (l) adSession;
        if (session.configuration.mediaEventsOwner != i.NATIVE) {
            throw new IllegalStateException("Media events owner is not native");
        }
        if (session.d()) {
            throw new IllegalStateException("AdSession is started");
        }
        WebViewUtils.INSTANCE.verifyNotFinished(session);
        return new b(session);
    }

    /** Signals that the video is loaded. */
    public void a(d properties) {
        WebViewUtils.INSTANCE.checkNotNull(properties, "VastProperties is null");
        WebViewUtils.INSTANCE.checkSessionState(a_4);
        a_4.e_2.publishLoaded(properties.toJson());
    }

    /** Signals that the video started. */
    public void a(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        if (mediaPlayerVolume < 0 || mediaPlayerVolume > 1) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
        WebViewUtils.INSTANCE.checkSessionState(a_4);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("duration", duration);
        data.put("mediaPlayerVolume", mediaPlayerVolume);
        data.put("deviceVolume", SessionMonitor.getInstance().volume);
        a_4.e_2.a("start", new JSONObject(data));
    }

    /** Signals a user interaction. */
    public void a(a_2 interactionType) {
        WebViewUtils.INSTANCE.checkNotNull(interactionType, "InteractionType is null");
        WebViewUtils.INSTANCE.checkSessionState(a_4);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("interactionType", interactionType.name().toLowerCase(Locale.ROOT));
        a_4.e_2.a("adUserInteraction", new JSONObject(data));
    }
}
