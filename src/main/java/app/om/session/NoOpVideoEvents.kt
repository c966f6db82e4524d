/*
 * Lets callers report playback through the VideoEvents interface without null checks. Every call
 * is discarded, including the progress value.
 */
package app.om.session

import app.video.VideoEvents

/**
 * The [VideoEvents] of an offer without an open measurement video session: they do nothing
 */
internal class NoOpVideoEvents : VideoEvents {
    /**
     * The class is internal, so only code in the same module can create this empty implementation.
     */
    override fun notifyLoaded() {}
    override fun notifyStart() {}
    override fun notifyProgress(progress: Long) {}
    override fun notifyFirstQuartile() {}
    override fun notifyMidpoint() {}
    override fun notifyThirdQuartile() {}
    override fun notifyComplete() {}
    override fun notifyVolumeChange() {}
    override fun notifyPause() {}
    override fun notifyResume() {}
    override fun notifyBufferStart() {}
    override fun notifyBufferFinish() {}
    override fun notifyAdClick() {}
    override fun notifyPlayerStateChange() {}
    override fun notifySkipped() {}
}
