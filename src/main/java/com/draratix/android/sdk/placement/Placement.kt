package com.draratix.android.sdk.placement

import app.placement.PlacementConfig
import com.draratix.android.sdk.core.DraraTixErrors

/**
 * An ad placement, known to the SDK by its name.
 */
interface Placement {
    val type: PlacementType
    val placementName: String?
}

enum class PlacementType { INVALID }

/**
 * Receives what happens to the ads shown for a placement.
 */
interface PlacementListener {
    fun onAdStarted(placement: Placement)
    fun onAdClosed(placement: Placement, finished: Boolean)
    fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors)
}

interface RewardedPlacementListener : PlacementListener {
    fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int)
}

class PlacementImpl(
    val config: PlacementConfig,
    val id: Long,
    override val type: PlacementType,
    override val placementName: String?
) : Placement {
    var listener: PlacementListener? = null
}
