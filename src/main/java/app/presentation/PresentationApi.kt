package app.presentation

import com.draratix.android.sdk.placement.PlacementImpl

/**
 * What the host app and the screens ask of the presentation.
 */
interface PresentationApi {
    fun initialize()
    fun showAd(placement: PlacementImpl)
    fun notifyRequiredInfoCompleted(requiredInfoParams: String)
    fun notifyRequiredInfoCancelled()
    fun notifyAdRewarded()
    fun notifyAdDismissed(impressionsExhausted: Boolean)
}

/**
 * What the core script calls on `HYPRPresentationListener`.
 */
interface JsBridge {
    fun adCanceled(placementName: String)
    fun adDisplayError(placementName: String, errorMsg: String)
    fun adFinished(placementName: String)
    fun adRewarded(placementName: String, rewardText: String, rewardQuantity: String)
    fun adStarted(placementName: String)
    fun showMraidOffer(adJSONString: String, uiComponentsString: String, placementName: String, timeout: Long, params: String)
    fun showNoAd(uiComponentsString: String)
    fun showRequiredInfo(requiredInfoString: String, uiComponentsString: String)
    fun showVastOffer(adJSONString: String, timeout: Long, params: String, omCustomData: String)
    fun showWebOffer(adJSONString: String, uiComponentsString: String, timeout: Long, params: String)
    fun showWebtrafficOffer(adJSONString: String, uiComponentsString: String, timeout: Long, params: String)

    /**
     * The core script's answers while an offer is on screen.
     */
    interface Callbacks {
        fun onTrampolineError(error: String)
        fun onTrampolineReceived(trampoline: String, completionUrl: String, sdkConfig: String, impressions: String)
    }
}

/**
 * Keeps the placements that the presentation's callbacks are for.
 */
interface PresentationDelegator
