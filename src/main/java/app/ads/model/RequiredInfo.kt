/*
 * Parses the required information JSON into a non-empty list of fields. Malformed JSON or an empty
 * fields array returns a SaveResult Failure.
 */
package app.ads.model

import app.bitmap.cache.SaveResult
import org.json.JSONException
import org.json.JSONObject

/**
 * The information asked of the user before an offer: one [Field] each.
 */
class RequiredInfo(val fields: List<Field>) {
    class Field(val name: String, val label: String)

    companion object Parser {
        fun parse(requiredInfoString: String): SaveResult<RequiredInfo> = try {
            val fields = JSONObject(requiredInfoString).getJSONArray("fields")
            val list = (0 until fields.length()).map {
                val field = fields.getJSONObject(it)
                // A field without a label uses its name as the label, so {"name":"email"} gets the
                // label "email"; a missing name throws.
                Field(field.getString("name"), field.optString("label", field.getString("name")))
            }
            if (list.isEmpty()) {
                SaveResult.Failure("No required information fields", 0, null)
            } else {
                SaveResult.Success(RequiredInfo(list))
            }
        } catch (e: JSONException) {
            SaveResult.Failure("Invalid required information: ${e.message}", 0, e)
        }
    }
}
