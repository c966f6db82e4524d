package app.ads.model

import org.json.JSONException
import org.json.JSONObject

/**
 * The texts of a screen, from the core script's UI components.
 */
class Params(val title: String, val message: String) {
    companion object Parser {
        fun parse(uiComponentsString: String): Params {
            val ui = try {
                JSONObject(uiComponentsString)
            } catch (e: JSONException) {
                JSONObject()
            }
            return Params(ui.optString("title"), ui.optString("message", "No offers are available right now."))
        }
    }
}
