package a.c.a.a.a.d;

import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils;

/** The ad events of a session whose impression the native side signals. */
public final class a_2 {
    private final l session;

    private a_2(l session) {
        this.session = session;
    }

    public static a_2 a(b adSession) {
        WebViewUtils.INSTANCE.checkNotNull(adSession, "AdSession is null");
        l session = (l) adSession;
        if (session.configuration.impressionOwner != i.NATIVE) {
            throw new IllegalStateException("Impression owner is not native");
        }
        WebViewUtils.INSTANCE.verifyNotFinished(session);
        return new a_2(session);
    }

    /** Signals the impression. */
    public void a() {
        WebViewUtils.INSTANCE.checkSessionState(session);
        session.e_2.publishImpression();
    }
}
