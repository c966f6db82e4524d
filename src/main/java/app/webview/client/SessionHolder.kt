package app.webview.client

import app.presentation.AdPresenter
import app.presentation.NoAdPresenter
import app.presentation.RequiredInfoPresenter

/**
 * Hands the presenters of the presentation to the screens it starts.
 */
object SessionHolder {
    var adSession: AdPresenter? = null
    var noAdSession: NoAdPresenter? = null
    var requiredInfoSession: RequiredInfoPresenter? = null

    object Cleaner {
        fun clean() {
            adSession = null
            noAdSession = null
            requiredInfoSession = null
        }
    }
}
