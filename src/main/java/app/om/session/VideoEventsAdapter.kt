/*
 * Forwards video player callbacks to open measurement for one media item. Each reported callback
 * first asserts that it runs on the main thread. Start and click then call MediaEvents directly,
 * and the other reported callbacks check the session state and publish a named event through the
 * session's publisher. Caught exceptions are logged rather than rethrown. Progress, volume,
 * buffering and player-state callbacks are no-ops.
 */
package app.om.session

import a.c.a.a.a.d.m.InteractionType
import a.c.a.a.a.d.m.MediaEvents
import app.video.VideoEvents
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * An [VideoEvents] adapter class.
 * Playback events are published directly through the ad session of the media events.
 *
 * @param mediaEvents the OM video event listener
 * @param duration the duration of the associated VAST media
 * @param volume the volume of the associated VAST media
 * @param assert the thread assert utility
 */
internal class VideoEventsAdapter(
    private val mediaEvents: MediaEvents,
    private val duration: Float,
    private var volume: Float,
    private val assert: ThreadAssert
) : VideoEvents {

    override fun notifyLoaded() {
        // no-op. Loaded is signaled when the ad session starts
    }

    override fun notifyStart() {
        assert.runningOnMainThread()
        try {
            // Duration and volume are the values given at construction. Volume changes are not
            // reported, so start always uses the initial volume.
            mediaEvents.start(duration, volume)
        } catch (exception: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video start with error msg - ${exception.localizedMessage}")
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error notifying video start with error msg - ${exception.localizedMessage}")
        }
    }

    /**
     * Progress positions are not reported; quartiles come only through their own callbacks.
     */
    override fun notifyProgress(progress: Long) {
        // no-op
    }

    override fun notifyFirstQuartile() {
        assert.runningOnMainThread()

        try {
            // Runs before publishing. Only an IllegalStateException from either call is caught,
            // whereas notifyStart and notifyAdClick also catch IllegalArgumentException.
            WebViewUtils.checkSessionState(mediaEvents.adSession)
            // The event name goes straight to the publisher instead of through a MediaEvents
            // method. midpoint, thirdQuartile, complete, pause, resume and skipped follow the same
            // pattern.
            mediaEvents.adSession.publisher.publishMediaEvent("firstQuartile")
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error notifying video firstQuartile with error msg - ${exception.localizedMessage}")
        }
    }

    override fun notifyMidpoint() {
        assert.runningOnMainThread()

        try {
            WebViewUtils.checkSessionState(mediaEvents.adSession)
            mediaEvents.adSession.publisher.publishMediaEvent("midpoint")
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error notifying video midpoint with error msg - ${exception.localizedMessage}")
        }
    }

    override fun notifyThirdQuartile() {
        assert.runningOnMainThread()

        try {
            WebViewUtils.checkSessionState(mediaEvents.adSession)
            mediaEvents.adSession.publisher.publishMediaEvent("thirdQuartile")
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error notifying video thirdQuartile with error msg - ${exception.localizedMessage}")
        }
    }

    override fun notifyComplete() {
        assert.runningOnMainThread()

        try {
            WebViewUtils.checkSessionState(mediaEvents.adSession)
            // complete is published whether or not the quartiles were sent, because this adapter
            // keeps no ordering state.
            mediaEvents.adSession.publisher.publishMediaEvent("complete")
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error notifying video complete with error msg - ${exception.localizedMessage}")
        }
    }

    override fun notifyVolumeChange() {
        // no-op
    }

    override fun notifyPause() {
        assert.runningOnMainThread()

        try {
            WebViewUtils.checkSessionState(mediaEvents.adSession)
            mediaEvents.adSession.publisher.publishMediaEvent("pause")
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error notifying video pause with error msg - ${exception.localizedMessage}")
        }
    }

    override fun notifyResume() {
        assert.runningOnMainThread()

        try {
            WebViewUtils.checkSessionState(mediaEvents.adSession)
            mediaEvents.adSession.publisher.publishMediaEvent("resume")
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error notifying video resume with error msg - ${exception.localizedMessage}")
        }
    }

    override fun notifyBufferStart() {
        // no-op
    }

    override fun notifyBufferFinish() {
        // no-op
    }

    override fun notifyAdClick() {
        assert.runningOnMainThread()

        try {
            // Clicks are the only user interaction reported, always as CLICK.
            mediaEvents.adUserInteraction(InteractionType.CLICK)
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${exception.localizedMessage}")
        } catch (exception: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${exception.localizedMessage}")
        }
    }

    override fun notifyPlayerStateChange() {
        // no-op
    }

    override fun notifySkipped() {
        assert.runningOnMainThread()

        try {
            WebViewUtils.checkSessionState(mediaEvents.adSession)
            mediaEvents.adSession.publisher.publishMediaEvent("skipped")
        } catch (exception: IllegalStateException) {
            DraraTixLog.e("Error notifying video skipped with error msg - ${exception.localizedMessage}")
        }
    }
}
