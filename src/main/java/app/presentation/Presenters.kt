/*
 * Holds the presenters for an offer screen, a no-offer screen and a required-info screen.
 * AdPresenter wires an offer's web view to itself as navigation listener, to an open measurement
 * session and to the core script. attach loads the offer, starts measurement and keeps reading
 * channel messages on the main scope until close cancels the channel and reports the dismissal.
 * The other two presenters only forward the user's choice to the presentation API.
 */
package app.presentation

import a.c.a.a.a.d.FriendlyObstructionPurpose
import a.c.a.a.a.d.Partner
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import app.ads.model.Offer
import app.ads.model.Params
import app.ads.model.RequiredInfo
import app.channel.ChannelMessage
import app.core.ApplicationModule
import app.events.JsEvaluator
import app.om.session.HtmlAdSession
import app.platform.PlatformData
import app.webview.client.HyprWebViewClient
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Presents an offer in the offer viewer: shows it, tracks its progress and handles the channel's trampoline messages.
 */
class AdPresenter(
    val offer: Offer,
    private val presentationApi: PresentationApi,
    private val channel: ReceiveChannel<ChannelMessage>,
    private val jsSession: JsEvaluator,
    omCustomData: String?
) : HyprWebViewClient.NavigationListener {
    private val scope = MainScope()

    /** The offer's open measurement session; only a VAST offer comes with custom data. */
    private val omSession = HtmlAdSession(
        Partner("DraraTix", ApplicationModule.SDK_VERSION),
        JSONObject().put("forVideo", omCustomData != null).put("customData", omCustomData).toString()
    )

    fun attach(webView: WebView, closeButton: View) {
        // The client and its listener are set before loadUrl, so the offer page's own loading
        // callbacks reach this presenter.
        webView.webViewClient = HyprWebViewClient().also { it.listener = this }
        webView.loadUrl(offer.url)
        omSession.startSession(webView)
        omSession.sendImpression()
        omSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null)
        scope.launch { jsSession.startAdProgressTracking(offer.viewingId) }
        scope.launch {
            // The loop suspends while the channel is empty and ends when close cancels the
            // channel; each trampoline is loaded with its completion URL as base.
            for (message in channel) {
                when (message) {
                    is ChannelMessage.TrampolineReceived ->
                        WebViewUtils.loadOnMainThread(webView, message.completionUrl, message.trampoline)
                    is ChannelMessage.TrampolineError -> DraraTixLog.e("Trampoline error: ${message.error}")
                }
            }
        }
    }

    fun close(adClosedAction: AdClosedAction) {
        omSession.endSession()
        // The closed action is reported before the channel is cancelled and the dismissal sent,
        // all in one coroutine, so they keep that order.
        scope.launch {
            jsSession.updateAdClosedAction(adClosedAction)
            channel.cancel()
            presentationApi.notifyAdDismissed(false)
        }
    }

    override fun onPageFinished(url: String) {
        scope.launch { jsSession.updateAdProgressState(AdProgressState.PAGE_LOADED) }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = Unit

    override fun onReceivedError(webView: WebView, errorCode: Int, description: String, failingUrl: String) =
        DraraTixLog.e("Offer page error $errorCode: $description ($failingUrl)")

    override fun onExternalAppLaunched(view: WebView) = Unit

    override fun shouldOverrideUrlLoading(webView: WebView, url: String) =
        WebViewUtils.handleUrlOverride(this, webView, url)
}

class NoAdPresenter(private val presentationApi: PresentationApi, val params: Params) {
    fun close() = presentationApi.notifyAdDismissed(false)
}

@Suppress("UNUSED_PARAMETER")
class RequiredInfoPresenter(
    private val presentationApi: PresentationApi,
    deviceId: String,
    platformData: PlatformData,
    timeSource: () -> Long,
    val params: Params,
    val requiredInfo: RequiredInfo
) {
    /**
     * The answers become one JSON string; for example, mapOf("age" to "30") is sent as
     * {"age":"30"}.
     */
    fun submit(values: Map<String, String>) = presentationApi.notifyRequiredInfoCompleted(JSONObject(values).toString())

    fun cancel() = presentationApi.notifyRequiredInfoCancelled()
}
