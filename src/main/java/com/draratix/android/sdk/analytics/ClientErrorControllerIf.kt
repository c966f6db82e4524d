/*
 * Declares error reporting in both directions: native code sends typed errors with a severity, and
 * the core script sets the reporting endpoint and severity level or sends captured errors.
 */
package com.draratix.android.sdk.analytics

import app.bitmap.cache.ClientErrorType

interface ClientErrorControllerIf {
    fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int)

    /** What the core script calls on the error controller. */
    interface JsInterface {
        fun setErrorConfiguration(errorReportingEndpoint: String, errorSeverityLevel: Int)

        fun sendClientErrorCapture(validationErrorCollection: String, errorType: String, errorMessage: String, severity: Int)
    }
}
