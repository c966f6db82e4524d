package com.draratix.android.sdk.model

import org.json.JSONObject

/** The parameters every request to the ad server carries. */
interface ParameterCollectorIf {
    fun getParameters(): JSONObject
}
