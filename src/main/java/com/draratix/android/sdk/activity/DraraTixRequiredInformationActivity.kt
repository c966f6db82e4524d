/*
 * Builds one text field for each required field from the presenter in SessionHolder, and submits
 * the values keyed by field name once none of them is empty. Back cancels through the presenter.
 */
package com.draratix.android.sdk.activity

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.presentation.RequiredInfoPresenter
import app.webview.client.SessionHolder

/**
 * Asks the user for the information an offer needs: a field each; an empty field is refused.
 */
class DraraTixRequiredInformationActivity : Activity() {
    private var presenter: RequiredInfoPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = SessionHolder.requiredInfoSession ?: return finish()
        this.presenter = presenter
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(TextView(this).apply { text = presenter.params.title })
        // The map is keyed by field name, so if two fields share a name, only the last EditText
        // stays in the map, although both are added to the layout.
        val fields = presenter.requiredInfo.fields.associate { field ->
            field.name to EditText(this).apply {
                hint = field.label
                layout.addView(this)
            }
        }
        layout.addView(Button(this).apply {
            text = "Submit"
            setOnClickListener {
                // Every empty field gets marked, not just the first, so with two of three fields
                // empty two errors show and nothing is submitted. A field holding only a space
                // counts as filled.
                val empty = fields.values.filter { it.text.isEmpty() }
                empty.forEach { it.error = "Required" }
                if (empty.isEmpty()) {
                    presenter.submit(fields.mapValues { it.value.text.toString() })
                    finish()
                }
            }
        })
        setContentView(layout)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        presenter?.cancel()
        finish()
    }
}
