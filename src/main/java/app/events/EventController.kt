/*
 * Sends viewing events to the server and to the web layer. Completion results go out as a POST and
 * duration updates as a PUT, both through the network controller to endpoints built from the base
 * URL plus fixed paths. Setters can replace those endpoints, but only with URLs that URLUtil
 * accepts; anything else is reported as a client error. Web traffic and pixel events are not sent
 * over HTTP here but forwarded as JavaScript calls evaluated by the engine. All launched work runs
 * under one supervisor job on the main dispatcher, so one failing coroutine does not cancel the
 * others.
 */
package app.events

import android.webkit.URLUtil
import app.bitmap.cache.ClientErrorType
import app.jsfiles.JsEngine
import app.jsfiles.JsEngineBridge
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Construction registers the object with the engine as a JavaScript interface, which needs the
 * given engine to be a JsEngineBridge; any other JsEngine throws ClassCastException in init.
 */
internal class EventController(
        private val jsEngine: JsEngine,
        private val distributorId: String,
        private val userId: String,
        private val baseParameters: ParameterCollectorIf,
        private val clientErrorController: ClientErrorControllerIf,
        private val networkController: NetworkController,
        private val assert: ThreadAssert
) : RequestParamListener, CoroutineScope {

    /**
     * Assigned in init and changed afterwards only by the matching setter when the new value
     * passes validation.
     */
    private var completionEndpoint: String
    private var sharingEndpoint: String
    private var durationUpdateEndpoint: String

    /**
     * This is a getter rather than an initializer, so it can refer to supervisorJob, which is
     * declared below and would still be null if read during construction.
     */
    override val coroutineContext: CoroutineContext
        get() = supervisorJob + Dispatchers.Main

    private val supervisorJob: CompletableJob = SupervisorJob()

    init {
        (jsEngine as JsEngineBridge).addJavascriptInterface(this, "HYPRRequestParamListener")

        completionEndpoint = DraraTixProperties.baseUrl + "/offer_completion/complete"
        sharingEndpoint = DraraTixProperties.baseUrl + "/sharings"
        durationUpdateEndpoint = DraraTixProperties.baseUrl + "/viewings"
    }

    /**
     * A rejected value leaves the previous endpoint in place, so requests keep going to the last
     * valid URL.
     */
    fun setCompletionEndpoint(completionEndpoint: String) {
        if (URLUtil.isValidUrl(completionEndpoint)) {
            this.completionEndpoint = completionEndpoint
        } else {
            reportInvalidEndpoint(completionEndpoint)
        }
    }

    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        if (URLUtil.isValidUrl(durationUpdateEndpoint)) {
            this.durationUpdateEndpoint = durationUpdateEndpoint
        } else {
            reportInvalidEndpoint(durationUpdateEndpoint)
        }
    }

    fun setSharingEndpoint(sharingEndpoint: String) {
        if (URLUtil.isValidUrl(sharingEndpoint)) {
            this.sharingEndpoint = sharingEndpoint
        } else {
            reportInvalidEndpoint(sharingEndpoint)
        }
    }

    /**
     * Sends a viewing completion HTTP request to the server
     */
    suspend fun sendCompletionRequest(uid: String, rewardToken: String, token: String, viewingId: String) : CompletionResult {
        // These defaults are what a thrown exception yields, for example Failure(0, "Error sending
        // completion request: ...").
        var message = "Error sending completion request"
        var errorCode = 0
        try {
            val postData = baseParameters.getParameters().apply {
                put("uid", uid)
                put("reward_token", rewardToken)
                put("token", token)
                put("viewing_id", viewingId)
            }

            val rawJson: String = postData.toString()
            when( val response = networkController.postRequest(completionEndpoint, rawJson)) {
                is NetworkResponse.Success -> {
                    // A Success whose code is not successful, such as 500, skips the return and
                    // ends as Failure(500) with the default message.
                    if(response.isResponseCodeSuccessful) {

                        // A 202 still counts as success; it only adds a client error report.
                        if (response.code == 202) {
                            clientErrorController.sendClientError(
                                ClientErrorType.HYPRErrorTypePostOfferQuestionsNotSupported,
                                "202 response from offer completion request.",
                                5
                            )
                        }
                        return CompletionResult.Success
                    }
                    errorCode = response.code
                }
                is NetworkResponse.Failure -> {
                    message = "Failed to make http request. response: " + response.errorMessage
                    errorCode = response.code
                }
            }
        } catch (e: Exception) {
            message = "Error sending completion request: " + e.message
        }

        DraraTixLog.d(message)
        return CompletionResult.Failure(errorCode, message)
    }

    fun reportInvalidEndpoint(completionEndpoint: String) {
        val errorMessage = "Invalid Endpoint: $completionEndpoint"
        clientErrorController.sendClientError(
            ClientErrorType.HYPRErrorInvalidEndpoint,
            errorMessage,
            4
        )
    }

    /**
     * Sends a visit tracking event to the webview using the url dispatched from the web traffic link
     */
    fun sendWebTrafficVisit(url: String, viewingId: String) {
        // The url and id are escaped so that a quote inside them cannot end the JavaScript string
        // literal.
        launch {
            jsEngine.evaluateJavascript("HYPREventController.sendWebTrafficVisitEvent('${url.escapeForJs()}', '${viewingId.escapeForJs()}')")
        }
    }

    /**
     * Update current timer of viewing to service
     */
    fun sendDurationUpdate(token: String, viewingId: String, duration: String) {
        // The payload is built on the caller's thread, which must be main; only the PUT itself is
        // deferred.
        assert.runningOnMainThread()
        val postData = JSONObject()
        try {
            postData.put("duration", duration)
            postData.put("distributorid", distributorId)
            postData.put("uid", userId)
            postData.put("token", token)

            launch {
                // The endpoint is read when the coroutine runs, and the viewing id becomes a path
                // segment, e.g. ".../viewings" and "v1" give ".../viewings/v1". The response is
                // not inspected.
                val requestUrl = durationUpdateEndpoint + "/" + viewingId
                val rawJson = postData.toString()
                networkController.putRequest(requestUrl, rawJson)
            }
        } catch (e: JSONException) {
            // A JSONException here is treated as impossible and handed to the thread assert, while
            // an IllegalArgumentException is only logged.
            assert.shouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error sending duration updates: " + e.message)
        }
    }

    /**
     * Sends user time spent on the web traffic ad back to the server
     */
    fun sendWebTrafficTimeSpent(url: String, data: JSONObject) {
        launch {
            // The JSON object is serialized to text first, then escaped like the url.
            jsEngine.evaluateJavascript("HYPREventController.sendWebTrafficTimeSpent('${url.escapeForJs()}', '${data.toString().escapeForJs()}')")
        }
    }

    /**
     * Sends a series of tracking events to the webview.
     */
    fun sendPixelTrackingEvents(imageTagsToFire: String) {
        launch {
            jsEngine.evaluateJavascript("HYPREventController.sendPixelTrackingEvents('${imageTagsToFire.escapeForJs()}')")
        }
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private fun String.escapeForJs(): String = replace("\\", "\\\\").replace("'", "\\'")
}
