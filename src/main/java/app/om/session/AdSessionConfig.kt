package app.om.session

import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import org.json.JSONObject

/**
 * A class to hold the open measurement configuration for an ad session
 *
 * @param forVideo whether JavaScript is the video impression owner
 * @param customData custom data to be included in the open measurement session
 */
internal class AdSessionConfig(
    val forVideo: Boolean,
    val customData: String?
) {
    companion object {
        private const val FOR_VIDEO = "forVideo"
        private const val CUSTOM_DATA = "customData"

        /**
         * Parses the session JSON. Malformed JSON, or a missing or non-boolean forVideo, throws
         * JSONException here. An absent customData becomes null instead.
         */
        fun fromJson(jsonString: String): AdSessionConfig {
            val jsonObject = JSONObject(jsonString)

            val forVideo = jsonObject.getBoolean(FOR_VIDEO)
            val customData = with(WebViewUtils) { jsonObject.getStringOrNull(CUSTOM_DATA) }

            return AdSessionConfig(
                forVideo,
                customData
            )
        }
    }
}
