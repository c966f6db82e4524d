package app.om.session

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
internal class HtmlAdSession(private val omPartner: a.c.a.a.a.d.j, private val sessionData: String) : AdSessionHolder {
    override var adSession: a.c.a.a.a.d.b? = null

    override fun createVideoEvents(duration: Float, volume: Float): VideoEvents {
        return NoOpVideoEvents()
    }

    override fun startSession(adView: View) {
        val adSessionConfig = AdSessionConfig.fromJson(sessionData)
        val videoImpressionOwner = if (adSessionConfig.forVideo) {
            a.c.a.a.a.d.i.JAVASCRIPT
        } else {
            a.c.a.a.a.d.i.NONE
        }
        val webView = adView as WebView
        val customData = adSessionConfig.customData

        try {
            // Validate the inputs before building the html session context
            WebViewUtils.checkNotNull(omPartner, "Partner is null")
            WebViewUtils.checkNotNull(webView, "WebView is null")
            if (customData != null) {
                WebViewUtils.checkMaxLength(customData, 256, "CustomReferenceData is greater than 256 characters")
            }
            val adSessionContext = a.c.a.a.a.d.d(
                omPartner, webView, null, null, null, customData, a.c.a.a.a.d.e.HTML
            )

            val impressionOwner = a.c.a.a.a.d.i.JAVASCRIPT
            WebViewUtils.checkNotNull(impressionOwner, "Impression owner is null")
            WebViewUtils.checkImpressionConfiguration(impressionOwner, null, null)
            val configuration = a.c.a.a.a.d.c(
                null,
                null,
                impressionOwner,
                videoImpressionOwner,
                false,
            )

            adSession = a.c.a.a.a.d.b.a(configuration, adSessionContext)

            if (adSession == null) {
                DraraTixLog.e("OM AdSession is null.")
            }
        } catch (exception: IllegalArgumentException) {
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${exception.localizedMessage}")
        }

        WebViewUtils.triggerImpression(this)
    }

    override fun endSession() {
        WebViewUtils.finishAdSession(this)
    }

    override fun addFriendlyObstruction(
        friendlyObstruction: View,
        purpose: a.c.a.a.a.d.g,
        description: String?,
    ) {
        WebViewUtils.addFriendlyObstruction(this, friendlyObstruction, purpose)
    }

    override fun sendImpression() {
        // The impression owner is JAVASCRIPT: the offer's own measurement script signals the impression
    }
}
