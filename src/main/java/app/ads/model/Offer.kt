/*
 * Parses the core script's offer JSON into an Offer inside a SaveResult. A parse error becomes a
 * Failure instead of a thrown exception, and when reportErrors is true it is also sent as a JSON
 * validation client error.
 */
package app.ads.model

import app.bitmap.cache.ClientErrorType
import app.bitmap.cache.SaveResult
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import org.json.JSONException
import org.json.JSONObject

/**
 * An offer as the core script hands it over: its [type], the [url] the viewer shows and its [viewingId].
 */
class Offer(val type: String, val url: String, val viewingId: String) {
    companion object Factory {
        fun create(
            json: String,
            reportErrors: Boolean,
            clientErrorController: ClientErrorControllerIf
        ): SaveResult<Offer> = try {
            val offer = JSONObject(json)
            // getString throws when a key is missing, so if any one of the three is absent,
            // control goes to the catch.
            SaveResult.Success(Offer(offer.getString("type"), offer.getString("url"), offer.getString("viewingId")))
        } catch (e: JSONException) {
            val message = "Invalid offer: ${e.message}"
            if (reportErrors) {
                clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeJsonValidation, message, 3)
            }
            SaveResult.Failure(message, 0, e)
        }
    }
}
