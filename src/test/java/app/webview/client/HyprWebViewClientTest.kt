/*
 * Robolectric tests for HyprWebViewClient and its WebViewUtils helpers. They use a WebView set as
 * an activity's content, so posted callbacks run on the main looper. The listener records each
 * navigation event as a string in calls and claims only URLs starting with "app:", which shows
 * whether the client consulted it.
 */
package app.webview.client

import android.app.Activity
import android.content.*
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.webkit.*
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils.canOpenUrl
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils.handleUrlOverride
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HyprWebViewClientTest {
    private val context = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = WebView(context).also(context::setContentView) // attached, so posts run
    private val calls = mutableListOf<String>()
    private val listener = object : HyprWebViewClient.NavigationListener {
        override fun onPageFinished(url: String) { calls += "finished $url" }
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { calls += "started $url" }
        override fun onReceivedError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {
            calls += "$errorCode $description $failingUrl"
        }
        override fun onExternalAppLaunched(view: WebView) { calls += "launched" }
        override fun shouldOverrideUrlLoading(webView: WebView, url: String) = url.startsWith("app:")
    }

    @Test
    fun handsEventsOn() {
        val client = HyprWebViewClient()
        // A dynamic proxy implements WebResourceRequest, with every method returning null.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null } as WebResourceRequest
        // Before a listener or interceptor is set, the client overrides nothing and intercepts
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "app:x"))
        assertNull(client.shouldInterceptRequest(webView, request))
        client.listener = listener
        client.onPageStarted(webView, "https://a.b/", null)
        client.onPageFinished(webView, "https://a.b/")
        // The deprecated error overload prefixes the description before passing it on.
        client.onReceivedError(webView, -2, "lookup", "https://c.d/")
        assertTrue(client.shouldOverrideUrlLoading(webView, "app:x"))
        assertEquals(listOf("started https://a.b/", "finished https://a.b/", "-2 deprecated onReceivedError - lookup https://c.d/"), calls)
        val response = WebResourceResponse("text/plain", "UTF-8", null)
        client.resourceInterceptor = object : HyprWebViewClient.RequestInterceptor {
            override fun interceptRequest(view: WebView, request: WebResourceRequest) = response
        }
        // Once an interceptor is set, its response is returned unchanged.
        assertSame(response, client.shouldInterceptRequest(webView, request))
    }

    @Test
    fun urlOverride() {
        val app = ComponentName("com.other.app", "com.other.app.Main")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(app)
            addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("otherapp") })
        }
        // The scheme has an installed handler, so the URL is opened. The launched intent carries
        // the rebuilt scheme URI, no component and the browsable category. onExternalAppLaunched
        // arrives only after the looper idles, so it is posted.
        assertTrue(handleUrlOverride(listener, webView, "intent://open#Intent;scheme=otherapp;component=com.other.app/.Main;end"))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(Uri.parse("otherapp://open"), started.data)
        assertTrue(started.component == null && started.hasCategory(Intent.CATEGORY_BROWSABLE))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("launched"), calls)

        // The scheme has no handler, so the decoded browser_fallback_url is loaded in the WebView
        // and the call still returns true.
        assertTrue(handleUrlOverride(listener, webView, "intent://x#Intent;scheme=noapp;S.browser_fallback_url=https%3A%2F%2Fa.b%2Ffb;end"))
        assertEquals("https://a.b/fb", shadowOf(webView).lastLoadedUrl)
        assertTrue(handleUrlOverride(listener, webView, "noapp://x")) // no app, no fallback: not loaded
        // Plain https URLs are left to the WebView to load.
        assertFalse(handleUrlOverride(listener, webView, "https://a.b/page"))
        assertTrue(handleUrlOverride(listener, webView, "intent:#Intent;")) // malformed: refused, no crash
        // canOpenUrl rejects the malformed URL as well, and no activity was started by any of
        // these calls.
        assertFalse(canOpenUrl(context, "intent:#Intent;"))
        assertNull(shadowOf(context).nextStartedActivity)
    }
}
