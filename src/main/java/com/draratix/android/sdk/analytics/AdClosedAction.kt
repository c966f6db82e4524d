package com.draratix.android.sdk.analytics

/** How an offer was closed, as the presentation script reads it. */
enum class AdClosedAction(val value: String) {
    CLOSE_BUTTON("close_button"),
    BACK_PRESSED("back_pressed")
}
