package com.draratix.android.sdk.utility

object DraraTixProperties {
    /** The ad server that the endpoints are made from. */
    var baseUrl: String = "https://api.draratix.com"
}
