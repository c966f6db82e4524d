package app.om.session

import android.view.View
import app.vast.model.VastAd
import app.vast.model.VastAdVerification
import app.video.VideoEvents
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog
import java.net.URL
import java.util.Collections

/**
 * An [AdSessionHolder] for vast offers
 *
 * @param omPartner the open measurement partner definition
 * @param omJSContent the open measurement js sdk content
 * @param vastAd the vast ad instance for this offer
 * @param customReferenceData the custom data to be used in the open measurement session
 * @param assert the thread assert utility
 */
internal class NativeAdSession(
    private val omPartner: a.c.a.a.a.d.j,
    private val omJSContent: String,
    private val vastAd: VastAd,
    private val customReferenceData: String,
    private val assert: ThreadAssert
) : AdSessionHolder {
    override var adSession: a.c.a.a.a.d.b? = null
    private var adEvents: a.c.a.a.a.d.a_2? = null
    private var mediaEvents: a.c.a.a.a.d.m.b? = null

    private fun createSessionContext(verifications: List<VastAdVerification>): a.c.a.a.a.d.d? {
        if (omJSContent.isEmpty()) {
            return null
        }

        val resources = mutableListOf<a.c.a.a.a.d.k>()

        verifications.forEach { verification ->
            verification.resources.forEach { resource ->
                try {
                    val scriptResource = if (verification.verificationParameters != null) {
                        val vendorKey = verification.vendorKey
                        val resourceUrl = URL(resource.url)
                        val verificationParameters = verification.verificationParameters
                        WebViewUtils.checkNotNullOrEmpty(vendorKey, "VendorKey is null or empty")
                        WebViewUtils.checkNotNull(resourceUrl, "ResourceURL is null")
                        WebViewUtils.checkNotNullOrEmpty(verificationParameters, "VerificationParameters is null or empty")
                        a.c.a.a.a.d.k(vendorKey, resourceUrl, verificationParameters)
                    } else {
                        val vendorKey = verification.vendorKey
                        val resourceUrl = URL(resource.url)
                        WebViewUtils.checkNotNullOrEmpty(vendorKey, "VendorKey is null or empty")
                        WebViewUtils.checkNotNull(resourceUrl, "ResourceURL is null")
                        a.c.a.a.a.d.k(vendorKey, resourceUrl, null)
                    }

                    resources.add(scriptResource)
                } catch (exception: Exception) {
                    DraraTixLog.e(
                        "Error converting vast AdVerification to OM VerificationScriptResource - " +
                                exception.localizedMessage
                    )
                }
            }
        }

        WebViewUtils.checkNotNull(omPartner, "Partner is null")
        WebViewUtils.checkNotNull(omJSContent, "OM SDK JS script content is null")
        WebViewUtils.checkNotNull(resources, "VerificationScriptResources is null")
        WebViewUtils.checkMaxLength(customReferenceData, 256, "CustomReferenceData is greater than 256 characters")

        return a.c.a.a.a.d.d(
            omPartner,
            null,
            omJSContent,
            resources,
            null,
            customReferenceData,
            a.c.a.a.a.d.e.NATIVE
        )
    }

    override fun createVideoEvents(duration: Float, volume: Float): VideoEvents {
        if (mediaEvents != null) {
            return VideoEventsAdapter(mediaEvents!!, duration, volume, assert)
        }

        return NoOpVideoEvents()
    }

    override fun startSession(adView: View) {
        val videoImpressionOwner = a.c.a.a.a.d.i.NATIVE
        val verifications = vastAd.verifications
        try {
            val context = createSessionContext(verifications)
            if (context == null) {
                DraraTixLog.e("OM AdSessionContext is null.")
            } else {
                val creativeType = a.c.a.a.a.d.f.VIDEO
                val impressionType = a.c.a.a.a.d.h.BEGIN_TO_RENDER
                WebViewUtils.checkNotNull(creativeType, "CreativeType is null")
                WebViewUtils.checkNotNull(impressionType, "ImpressionType is null")
                WebViewUtils.checkNotNull(videoImpressionOwner, "Impression owner is null")
                WebViewUtils.checkImpressionConfiguration(videoImpressionOwner, creativeType, impressionType)
                val configuration = a.c.a.a.a.d.c(
                    creativeType,
                    impressionType,
                    videoImpressionOwner,
                    videoImpressionOwner,
                    false
                )

                adSession = a.c.a.a.a.d.b.a(configuration, context)

                if (adSession == null) {
                    DraraTixLog.e("OM AdSession is null.")
                }
            }
        } catch (exception: IllegalArgumentException) {
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${exception.localizedMessage}")
        }

        // Register the ad view with the session; other active sessions showing
        // the same view drop their friendly obstructions
        val session = adSession
        if (session != null) {
            val sessionImpl = session as a.c.a.a.a.d.l
            if (!sessionImpl.g) {
                WebViewUtils.checkNotNull(adView, "AdView is null")
                if (sessionImpl.b() !== adView) {
                    sessionImpl.a(adView)
                    sessionImpl.e_2.f()

                    val activeSessions = Collections.unmodifiableCollection(app.core.screen.AdSessionRegistry.instance.sessions)
                    if (activeSessions != null && activeSessions.isNotEmpty()) {
                        for (otherSession in activeSessions as Collection<a.c.a.a.a.d.l>) {
                            if (otherSession !== sessionImpl && otherSession.b() === adView) {
                                otherSession.d.clear()
                            }
                        }
                    }
                }
            }
        }

        if (adSession != null) {
            try {
                adEvents = a.c.a.a.a.d.a_2.a(adSession!!)
                mediaEvents = a.c.a.a.a.d.m.b.a(adSession!!)
            } catch (exception: IllegalArgumentException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${exception.localizedMessage}")
            } catch (exception: IllegalStateException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${exception.localizedMessage}")
            }
        }

        WebViewUtils.triggerImpression(this)

        try {
            mediaEvents?.a(
                                if (vastAd.getIsSkippable()) {
                                    val skipOffset = vastAd.getSkipOffset()
                                    val position = a.c.a.a.a.d.m.c.STANDALONE
                                    WebViewUtils.checkNotNull(position, "Position is null")
                                    a.c.a.a.a.d.m.d(true, skipOffset, true, position)
                                } else {
                                    val position = a.c.a.a.a.d.m.c.STANDALONE
                                    WebViewUtils.checkNotNull(position, "Position is null")
                                    a.c.a.a.a.d.m.d(false, null, true, position)
                                }
            )
        } catch (exception: Exception) {
            DraraTixLog.e("Error signaling ad load event with error msg - ${exception.localizedMessage}")
        }

        try {
            adEvents?.a()
        } catch (exception: IllegalArgumentException) {
            DraraTixLog.e("Error signaling impression with error msg - ${exception.localizedMessage}")
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error signaling impression with error msg - ${exception.localizedMessage}")
        }
    }

    override fun endSession() {
        WebViewUtils.finishAdSession(this)
    }

    override fun addFriendlyObstruction(
        friendlyObstruction: View,
        purpose: a.c.a.a.a.d.g,
        description: String?
    ) {
        WebViewUtils.addFriendlyObstruction(this, friendlyObstruction, purpose)
    }

    override fun sendImpression() {
        try {
            adEvents?.a()
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error signaling impression with error msg - ${exception.localizedMessage}")
        }
    }
}
