/*
 * Forwards one ad viewing's lifecycle to JavaScript by building call strings on the object named
 * by jsName and evaluating them on the JsEngine. startAdProgressTracking must run first, because
 * it stores the viewing id that later calls need. Without that id, progress updates are dropped
 * and a close action is not forwarded. After the first close action, all further progress updates
 * and closes are ignored.
 */
package app.events

import app.jsfiles.JsEngine
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONObject

/**
 * Implementation of [JsEvaluator]
 */
internal class JsEvaluatorImpl(
    private val jsEngine: JsEngine,
    private val distributorId: String,
    private val userId: String,
    private val offerType: String,
    private val jsName: String = "HYPRPresentationController"
) : JsEvaluator {
    private var viewingId: String? = null
    private var adClosedSent: Boolean = false

    override suspend fun startAdProgressTracking(viewingId: String) {
        DraraTixLog.d("startAdProgressTracking - $offerType - $viewingId")
        this.viewingId = viewingId

        // The JSON object's string form is passed as the single JavaScript argument.
        val params = JSONObject()
            .put("viewingID", viewingId)
            .put("distributorID", distributorId)
            .put("userID", userId)
            .put("offerType", offerType)
            .toString()

        jsEngine.evaluateJavascript("$jsName.startAdProgressTracking($params)")
    }

    override suspend fun updateAdProgressState(adProgressState: AdProgressState) {
        if (adClosedSent) {
            DraraTixLog.d("Ad progress state change ($adProgressState) received after ad finished. Ignoring.")
            return
        }

        val viewingId = this.viewingId ?: run {
            DraraTixLog.d("Ignore updateAdProgressState - ${adProgressState.value}")
            return
        }

        DraraTixLog.d("updateAdProgressState - ${adProgressState.value}")
        // JSONObject.quote escapes the id and wraps it in double quotes, so it arrives as a
        // JavaScript string literal.
        val params = "'${adProgressState.value}', ${JSONObject.quote(viewingId)}"
        jsEngine.evaluateJavascript("$jsName.updateAdProgressState($params)")
    }

    override suspend fun updateAdClosedAction(adClosedAction: AdClosedAction) {
        DraraTixLog.d("updateAdClosedAction - ${adClosedAction.value}")
        if (adClosedSent) {
            DraraTixLog.e("Ad closed tracking already sent for viewing id: $viewingId")
            return
        }
        // The flag is set before the id check, so a close that arrives before tracking starts
        // still blocks later updates.
        adClosedSent = true

        viewingId?.let {
            val params = "'${adClosedAction.value}', ${JSONObject.quote(it)}"
            jsEngine.evaluateJavascript("$jsName.updateAdClosedAction($params)")
        }
    }
}
