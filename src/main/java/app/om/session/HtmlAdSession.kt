/*
 * Runs open measurement for an HTML offer shown in a WebView. startSession parses the JSON session
 * data into an AdSessionConfig, builds an HTML session context and configuration, creates the
 * AdSession, then hands this holder to WebViewUtils to start it. The page's own script owns the
 * impression, so native code sends no impression or video events. endSession and
 * addFriendlyObstruction pass this holder to WebViewUtils.
 */
package app.om.session

import a.c.a.a.a.d.AdSession
import a.c.a.a.a.d.AdSessionConfiguration
import a.c.a.a.a.d.AdSessionContext
import a.c.a.a.a.d.AdSessionContextType
import a.c.a.a.a.d.FriendlyObstructionPurpose
import a.c.a.a.a.d.Owner
import a.c.a.a.a.d.Partner
import android.view.View
import android.webkit.WebView
import app.video.VideoEvents
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * An [AdSessionHolder] for html offers
 *
 * @param omPartner the open measurement partner definition
 * @param sessionData the JSON open measurement configuration for this session
 */
internal class HtmlAdSession(private val omPartner: Partner, private val sessionData: String) : AdSessionHolder {
    override var adSession: AdSession? = null

    /**
     * Always a no-op for HTML offers, whatever the duration and volume.
     */
    override fun createVideoEvents(duration: Float, volume: Float): VideoEvents {
        return NoOpVideoEvents()
    }

    override fun startSession(adView: View) {
        // Parsing runs outside the try, so sessionData must be valid JSON with a boolean forVideo
        // field, or the JSONException escapes startSession.
        val adSessionConfig = AdSessionConfig.fromJson(sessionData)
        // Example: {"forVideo": true} makes the script the video impression owner, and false gives
        // no video impression owner.
        val videoImpressionOwner = if (adSessionConfig.forVideo) {
            Owner.JAVASCRIPT
        } else {
            Owner.NONE
        }
        // This cast is also outside the try, so adView must be a WebView.
        val webView = adView as WebView
        val customData = adSessionConfig.customData

        try {
            // Validate the inputs before building the html session context
            WebViewUtils.checkNotNull(omPartner, "Partner is null")
            WebViewUtils.checkNotNull(webView, "WebView is null")
            if (customData != null) {
                WebViewUtils.checkMaxLength(customData, 256, "CustomReferenceData is greater than 256 characters")
            }
            val adSessionContext = AdSessionContext(
                omPartner, webView, null, null, null, customData, AdSessionContextType.HTML
            )

            // Fixed to JAVASCRIPT regardless of forVideo; only the video owner varies.
            val impressionOwner = Owner.JAVASCRIPT
            WebViewUtils.checkNotNull(impressionOwner, "Impression owner is null")
            WebViewUtils.checkImpressionConfiguration(impressionOwner, null, null)
            val configuration = AdSessionConfiguration(
                null,
                null,
                impressionOwner,
                videoImpressionOwner,
                false,
            )

            adSession = AdSession.createAdSession(configuration, adSessionContext)

            if (adSession == null) {
                DraraTixLog.e("OM AdSession is null.")
            }
        } catch (exception: IllegalArgumentException) {
            // After an IllegalArgumentException, control still reaches startAdSession below.
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${exception.localizedMessage}")
        }

        // Called even when session creation failed and adSession is null.
        WebViewUtils.startAdSession(this)
    }

    override fun endSession() {
        WebViewUtils.finishAdSession(this)
    }

    override fun addFriendlyObstruction(
        friendlyObstruction: View,
        purpose: FriendlyObstructionPurpose,
        description: String?,
    ) {
        // The description is not passed on.
        WebViewUtils.addFriendlyObstruction(this, friendlyObstruction, purpose)
    }

    override fun sendImpression() {
        // The impression owner is JAVASCRIPT: the offer's own measurement script signals the impression
    }
}
