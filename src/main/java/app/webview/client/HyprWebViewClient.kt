/*
 * Connects a WebView's page events to a NavigationListener and hands resource requests to an
 * optional RequestInterceptor, while the nested WebViewUtils object collects shared helpers. Those
 * helpers check arguments, flatten JSON into URL query strings, manage an ad session held in an
 * AdSessionHolder, convert colors and sizes, and build downloaders, placements and JS evaluators.
 * For navigation, handleUrlOverride parses a URL into an intent with toThirdPartyAppIntent.
 * canHandleUrl then decides whether an installed app should open it and starts that activity
 * itself. A listener can return handleUrlOverride's result from its own shouldOverrideUrlLoading,
 * which the client calls for every navigation.
 */
package app.webview.client

import a.c.a.a.a.LibrarySettings
import a.c.a.a.a.d.AdSessionImpl
import a.c.a.a.a.d.CreativeType
import a.c.a.a.a.d.FriendlyObstructionPurpose
import a.c.a.a.a.d.ImpressionType
import a.c.a.a.a.d.Owner
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bitmap.cache.AndroidFileUtils
import app.bitmap.cache.ImageDownloader
import app.bitmap.cache.PictureDownloader
import app.bitmap.cache.PictureSaver
import app.bitmap.cache.PictureSaverV29
import app.download.DownloadController
import app.download.DownloadControllerImpl
import app.events.JsEvaluator
import app.events.JsEvaluatorImpl
import app.jsfiles.JsEngine
import app.jsfiles.JsEngineBridge
import app.om.session.AdSessionHolder
import app.placement.PlacementConfig
import com.draratix.android.sdk.placement.PlacementImpl
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementType
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HyprWebViewClient : WebViewClient() {
    /**
     * Lets a caller supply its own response for a resource request; returning null lets the
     * WebView load the resource normally.
     */
    interface RequestInterceptor {
        fun interceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse?
    }

    /**
     * Receives page lifecycle, error and navigation callbacks from HyprWebViewClient, and hosts
     * WebViewUtils as a nested object.
     */
    interface NavigationListener {
        object WebViewUtils {
            /**
             * Copies every key of other into this object, overwriting keys that already exist; a
             * null or empty other leaves this object unchanged.
             */
            fun JSONObject.addAll(other: JSONObject?) {
                if (other != null && other.length() > 0) {
                    other.keys().forEach { key ->
                        put(key, other[key])
                    }
                }
            }

            /**
             * Returns null both when the key is missing and when it maps to JSON null, because
             * isNull is true in both cases.
             */
            fun JSONObject.getStringOrNull(key: String): String? =
                if (isNull(key)) null else getString(key)

            /**
             * Rejects an owner of NONE, and rejects a JavaScript-defined creative or impression
             * type when the owner is NATIVE; every other combination passes without effect.
             */
            fun checkImpressionConfiguration(
                owner: Owner,
                creative: CreativeType?,
                impressions: ImpressionType?
            ) {
                if (owner == Owner.NONE) {
                    throw IllegalArgumentException("Impression owner is none")
                } else if (creative == CreativeType.DEFINED_BY_JAVASCRIPT && owner == Owner.NATIVE) {
                    throw IllegalArgumentException("ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript")
                } else if (impressions == ImpressionType.DEFINED_BY_JAVASCRIPT && owner == Owner.NATIVE) {
                    throw IllegalArgumentException("ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript")
                }
            }

            fun checkNotNull(reference: Any?, message: String) {
                if (reference == null) {
                    throw IllegalArgumentException(message)
                }
            }

            /**
             * TextUtils.isEmpty treats both null and "" as empty, so either one throws.
             */
            fun checkNotNullOrEmpty(chars: String?, message: String) {
                if (TextUtils.isEmpty(chars)) {
                    throw IllegalArgumentException(message)
                }
            }

            fun checkMaxLength(s: String, maxLength: Int, message: String) {
                if (s.length > maxLength) {
                    throw IllegalArgumentException(message)
                }
            }

            /**
             * Parses the receiver as a JSON object and joins the flattened pairs with "&"; text
             * that is not a JSON object yields "" instead of throwing.
             */
            fun String.toQueryString(): String {
                return try {
                    TextUtils.join("&", toQueryParams(null, JSONObject(this)))
                } catch (e: JSONException) {
                    ""
                }
            }

            /**
             * Flattens nested JSON recursively into bracket-style keys, for example
             * {"a":{"b":1},"c":[2,3]} gives "a%5Bb%5D=1", "c%5B%5D=2" and "c%5B%5D=3", since the
             * brackets are URL-encoded with the key.
             */
            fun toQueryParams(key: String?, value: Any): List<String> {
                val params: MutableList<String> = ArrayList()
                if (value is JSONObject) {
                    for (childKey in value.keys()) {
                        // Top-level keys stay bare, and nested keys are appended in brackets to
                        // the parent path.
                        val param: String = if (key != null) {
                            String.format("%s[%s]", key, childKey)
                        } else {
                            childKey
                        }
                        val nestedObject: Any = value.get(childKey)
                        params.addAll(toQueryParams(param, nestedObject))
                    }
                } else if (value is JSONArray) {
                    for (i in 0 until value.length()) {
                        val param = String.format("%s[]", key)
                        params.addAll(toQueryParams(param, value.get(i)))
                    }
                } else if (key != null) {
                    val encodedParam: String? = try {
                        // JSON null prints as "null", so such a value (and the literal string
                        // "null") is emitted as the encoded key with no "=value".
                        if (value.toString() != "null") {
                            String.format(
                                "%s=%s",
                                URLEncoder.encode(key, "UTF-8"),
                                URLEncoder.encode(value.toString(), "UTF-8")
                            )
                        } else {
                            URLEncoder.encode(key, "UTF-8")
                        }
                    } catch (e: UnsupportedEncodingException) {
                        // should never happen, UTF-8 is always supported
                        null
                    }
                    if (encodedParam != null) {
                        params.add(encodedParam)
                    }
                }
                return params
            }

            fun addFriendlyObstruction(
                holder: AdSessionHolder,
                friendlyObstruction: View,
                purpose: FriendlyObstructionPurpose
            ) {
                // The session may be absent, in which case nothing is registered; an
                // IllegalArgumentException from the session is logged instead of propagated.
                try {
                    holder.adSession?.addFriendlyObstruction(friendlyObstruction, purpose, null)
                } catch (e: IllegalArgumentException) {
                    DraraTixLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
                }
            }

            fun startAdSession(holder: AdSessionHolder) {
                holder.adSession?.start()
            }

            /**
             * Clears registered obstructions only while the session is unfinished; a missing
             * session is a no-op.
             */
            fun clearObstructions(holder: AdSessionHolder) {
                holder.adSession?.let {
                    val session = it as AdSessionImpl
                    if (!session.isFinished) {
                        session.obstructions.clear()
                    }
                }
            }

            /**
             * The use block closes the reader, and with it the stream, even if reading throws.
             */
            fun InputStream.readTextAndClose(charset: Charset = Charsets.UTF_8): String {
                return bufferedReader(charset).use { it.readText() }
            }

            fun verifyNotFinished(adSession: AdSessionImpl) {
                if (adSession.isFinished) {
                    throw IllegalStateException("AdSession is finished")
                }
            }

            /**
             * Checks the started state first, so an unstarted session reports "not started" even
             * if it is also finished.
             */
            fun checkSessionState(adSession: AdSessionImpl) {
                if (!adSession.isStarted()) {
                    throw IllegalStateException("AdSession is not started")
                }
                verifyNotFinished(adSession)
            }

            /**
             * The teardown order matters: the view reference and obstructions are dropped and the
             * session marked finished before publishing finish, then the session leaves the
             * registry.
             */
            fun finishAdSession(holder: AdSessionHolder) {
                holder.adSession?.let {
                    val session = it as AdSessionImpl
                    if (!session.isFinished) {
                        session.adViewRef.clear()
                        session.clearObstructions()
                        session.isFinished = true
                        session.publisher.publishFinish()
                        // The monitor is stopped only on the transition from some active sessions
                        // to none, so removing a session that was never active does not stop it.
                        val registry = app.core.screen.AdSessionRegistry.instance
                        val wasActive = registry.hasActiveSessions()
                        registry.activeSessions.remove(session)
                        registry.sessions.remove(session)
                        if (wasActive && !registry.hasActiveSessions()) {
                            app.core.screen.SessionMonitor.getInstance().stop()
                        }
                        session.publisher.releaseWebView()
                        session.publisher = null
                    }
                }
                // The holder is cleared even when the session was already finished or absent, so
                // later calls through this holder see no session.
                holder.adSession = null
            }

            /**
             * Reads the frame at index 4 of the current thread's stack trace, when the stack is
             * deeper than four frames, to name the calling method, class and line; with a
             * shallower stack these print as null and -1.
             */
            fun buildWrongThreadMessage(threadName: String): String {
                val taskName: String?
                val threadTrace: StackTraceElement?
                var lineNumber = -1

                Thread.currentThread().let { thread ->
                    threadTrace = if (thread.stackTrace.size > 4) {
                        thread.stackTrace[4]
                    } else {
                        null
                    }
                    taskName = threadTrace?.methodName
                    threadTrace?.lineNumber?.let {
                        lineNumber = it
                    }
                }
                return String.format(
                    "Method %s must called on the %s Thread. But was calling on the %s thread. Class: %s, line: %d",
                    taskName,
                    threadName,
                    Thread.currentThread().name,
                    threadTrace?.className,
                    lineNumber
                )
            }

            /**
             * Eight-character values have their last two characters moved to the front, so
             * "11223344" becomes "44112233". Color.parseColor then reads the leading pair as
             * alpha. Other lengths pass through unchanged, and invalid text makes Color.parseColor
             * throw.
             */
            fun String.parseColor(): Int {
                var colorValue = this
                if (colorValue.length == 8) {
                    colorValue =
                        colorValue.substring(colorValue.length - 2) + colorValue.substring(
                            0,
                            colorValue.length - 2
                        )
                }
                return Color.parseColor("#$colorValue")
            }

            fun createJsSession(
                jsEngine: JsEngine,
                distributorID: String,
                userID: String,
                offerType: String
            ): JsEvaluator {
                return JsEvaluatorImpl(jsEngine, distributorID, userID, offerType)
            }

            /**
             * The cast throws ClassCastException for any JsEngine that is not a JsEngineBridge.
             */
            suspend fun JsEngine.evaluate(
                script: String,
                callback: ((String) -> Unit)? = null
            ): Any {
                return (this as JsEngineBridge).evaluate(script, callback)
            }

            suspend fun DownloadController.cancelDownloads(tag: String? = null) {
                (this as DownloadControllerImpl).cancelDownloads(tag)
            }

            /**
             * On Android Q and above the downloader saves images through PictureSaverV29; older
             * versions use PictureSaver.
             */
            fun createNetworkClient(
                networkController: NetworkController,
                appContext: Context
            ): ImageDownloader {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    PictureDownloader(
                        networkController,
                        PictureSaverV29(appContext)
                    )
                } else {
                    PictureDownloader(networkController, PictureSaver(appContext))
                }
            }

            /**
             * Builds a placement with an empty config, id 0 and type INVALID, keeping only the
             * given name.
             */
            fun createPlacement(placementName: String?): Placement {
                return PlacementImpl(
                    PlacementConfig(),
                    0L,
                    PlacementType.INVALID,
                    placementName
                )
            }

            fun String.isValidUrl(): Boolean {
                return URLUtil.isValidUrl(this)
            }

            fun View.getViewElevation(): Float {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // this is only valid in API 21 and above
                    this.z
                } else {
                    0f
                }
            }

            /**
             * Attachment is checked before visibility, so a detached view reports "notAttached"
             * whatever its visibility. A visible view with alpha 0 reports "viewAlphaZero", and
             * null means none of these reasons apply.
             */
            fun getViewNotVisibleReason(view: View): String? {
                if (!view.isAttachedToWindow) {
                    return "notAttached"
                }
                return when (view.visibility) {
                    View.VISIBLE -> if (view.alpha == 0.0f) "viewAlphaZero" else null
                    View.INVISIBLE -> "viewInvisible"
                    View.GONE -> "viewGone"
                    else -> "viewNotVisible"
                }
            }

            /**
             * With density 2.0, 10 dp gives 20 px; a null context gives 0.
             */
            fun dpToPx(dp: Int, context: Context?): Int {
                return context?.let {
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp.toFloat(),
                        it.applicationContext.resources.displayMetrics
                    ).toInt()
                } ?: 0
            }

            /**
             * Division truncates toward zero, so 25 px at density 2.0 gives 12 dp; a null context
             * gives 0.
             */
            fun pxToDp(px: Int, context: Context?): Int {
                return context?.let {
                    val density: Float = it.applicationContext.resources.displayMetrics.density
                    (px.toFloat() / density).toInt()
                } ?: 0
            }

            /**
             * Returns true when the WebView should not load the URL itself. If parsing fails,
             * loading is blocked. If an app takes the intent, canHandleUrl has already started it
             * and the listener is told on the UI thread. With a browser_fallback_url extra, the
             * fallback is tried as an app intent, then loaded in the WebView if valid; otherwise
             * only an invalid URL is blocked.
             */
            fun handleUrlOverride(
                listener: NavigationListener,
                webView: WebView,
                url: String
            ): Boolean {
                val context = webView.context
                val intent = try {
                    url.toThirdPartyAppIntent()
                } catch (e: Exception) {
                    DraraTixLog.e("Malformed url $url", e)
                    return true
                }
                var shouldOverrideUrlLoading = true

                if (canHandleUrl(context, intent)) {
                    webView.post { listener.onExternalAppLaunched(webView) }
                } else if (intent.hasExtra("browser_fallback_url")) {
                    // hasExtra was just checked, but the non-null assertion still throws if the
                    // extra holds a null or non-string value.
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")!!
                    val fallbackIntent = try { fallbackUrl.toThirdPartyAppIntent() } catch (e: Exception) { null }
                    if (fallbackIntent != null && canHandleUrl(context, fallbackIntent)) {
                        webView.post { listener.onExternalAppLaunched(webView) }
                    } else if (fallbackUrl.isValidUrl()) {
                        webView.loadUrl(fallbackUrl)
                    }
                } else {
                    // A valid URL with no app to open it returns false, so the WebView loads it
                    // itself.
                    shouldOverrideUrlLoading = !url.isValidUrl()
                }

                DraraTixLog.d("shouldOverrideUrlLoading(url: $url) = $shouldOverrideUrlLoading ")

                return shouldOverrideUrlLoading
            }

            /**
             * Parses intent: and android-app: URIs, the latter only on Android M and above. The
             * explicit component and selector are cleared so the intent resolves only through
             * BROWSABLE intent filters and starts in a new task.
             */
            fun String.toThirdPartyAppIntent(): Intent {
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent.URI_INTENT_SCHEME or Intent.URI_ANDROID_APP_SCHEME
                } else {
                    Intent.URI_INTENT_SCHEME
                }
                return Intent.parseUri(
                    this, flags
                )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setComponent(null)
                    .apply { selector = null }
            }

            /**
             * Starts the activity as a side effect when it returns true, so callers must not
             * launch the intent again.
             */
            fun canHandleUrl(context: Context, intent: Intent): Boolean {
                val resInfos =
                    context.packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)
                var canResolve = false
                // A resolved activity qualifies either through one of its filter schemes that
                // isSafeScheme rejects and that equals the intent data's scheme, or through any
                // filter that declares authorities.
                for (resInfo in resInfos) {
                    val intentFilter = resInfo.filter

                    val schemesIter: Iterator<String>? = intentFilter.schemesIterator()
                    if (schemesIter != null) {
                        while (schemesIter.hasNext()) {
                            val scheme: String = schemesIter.next()
                            if (!AndroidFileUtils.SchemeValidator.isSafeScheme(scheme) && intent.data?.scheme == scheme) {
                                canResolve = true
                                break
                            }
                        }
                        if (canResolve) {
                            break
                        }
                    }
                    if (intentFilter.authoritiesIterator() != null) {
                        canResolve = true
                        break
                    }
                }

                if (canResolve) {
                    DraraTixLog.d("Starting Activity for intent $intent")
                    context.startActivity(intent)
                }

                return canResolve
            }

            /**
             * Unparseable URLs return false instead of throwing; otherwise this behaves like
             * canHandleUrl, including starting the activity.
             */
            fun canOpenUrl(context: Context, url: String): Boolean {
                val intent = try { url.toThirdPartyAppIntent() } catch (e: Exception) { return false }
                return canHandleUrl(context, intent)
            }


            /**
             * Logs under the OMIDLIB tag whenever an exception is given. Without one, it logs only
             * when debug logging is enabled and the message is not empty.
             */
            fun logError(message: String?, e: Exception?) {
                if (LibrarySettings.debugLogging && !TextUtils.isEmpty(message) || e != null) {
                    Log.e("OMIDLIB", message, e)
                }
            }


            /**
             * Switches to the main dispatcher because WebView methods must run on the UI thread.
             * The script is loaded as HTML with url as its base, so relative references resolve
             * against that URL.
             */
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            suspend fun loadOnMainThread(webView: WebView, url: String, script: String) =
                withContext(Dispatchers.Main) {
                    webView.loadDataWithBaseURL(url, script, "text/html", "UTF-8", null)
                }
        }

        /**
         * When pages finish loading, notify parent by calling this function.
         */
        fun onPageFinished(url: String)

        /**
         * When pages start loading, notify parent by calling this function.
         */
        fun onPageStarted(
            view: WebView,
            url: String,
            favicon: Bitmap?
        )

        /**
         * When a page error occurs, notify parent by calling this function.
         */
        fun onReceivedError(
            webView: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        )

        /**
         * Called after canHandleUrl has started an activity for a URL, posted to the WebView's
         * thread.
         */
        fun onExternalAppLaunched(view: WebView)

        /**
         * Decides whether loading the given url is overridden.
         */
        fun shouldOverrideUrlLoading(
            webView: WebView,
            url: String
        ): Boolean
    }

    /**
     * Receives page and navigation events; while null, those events are dropped and navigation
     * proceeds normally.
     */
    var listener: NavigationListener? = null
    /**
     * Consulted for every resource request the WebView makes.
     */
    var resourceInterceptor: RequestInterceptor? = null

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        // The description is prefixed so listeners can tell errors from this older callback apart
        // from others.
        listener?.onReceivedError(view, errorCode, "deprecated onReceivedError - $description", failingUrl)
    }

    /**
     * Only the URL is forwarded; the WebView is not passed on.
     */
    override fun onPageFinished(view: WebView, url: String) {
        listener?.onPageFinished(url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        listener?.onPageStarted(view, url, favicon)
    }

    override fun shouldInterceptRequest(
            view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // A null interceptor or a null result lets the WebView fetch the resource itself.
        return resourceInterceptor?.interceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(
            view: WebView,
        url: String
    ): Boolean {
        // With no listener this returns false, so the WebView loads the URL itself.
        return listener?.shouldOverrideUrlLoading(view, url) ?: false
    }
}
