package a.c.a.a.a.d;

import android.webkit.WebView;

import java.util.List;

/**
 * The context of a session: the partner and, for an HTML ad, its web view; for a native ad,
 * the measurement script and the verification scripts to run beside it.
 */
public final class AdSessionContext {
    public final Partner partner;
    /**
     * Null for a NATIVE context, which makes the publisher build a web view of its own on first
     * use.
     */
    public final WebView webView;
    public final String omidJsScriptContent;
    /**
     * A NATIVE session's publisher loads each of these and needs the list non-null; start()
     * accepts null.
     */
    public final List<VerificationScriptResource> verificationScriptResources;
    public final String contentUrl;
    public final String customReferenceData;
    public final AdSessionContextType contextType;

    public AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources,
             String contentUrl, String customReferenceData, AdSessionContextType contextType) {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = verificationScriptResources;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
        this.contextType = contextType;
    }
}
