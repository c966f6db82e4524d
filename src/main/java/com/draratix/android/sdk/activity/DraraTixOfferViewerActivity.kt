/*
 * Shows an offer by building a close button above a JavaScript-enabled web view and attaching both
 * to the AdPresenter taken from SessionHolder. Closing tells the presenter whether the button or
 * back was used, then finishes.
 */
package com.draratix.android.sdk.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import app.presentation.AdPresenter
import app.webview.client.SessionHolder
import com.draratix.android.sdk.analytics.AdClosedAction

/**
 * Shows an offer in a web view, above it a close button.
 */
class DraraTixOfferViewerActivity : Activity() {
    private var presenter: AdPresenter? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no presenter there is nothing to show, so the activity finishes before it creates
        // views or attaches anything.
        val presenter = SessionHolder.adSession ?: return finish()
        this.presenter = presenter
        val webView = WebView(this).apply { settings.javaScriptEnabled = true }
        val close = Button(this).apply {
            text = "Close"
            setOnClickListener { close(AdClosedAction.CLOSE_BUTTON) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(close)
            // A height of 0 with weight 1 lets the web view fill the space that is left under the
            // button.
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        presenter.attach(webView, close)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = close(AdClosedAction.BACK_PRESSED)

    private fun close(adClosedAction: AdClosedAction) {
        presenter?.close(adClosedAction)
        finish()
    }
}
