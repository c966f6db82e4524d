package app.core.publisher;

import a.c.a.a.a.d.AdSessionContext;
import a.c.a.a.a.d.AdSessionContextType;
import a.c.a.a.a.d.VerificationScriptResource;
import app.core.context.ContextInitializer;
import app.core.screen.ScriptBridge;
import app.core.tracking.ViewabilityTracker;

import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Publishes the events of one session into its web view: the ad's own for HTML ads, one of its own
 * running the measurement and verification scripts for native ads.
 */
public class SessionStatePublisher {

    /**
     * Weak, so an HTML ad's web view is not kept alive by its session; the self-built one is held
     * by nativeWebView.
     */
    public WeakReference<WebView> webViewRef;

    private final AdSessionContext context;

    /**
     * Holds the self-built web view strongly; webViewRef alone would let it be collected.
     */
    private WebView nativeWebView;

    public SessionStatePublisher(AdSessionContext context) {
        this.context = context;
        webViewRef = new WeakReference<>(context.webView);
    }

    public WebView getWebView() {
        // Built lazily on first publish, and only for a NATIVE context. An HTML context whose web
        // view is gone gets null.
        if (webViewRef.get() == null && context.contextType == AdSessionContextType.NATIVE) {
            nativeWebView = new WebView(ContextInitializer.context);
            nativeWebView.getSettings().setJavaScriptEnabled(true);
            webViewRef = new WeakReference<>(nativeWebView);
            ScriptBridge.instance.evaluate(nativeWebView, context.omidJsScriptContent);
            // Throws NullPointerException when a NATIVE context has no verification list.
            for (VerificationScriptResource resource : context.verificationScriptResources) {
                // JSONObject.quote turns the URL into a quoted, escaped string literal, so a quote
                // in it cannot end the string. documentElement is used when there is no body yet.
                ScriptBridge.instance.evaluate(nativeWebView, "var s=document.createElement('script');s.src="
                        + JSONObject.quote(resource.resourceUrl.toString())
                        + ";(document.body||document.documentElement).appendChild(s);");
            }
        }
        return webViewRef.get();
    }

    public void publishStart(JSONObject start) {
        ScriptBridge.instance.callMethod(getWebView(), "startSession", new Object[]{start});
    }

    public void publishImpression() {
        ScriptBridge.instance.callMethod(getWebView(), "publishImpressionEvent", new Object[0]);
    }

    public void publishLoaded(JSONObject vastProperties) {
        ScriptBridge.instance.callMethod(getWebView(), "publishLoadedEvent", new Object[]{vastProperties});
    }

    /** Publishes a media event. */
    public void publishMediaEvent(String event) {
        ScriptBridge.instance.callMethod(getWebView(), "publishMediaEvent", new Object[]{event});
    }

    /** Publishes a media event with its data. */
    public void publishMediaEvent(String event, JSONObject data) {
        ScriptBridge.instance.callMethod(getWebView(), "publishMediaEvent", new Object[]{event, data});
    }

    public void setDeviceVolume(float volume) {
        ScriptBridge.instance.callMethod(getWebView(), "setDeviceVolume", new Object[]{volume});
    }

    /** Publishes the end of the session. */
    public void publishFinish() {
        ScriptBridge.instance.callMethod(getWebView(), "finishSession", new Object[0]);
    }

    /** Lets go of the web view. */
    public void releaseWebView() {
        // From here a NATIVE session builds a new web view and reruns its scripts on its next
        // publish. An HTML session gets null from getWebView.
        webViewRef = new WeakReference<>(null);
        nativeWebView = null;
    }

    /** Resets what was published of the ad view, for a new one. */
    public void resetAdView() {
        // Forgets the last published state, so the tracker publishes the next measurement even if
        // it matches the old one.
        ViewabilityTracker.instance.entries.remove(this);
    }
}
