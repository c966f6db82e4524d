/*
 * Builds a title, a message and a close button in code from the presenter that SessionHolder
 * holds. Closing by the button or by back tells that presenter and then finishes the activity.
 */
package com.draratix.android.sdk.activity

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.presentation.NoAdPresenter
import app.webview.client.SessionHolder

/**
 * Tells the user that there is no offer.
 */
class DraraTixNoOffersActivity : Activity() {
    private var presenter: NoAdPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a presenter, for example after SessionHolder has been cleaned, the activity
        // finishes at once and builds no views.
        val presenter = SessionHolder.noAdSession ?: return finish()
        // The presenter is kept in a field so that back presses reach the same presenter.
        this.presenter = presenter
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = presenter.params.title })
            addView(TextView(context).apply { text = presenter.params.message })
            addView(Button(context).apply {
                text = "Close"
                setOnClickListener { close() }
            })
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = close()

    private fun close() {
        presenter?.close()
        finish()
    }
}
