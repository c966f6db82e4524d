/*
 * Runs open measurement for a VAST video offer rendered natively. startSession turns the ad's
 * verification entries into script resources, builds a NATIVE session context and a video
 * configuration, and creates the AdSession. It then registers the ad view, creates the ad and
 * media event objects, and starts the session through WebViewUtils. Last, it signals loaded and an
 * impression. Only startSession fills adEvents and mediaEvents, so createVideoEvents and
 * sendImpression do nothing useful until it has succeeded. Failures are logged, and the later
 * steps carry on with whatever state was built.
 */
package app.om.session

import a.c.a.a.a.d.AdEvents
import a.c.a.a.a.d.AdSession
import a.c.a.a.a.d.AdSessionConfiguration
import a.c.a.a.a.d.AdSessionContext
import a.c.a.a.a.d.AdSessionContextType
import a.c.a.a.a.d.AdSessionImpl
import a.c.a.a.a.d.CreativeType
import a.c.a.a.a.d.FriendlyObstructionPurpose
import a.c.a.a.a.d.ImpressionType
import a.c.a.a.a.d.Owner
import a.c.a.a.a.d.Partner
import a.c.a.a.a.d.VerificationScriptResource
import a.c.a.a.a.d.m.MediaEvents
import a.c.a.a.a.d.m.Position
import a.c.a.a.a.d.m.VastProperties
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
    private val omPartner: Partner,
    private val omJSContent: String,
    private val vastAd: VastAd,
    private val customReferenceData: String,
    private val assert: ThreadAssert
) : AdSessionHolder {
    override var adSession: AdSession? = null
    /**
     * Null until startSession creates it, and stays null if the session or event creation failed.
     */
    private var adEvents: AdEvents? = null
    /**
     * Same lifecycle as adEvents. Whether it is set decides whether createVideoEvents returns a
     * live adapter.
     */
    private var mediaEvents: MediaEvents? = null

    private fun createSessionContext(verifications: List<VastAdVerification>): AdSessionContext? {
        // Without the measurement JS content no context is built, so startSession logs this and
        // creates no session.
        if (omJSContent.isEmpty()) {
            return null
        }

        val resources = mutableListOf<VerificationScriptResource>()

        // Each resource of each verification becomes one script resource. For example, a
        // verification with two resources, one of them with a malformed URL, adds a single entry,
        // because a failure on one resource is logged and skipped.
        verifications.forEach { verification ->
            verification.resources.forEach { resource ->
                try {
                    // When verification parameters are present, they are attached to every
                    // resource of that verification. Otherwise each resource is created without
                    // parameters.
                    val scriptResource = if (verification.verificationParameters != null) {
                        val vendorKey = verification.vendorKey
                        val resourceUrl = URL(resource.url)
                        val verificationParameters = verification.verificationParameters
                        WebViewUtils.checkNotNullOrEmpty(vendorKey, "VendorKey is null or empty")
                        WebViewUtils.checkNotNull(resourceUrl, "ResourceURL is null")
                        WebViewUtils.checkNotNullOrEmpty(verificationParameters, "VerificationParameters is null or empty")
                        VerificationScriptResource(vendorKey, resourceUrl, verificationParameters)
                    } else {
                        val vendorKey = verification.vendorKey
                        val resourceUrl = URL(resource.url)
                        WebViewUtils.checkNotNullOrEmpty(vendorKey, "VendorKey is null or empty")
                        WebViewUtils.checkNotNull(resourceUrl, "ResourceURL is null")
                        VerificationScriptResource(vendorKey, resourceUrl, null)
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

        // These checks run outside the per-resource try, so anything they throw leaves this
        // method. startSession catches only IllegalArgumentException.
        WebViewUtils.checkNotNull(omPartner, "Partner is null")
        WebViewUtils.checkNotNull(omJSContent, "OM SDK JS script content is null")
        WebViewUtils.checkNotNull(resources, "VerificationScriptResources is null")
        // The custom reference data is limited to 256 characters.
        WebViewUtils.checkMaxLength(customReferenceData, 256, "CustomReferenceData is greater than 256 characters")

        return AdSessionContext(
            omPartner,
            null,
            omJSContent,
            resources,
            null,
            customReferenceData,
            AdSessionContextType.NATIVE
        )
    }

    override fun createVideoEvents(duration: Float, volume: Float): VideoEvents {
        // A live adapter is returned only after startSession has created mediaEvents. Before that,
        // or after a failure, playback events go to a no-op.
        if (mediaEvents != null) {
            return VideoEventsAdapter(mediaEvents!!, duration, volume, assert)
        }

        return NoOpVideoEvents()
    }

    override fun startSession(adView: View) {
        // NATIVE owns both the impression and the video impression. The creative is VIDEO, and its
        // impression counts from the beginning of rendering.
        val videoImpressionOwner = Owner.NATIVE
        val verifications = vastAd.verifications
        try {
            val context = createSessionContext(verifications)
            if (context == null) {
                DraraTixLog.e("OM AdSessionContext is null.")
            } else {
                val creativeType = CreativeType.VIDEO
                val impressionType = ImpressionType.BEGIN_TO_RENDER
                WebViewUtils.checkNotNull(creativeType, "CreativeType is null")
                WebViewUtils.checkNotNull(impressionType, "ImpressionType is null")
                WebViewUtils.checkNotNull(videoImpressionOwner, "Impression owner is null")
                WebViewUtils.checkImpressionConfiguration(videoImpressionOwner, creativeType, impressionType)
                val configuration = AdSessionConfiguration(
                    creativeType,
                    impressionType,
                    videoImpressionOwner,
                    videoImpressionOwner,
                    false
                )

                adSession = AdSession.createAdSession(configuration, context)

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
            // The created session is assumed to be an AdSessionImpl. A finished session is left
            // untouched.
            val sessionImpl = session as AdSessionImpl
            if (!sessionImpl.isFinished) {
                WebViewUtils.checkNotNull(adView, "AdView is null")
                // Registration and the publisher reset happen only for a view different from the
                // one already registered, so a repeated call with the same view changes nothing.
                if (sessionImpl.adView !== adView) {
                    sessionImpl.registerAdView(adView)
                    sessionImpl.publisher.resetAdView()

                    val activeSessions = Collections.unmodifiableCollection(app.core.screen.AdSessionRegistry.instance.sessions)
                    if (activeSessions != null && activeSessions.isNotEmpty()) {
                        // Other sessions in the registry that hold this same view have their
                        // reference to it cleared, leaving the view with this session alone.
                        for (otherSession in activeSessions) {
                            if (otherSession !== sessionImpl && otherSession.adView === adView) {
                                otherSession.adViewRef.clear()
                            }
                        }
                    }
                }
            }
        }

        // Event objects are created only for an existing session. If either creation throws, the
        // error is logged and any field not yet assigned stays null.
        if (adSession != null) {
            try {
                adEvents = AdEvents.createAdEvents(adSession!!)
                mediaEvents = MediaEvents.createMediaEvents(adSession!!)
            } catch (exception: IllegalArgumentException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${exception.localizedMessage}")
            } catch (exception: IllegalStateException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${exception.localizedMessage}")
            }
        }

        // Called even when no session exists. The loaded and impression signals after it are
        // null-safe and are skipped when the event objects are missing.
        WebViewUtils.startAdSession(this)

        try {
            // Example: a skippable ad with a skip offset of 5 reports VastProperties(true, 5,
            // true, STANDALONE), and a non-skippable ad reports VastProperties(false, null, true,
            // STANDALONE).
            mediaEvents?.loaded(
                                if (vastAd.getIsSkippable()) {
                                    val skipOffset = vastAd.getSkipOffset()
                                    val position = Position.STANDALONE
                                    WebViewUtils.checkNotNull(position, "Position is null")
                                    VastProperties(true, skipOffset, true, position)
                                } else {
                                    val position = Position.STANDALONE
                                    WebViewUtils.checkNotNull(position, "Position is null")
                                    VastProperties(false, null, true, position)
                                }
            )
        } catch (exception: Exception) {
            DraraTixLog.e("Error signaling ad load event with error msg - ${exception.localizedMessage}")
        }

        try {
            // The impression is signaled here as soon as the session starts. sendImpression
            // signals again through the same adEvents whenever it is called.
            adEvents?.impressionOccurred()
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
        purpose: FriendlyObstructionPurpose,
        description: String?
    ) {
        WebViewUtils.addFriendlyObstruction(this, friendlyObstruction, purpose)
    }

    /**
     * Only IllegalStateException is caught here, while startSession also catches
     * IllegalArgumentException for the same call.
     */
    override fun sendImpression() {
        try {
            adEvents?.impressionOccurred()
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error signaling impression with error msg - ${exception.localizedMessage}")
        }
    }
}
