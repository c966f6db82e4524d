/*
 * Declares the operations on an offer's measurement session: starting it on an ad view, marking
 * friendly obstructions, sending the impression, ending it and creating video events.
 */
package app.om.session

import a.c.a.a.a.d.AdSession
import a.c.a.a.a.d.FriendlyObstructionPurpose
import android.view.View
import app.video.VideoEvents

/**
 * Holds the open measurement session of one offer
 */
interface AdSessionHolder {
    var adSession: AdSession?

    fun createVideoEvents(duration: Float, volume: Float): VideoEvents

    fun startSession(adView: View)

    fun endSession()

    fun addFriendlyObstruction(friendlyObstruction: View, purpose: FriendlyObstructionPurpose, description: String?)

    fun sendImpression()
}
