package app.events

import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState

/** Tells the presentation script how a shown offer progresses. */
interface JsEvaluator {
    suspend fun startAdProgressTracking(viewingId: String)

    suspend fun updateAdProgressState(adProgressState: AdProgressState)

    suspend fun updateAdClosedAction(adClosedAction: AdClosedAction)
}
