package com.draratix.android.sdk.analytics

/** How far an offer has got, as the presentation script reads it. */
enum class AdProgressState(val value: String) {
    PAGE_LOADED("page_loaded")
}
