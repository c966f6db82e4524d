/*
 * Builds measurement bridge calls as script text and runs scripts in a given web view. When called
 * from another thread, it posts the script to the main looper, because a WebView must be used on
 * the main thread.
 */
package app.core.screen;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

/** Runs scripts and measurement bridge calls in a session's web view, on the main thread. */
public class ScriptBridge {

    public static final ScriptBridge instance = new ScriptBridge();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Runs {@code omidBridge.<method>(<args as JSON>)}. */
    public void callMethod(WebView webView, String method, Object[] args) {
        StringBuilder script = new StringBuilder("omidBridge.").append(method).append('(');
        for (int n = 0; n < args.length; n++) {
            if (n > 0) script.append(',');
            // Strings are JSON-quoted and other values use String.valueOf, so args {"a", 2} for
            // method "start" produce omidBridge.start("a",2).
            script.append(args[n] instanceof String ? JSONObject.quote((String) args[n]) : String.valueOf(args[n]));
        }
        evaluate(webView, script.append(')').toString());
    }

    public void evaluate(final WebView webView, final String script) {
        if (webView == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            mainHandler.post(() -> webView.evaluateJavascript(script, null));
        }
    }
}
