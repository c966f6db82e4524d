/*
 * Has one callback for each playback event, and only progress carries a value. Each
 * implementation, such as the empty one, decides what a call does.
 */
package app.video

/**
 * The playback events of a video offer
 */
interface VideoEvents {
    fun notifyLoaded()
    fun notifyStart()
    fun notifyProgress(progress: Long)
    fun notifyFirstQuartile()
    fun notifyMidpoint()
    fun notifyThirdQuartile()
    fun notifyComplete()
    fun notifyVolumeChange()
    fun notifyPause()
    fun notifyResume()
    fun notifyBufferStart()
    fun notifyBufferFinish()
    fun notifyAdClick()
    fun notifyPlayerStateChange()
    fun notifySkipped()
}
