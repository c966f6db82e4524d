package app.om.session

import android.view.View
import app.video.VideoEvents

/**
 * Holds the open measurement session of one offer
 */
interface AdSessionHolder {
    var adSession: a.c.a.a.a.d.b?

    fun createVideoEvents(duration: Float, volume: Float): VideoEvents

    fun startSession(adView: View)

    fun endSession()

    fun addFriendlyObstruction(friendlyObstruction: View, purpose: a.c.a.a.a.d.g, description: String?)

    fun sendImpression()
}
