/*
 * Shows the host app's side of the SDK in a Robolectric run. It builds the ApplicationModule,
 * waits for the core script to create the controller, puts a printing listener on the Rewarded
 * placement and calls showAd. No JavaScript runs in this WebView, so the test answers for the
 * script by calling the bridge's ad callbacks itself.
 */
package example

import android.os.Looper.getMainLooper
import app.core.ApplicationModule
import app.presentation.JsBridge
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementImpl
import com.draratix.android.sdk.placement.RewardedPlacementListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host app's part: start the SDK, take a placement, listen to it and show an ad. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val module = ApplicationModule(RuntimeEnvironment.getApplication(), "distributor-1", "user-1")
        val engine = shadowOf(module.jsEngine.webView)
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each time, until the
        // last evaluated script starts with the given prefix; on timeout it returns without
        // failing, so later steps may run before the script they expect.
        fun waitFor(script: String) {
            var tries = 0
            while (engine.lastEvaluatedJavascript?.startsWith(script) != true && tries++ < 500) {
                shadowOf(getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        waitFor("const HYPRPresentationController")

        val placement = module.placementManager.findPlacement("Rewarded") as PlacementImpl
        placement.listener = object : RewardedPlacementListener {
            override fun onAdStarted(placement: Placement) = println("onAdStarted(${placement.placementName})")
            override fun onAdClosed(placement: Placement, finished: Boolean) =
                println("onAdClosed(${placement.placementName}, finished = $finished)")
            override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) =
                println("onAdDisplayError(${placement.placementName}, $draraTixError)")
            override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) =
                println("onAdRewarded(${placement.placementName}, $rewardName, $rewardValue)")
        }
        module.presentationController.showAd(placement)
        waitFor("HYPRPresentationController.showAd")
        println("Core script asked: ${engine.lastEvaluatedJavascript}")

        // The core script answers on HYPRPresentationListener; no script runs here, so answer as it would
        val core = engine.getJavascriptInterface("HYPRPresentationListener") as JsBridge
        // These three calls should print onAdStarted, onAdRewarded with coins and 10, and
        // onAdClosed with finished = true. The reward value is passed as a string and reaches the
        // listener as an Int.
        core.adStarted("Rewarded")
        core.adRewarded("Rewarded", "coins", "10")
        core.adFinished("Rewarded")
        // PresentationTest checks these callbacks only after running the looper, so idling here
        // lets them print before the test ends.
        shadowOf(getMainLooper()).idle()
    }
}
