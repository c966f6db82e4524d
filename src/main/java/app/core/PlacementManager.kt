package app.core

import app.presentation.PresentationDelegator
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.placement.Placement

/**
 * Keeps one placement a name; a name it does not know gets a placement of type INVALID.
 */
class PlacementManager : PresentationDelegator {
    private val placements = mutableMapOf<String, Placement>()

    @Synchronized
    fun findPlacement(placementName: String): Placement =
        placements.getOrPut(placementName) { WebViewUtils.createPlacement(placementName) }
}
