/*
 * Gives the native side a handle for signalling a session's impression: the factory accepts only
 * sessions whose impression owner is native and runs the shared not-finished check, and each
 * impressionOccurred call runs the session-state check and then forwards to the session's
 * publisher.
 */
package a.c.a.a.a.d;

import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils;

/** The ad events of a session whose impression the native side signals. */
public final class AdEvents {
    private final AdSessionImpl session;

    private AdEvents(AdSessionImpl session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        WebViewUtils.INSTANCE.checkNotNull(adSession, "AdSession is null");
        // Any AdSession that is not an AdSessionImpl fails this cast with ClassCastException.
        AdSessionImpl session = (AdSessionImpl) adSession;
        if (session.configuration.impressionOwner != Owner.NATIVE) {
            throw new IllegalStateException("Impression owner is not native");
        }
        WebViewUtils.INSTANCE.verifyNotFinished(session);
        return new AdEvents(session);
    }

    /** Signals the impression. */
    public void impressionOccurred() {
        WebViewUtils.INSTANCE.checkSessionState(session);
        session.publisher.publishImpression();
    }
}
