/*
 * Connects native code to a presentation script running in a JS engine. Outbound calls
 * (initialize, showAd, the notify methods) build JavaScript command strings and evaluate them in
 * the engine. Inbound @JavascriptInterface methods are called by the script and turn its events
 * into placement listener callbacks, activity launches or channel messages. Each successfully
 * parsed offer gets a new broadcast channel, and the ad presenter stored in SessionHolder holds a
 * subscription to it, so later trampoline events reach that presenter. initialize must run first,
 * because every other command refers to the HYPRPresentationController constant it declares.
 */
package app.presentation

import app.ads.model.Offer
import app.ads.model.Params
import app.ads.model.RequiredInfo
import app.ads.model.trampoline.TrampolineDecoder
import app.core.ApplicationModule
import app.jsfiles.JsEngine
import app.jsfiles.JsEngineBridge
import app.core.PlacementManager
import app.platform.PlatformData
import app.power.PowerSaveModeListener
import app.channel.ChannelMessage
import app.webview.client.SessionHolder
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import app.bitmap.cache.ClientErrorType
import app.bitmap.cache.SaveResult
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import com.draratix.android.sdk.activity.DraraTixNoOffersActivity
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.placement.PlacementImpl
import com.draratix.android.sdk.placement.RewardedPlacementListener
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/**
 * The lint suppression covers the addJavascriptInterface call in init, which exposes this whole
 * object to the script.
 */
@SuppressLint("AddJavascriptInterface")
@ExperimentalCoroutinesApi
internal class PresentationController(
    private val applicationModule: ApplicationModule,
    val userId: String,
    val clientErrorController: ClientErrorControllerIf,
    val context: Context,
    private val jsEngine: JsEngine,
    val presentationDelegator: PresentationDelegator,
    val platformData: PlatformData,
    powerSaveModeListener: PowerSaveModeListener,
    assert: ThreadAssert,
    scope: CoroutineScope,
) : JsBridge,
    JsBridge.Callbacks,
    PresentationApi,
    CoroutineScope by scope + CoroutineName("DefaultPresentationController") {

    /**
     * Stays null until the first offer parses successfully, and each later successful offer
     * replaces it. Trampoline messages that arrive while it is null are dropped by the safe call.
     */
    var broadcastChannel: BroadcastChannel<ChannelMessage>? = null
        private set

    /**
     * jsEngine must also implement JsEngineBridge; otherwise the cast throws while the controller
     * is being constructed.
     */
    init {
        // Exposes this controller to the presentation script running in the JS engine
        (jsEngine as JsEngineBridge).addJavascriptInterface(this, "HYPRPresentationListener")
    }

    override fun initialize() {
        launch {
            // Going through JSONObject escapes userId, so a userId of abc yields const
            // HYPRPresentationController = new PresentationController({"userId":"abc"}); and
            // calling this twice in one JS context fails because a const cannot be declared again.
            val initCommand = StringBuilder("const HYPRPresentationController = new PresentationController(")
                .append(JSONObject().put("userId", userId))
                .append(");")
                .toString()
            jsEngine.evaluateJavascript(initCommand)
        }
    }

    override fun showAd(placement: PlacementImpl) {
        launch {
            // JSONObject.quote wraps the name in quotes and escapes it, so a placement named
            // rewarded becomes showAd("rewarded");
            val command = "HYPRPresentationController.showAd(${JSONObject.quote(placement.placementName)});"
            jsEngine.evaluateJavascript(command)
        }
    }

    /**
     * requiredInfoParams is pasted in unescaped, so the caller must pass text that is already a
     * valid JS argument, such as serialized JSON.
     */
    override fun notifyRequiredInfoCompleted(requiredInfoParams: String) {
        launch {
            val command = StringBuilder("HYPRPresentationController.requiredInfoPresentationCompletedWithParams(")
                .append(requiredInfoParams)
                .append(");")
                .toString()
            jsEngine.evaluateJavascript(command)
        }
    }

    override fun notifyRequiredInfoCancelled() {
        launch {
            val command = "HYPRPresentationController.requiredInfoPresentationCancelled();"
            jsEngine.evaluateJavascript(command)
        }
    }

    override fun notifyAdRewarded() {
        launch {
            val command = "HYPRPresentationController.adRewarded();"
            jsEngine.evaluateJavascript(command)
        }
    }

    override fun notifyAdDismissed(impressionsExhausted: Boolean) {
        // The sessions are cleaned synchronously before the command is queued, so they are already
        // cleared when the script later receives adDismissed.
        SessionHolder.Cleaner.clean()
        launch {
            // The Boolean is appended as a literal, giving for example
            // HYPRPresentationController.adDismissed(false);
            val command = StringBuilder("HYPRPresentationController.adDismissed(")
                .append(impressionsExhausted)
                .append(");")
                .toString()
            jsEngine.evaluateJavascript(command)
        }
    }

    @JavascriptInterface
    override fun adCanceled(placementName: String) {
        launch {
            // This assumes presentationDelegator is a PlacementManager and the found placement is
            // a PlacementImpl; a failed cast throws inside the coroutine. With no listener set,
            // nothing is notified.
            val placement = (presentationDelegator as PlacementManager).findPlacement(placementName) as PlacementImpl
            // adFinished calls the same callback with true, so the second argument is what
            // separates a cancel from a finish.
            placement.listener?.onAdClosed(placement, false)
            SessionHolder.Cleaner.clean()
        }
    }

    @JavascriptInterface
    override fun adDisplayError(placementName: String, errorMsg: String) {
        launch {
            DraraTixLog.d("adDisplayError with error: $errorMsg")
            val placement = (presentationDelegator as PlacementManager).findPlacement(placementName) as PlacementImpl
            placement.listener?.onAdDisplayError(placement, DraraTixErrors.DISPLAY_ERROR)
            // The client error is sent after the listener has been told, and it carries the same
            // message that was logged.
            clientErrorController.sendClientError(
                ClientErrorType.HYPRErrorAdDisplay,
                "adDisplayError with error: $errorMsg",
                2
            )
        }
    }

    @JavascriptInterface
    override fun adFinished(placementName: String) {
        launch {
            val placement = (presentationDelegator as PlacementManager).findPlacement(placementName) as PlacementImpl
            placement.listener?.onAdClosed(placement, true)
        }
    }

    @JavascriptInterface
    override fun adRewarded(placementName: String, rewardText: String, rewardQuantity: String) {
        launch {
            val placement = (presentationDelegator as PlacementManager).findPlacement(placementName) as PlacementImpl
            val placementListener =
                placement.listener as? RewardedPlacementListener
            // rewardQuantity arrives as text, and toInt turns "10" into 10 but throws for "1.5" or
            // an empty string. Listeners that are not RewardedPlacementListener get no reward
            // callback.
            placementListener?.onAdRewarded(placement, rewardText, rewardQuantity.toInt())
        }
    }

    @JavascriptInterface
    override fun adStarted(placementName: String) {
        launch {
            val placement = (presentationDelegator as PlacementManager).findPlacement(placementName) as PlacementImpl
            placement.listener?.onAdStarted(placement)
        }
    }

    @JavascriptInterface
    override fun onTrampolineError(error: String) {
        launch {
            // If no offer has been presented, broadcastChannel is null and the error is dropped.
            broadcastChannel?.send(ChannelMessage.TrampolineError(error))
        }
    }

    @JavascriptInterface
    override fun onTrampolineReceived(
        trampoline: String,
        completionUrl: String,
        sdkConfig: String,
        impressions: String
    ) {
        launch {
            // Only the trampoline string is decoded before sending; the completion URL, config and
            // impressions are passed on as raw strings.
            broadcastChannel?.send(
                ChannelMessage.TrampolineReceived(
                    TrampolineDecoder.decode(trampoline),
                    completionUrl,
                    sdkConfig,
                    impressions
                )
            )
        }
    }

    @JavascriptInterface
    override fun showMraidOffer(
        adJSONString: String,
        uiComponentsString: String,
        placementName: String,
        timeout: Long,
        params: String
    ) {
        launch {
            // MRAID, web and webtraffic offers all take the same path with no OM custom data. Only
            // showVastOffer passes omCustomData.
            presentOffer(adJSONString, timeout, params, null)
        }
    }

    @JavascriptInterface
    override fun showNoAd(uiComponentsString: String) {
        launch {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            val intent = Intent(context, DraraTixNoOffersActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The presenter is stored in SessionHolder before startActivity, so it is already in
            // place when the activity starts.
            SessionHolder.noAdSession =
                applicationModule.createNoAdPresenter(
                    this@PresentationController,
                    Params.Parser.parse(uiComponentsString)
                )
            context.startActivity(intent)
        }
    }

    @JavascriptInterface
    override fun showRequiredInfo(requiredInfoString: String, uiComponentsString: String) {
        launch {
            val intent = Intent(context, DraraTixRequiredInformationActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val requiredInfo = RequiredInfo.Parser.parse(requiredInfoString)
            // Only a Success result sets up a session and starts the activity. On Failure the
            // script is told the required-info step was cancelled.
            when (requiredInfo) {
                is SaveResult.Success -> {
                    SessionHolder.requiredInfoSession =
                        applicationModule.createRequiredInfoPresenter(
                            this@PresentationController,
                            applicationModule.deviceId,
                            platformData,
                            applicationModule.timeSource,
                            Params.Parser.parse(uiComponentsString),
                            requiredInfo.value
                        )
                    context.startActivity(intent)
                }
                is SaveResult.Failure -> {
                    DraraTixLog.e("Cancelling ad because Required Information is Invalid. ${requiredInfo.message}")
                    // notifyRequiredInfoCancelled launches its own coroutine, so this runs on the
                    // same scope as the rest.
                    notifyRequiredInfoCancelled()
                }
            }
        }
    }

    @JavascriptInterface
    override fun showVastOffer(
        adJSONString: String,
        timeout: Long,
        params: String,
        omCustomData: String
    ) {
        launch {
            presentOffer(adJSONString, timeout, params, omCustomData)
        }
    }

    @JavascriptInterface
    override fun showWebOffer(adJSONString: String, uiComponentsString: String, timeout: Long, params: String) {
        launch {
            presentOffer(adJSONString, timeout, params, null)
        }
    }

    @JavascriptInterface
    override fun showWebtrafficOffer(
        adJSONString: String,
        uiComponentsString: String,
        timeout: Long,
        params: String
    ) {
        launch {
            presentOffer(adJSONString, timeout, params, null)
        }
    }

    /**
     * Runs inside the coroutine launched by one of the show*Offer methods. A parse failure ends
     * the flow as a dismissal with impressionsExhausted set to false.
     */
    private fun presentOffer(adJSONString: String, timeout: Long, params: String, omCustomData: String?) {
        val offerResult = Offer.Factory.create(adJSONString, true, clientErrorController)

        when (offerResult) {
            is SaveResult.Success -> {
                val intent = Intent(context, DraraTixOfferViewerActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // A fresh channel per offer; the presenter receives trampoline events through its subscription
                broadcastChannel = BroadcastChannel(capacity = Channel.BUFFERED)
                // The subscription is opened right after the channel is created and before the
                // activity starts. Trampoline messages sent from then on are buffered
                // (Channel.BUFFERED) for the presenter and are not lost to a channel with no
                // subscribers.
                SessionHolder.adSession =
                    applicationModule.createAdPresenter(
                        applicationModule = applicationModule,
                        adRequestData = offerResult.value,
                        presentationControllerApi = this@PresentationController,
                        omCustomData = omCustomData,
                        timeout = timeout,
                        params = params,
                        channel = broadcastChannel!!.openSubscription(),
                        jsSession = WebViewUtils.createJsSession(
                            jsEngine,
                            applicationModule.jsSessionKey,
                            userId,
                            offerResult.value.type
                        )
                    )
                // The activity is started last, after the channel and session exist, matching the
                // order used in showNoAd and showRequiredInfo.
                context.startActivity(intent)
            }
            is SaveResult.Failure -> {
                // This clears SessionHolder and tells the script the ad was dismissed, so no
                // viewer activity is started for an offer that failed to parse.
                notifyAdDismissed(false)
            }
        }
    }
}
