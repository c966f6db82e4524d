package app.events

import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import app.bitmap.cache.ClientErrorType
import app.jsfiles.JsEngine
import app.jsfiles.JsEngineBridge
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONException

/**
 * Reports client errors to a configurable endpoint. It is also exposed to page scripts as
 * "HYPRErrorController", so scripts can change the endpoint and threshold and can report
 * validation failures.
 */
internal class ClientErrorController(
    private var errorReportingEndpoint: String = DraraTixProperties.baseUrl + "/client_error_captures",
    private var errorSeverityLevel: Int = 3,
    private val parameterCollector: ParameterCollectorIf,
    jsEngine: JsEngine,
    private val networkController: NetworkController,
    private val threadAssert: ThreadAssert,
    uiScope: CoroutineScope
) : ClientErrorControllerIf, ClientErrorControllerIf.JsInterface, CoroutineScope {

    /**
     * Work launched here runs in the ui scope's context and is cancelled with it. The name only
     * labels the coroutines.
     */
    private val coroutineScope: CoroutineScope = uiScope + CoroutineName("ClientErrorController")
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * The cast requires the engine to be a JsEngineBridge, otherwise construction throws
     * ClassCastException.
     */
    init {
        (jsEngine as JsEngineBridge).addJavascriptInterface(this, "HYPRErrorController")
    }

    /**
     * Reports a client error to the error endpoint
     *
     * @param draraTixErrorType the client error type
     * @param errorMessage the error message
     * @param severity the severity; errors below the configured level are not reported
     */
    override fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int) {
        launch {
            DraraTixLog.d("""
            Client Error Capture:
                type: $draraTixErrorType
                message: $errorMessage
                severity: $severity
        """)
            // The threshold is inclusive: with level 3, severity 2 is dropped and 3 is sent.
            // Dropped errors are still logged above.
            if (severity < errorSeverityLevel) {
                return@launch
            }
            try {
                val parameters = parameterCollector.getParameters()
                parameters.put("errorMessage", errorMessage)
                // The type is sent by enum position, so reordering ClientErrorType changes the
                // keys received.
                parameters.put("errorTypeKey", draraTixErrorType.ordinal.toString())
                parameters.put("value", DraraTixLog.getLoggedMessages())
                val response = networkController.postRequest(errorReportingEndpoint, parameters.toString())
                if (response.isResponseCodeSuccessful) {
                    DraraTixLog.d("Successfully sent client error captures")
                }
            } catch (e: JSONException) {
                // Only JSON failures are caught here. Other exceptions escape the launched
                // coroutine.
                threadAssert.shouldNeverBeCalled(e.message)
            }
        }
    }

    /**
     * Set a new endpoint for error reporting
     *
     * @param errorReportingEndpoint - the desired endpoint
     * @param errorSeverityLevel - errors with lower severity will not be reported
     */
    @JavascriptInterface
    override fun setErrorConfiguration(errorReportingEndpoint: String, errorSeverityLevel: Int) {
        // The level is applied even when the endpoint is rejected below.
        this.errorSeverityLevel = errorSeverityLevel
        if (URLUtil.isValidUrl(errorReportingEndpoint)) {
            this.errorReportingEndpoint = errorReportingEndpoint
        } else {
            val message = "Invalid Endpoint: $errorReportingEndpoint"
            launch {
                // This is reported to the previous endpoint. Severity 4 passes the default level
                // but is dropped if the new level is above 4.
                sendClientError(ClientErrorType.HYPRErrorInvalidEndpoint, message, 4)
            }
        }
    }

    /**
     * Send an error to the Api about js validation failures
     *
     * @param validationErrorCollection string representation of the validation errors
     * @param errorType string representation of the type of object being validated
     * @param errorMessage string error message associated with the validation failure
     * @param severity int value representation of the severity of the issue
     */
    @JavascriptInterface
    @Suppress("UNUSED_PARAMETER")
    override fun sendClientErrorCapture(
        validationErrorCollection: String,
        errorType: String,
        errorMessage: String,
        severity: Int
    ) {
        // The validation collection and errorType are ignored. Every call is reported as a JSON
        // validation error.
        launch {
            sendClientError(ClientErrorType.HYPRErrorTypeJsonValidation, errorMessage, severity)
        }
    }
}
