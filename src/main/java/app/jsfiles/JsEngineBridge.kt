package app.jsfiles

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [JsEngine] on a [WebView] with JavaScript on; the native controllers are exposed to its scripts by name.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface")
class JsEngineBridge(context: Context) : JsEngine {
    val webView: WebView = WebView(context).apply { settings.javaScriptEnabled = true }

    fun addJavascriptInterface(obj: Any, name: String) {
        webView.addJavascriptInterface(obj, name)
    }

    /** Starts [script] on the main thread; [callback] gets its result when the web view gives one. */
    suspend fun evaluate(script: String, callback: ((String) -> Unit)?): Any =
        withContext(Dispatchers.Main.immediate) {
            webView.evaluateJavascript(script) { callback?.invoke(it) }
        }

    override suspend fun evaluateJavascript(script: String) {
        evaluate(script, null)
    }
}
