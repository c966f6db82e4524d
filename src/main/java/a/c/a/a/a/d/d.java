package a.c.a.a.a.d;

import android.webkit.WebView;

import java.util.List;

/**
 * The context of a session: the partner and, for an HTML ad, its web view; for a native ad,
 * the measurement script and the verification scripts to run beside it.
 */
public final class d {
    public final j partner;
    public final WebView webView;
    public final String omidJsScriptContent;
    public final List<k> verificationScriptResources;
    public final String contentUrl;
    public final String customReferenceData;
    public final e contextType;

    public d(j partner, WebView webView, String omidJsScriptContent, List<k> verificationScriptResources,
             String contentUrl, String customReferenceData, e contextType) {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = verificationScriptResources;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
        this.contextType = contextType;
    }
}
