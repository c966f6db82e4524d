package com.draratix.android.sdk.model

import app.platform.PlatformData
import org.json.JSONObject

/**
 * The base parameters of the SDK's requests: distributor id, user id and the platform values.
 */
class ParameterCollector(
    private val distributorId: String,
    private val userId: String,
    private val platformData: PlatformData
) : ParameterCollectorIf {
    override fun getParameters(): JSONObject = JSONObject()
        .put("distributorid", distributorId)
        .put("uid", userId)
        .put("device_manufacturer", platformData.manufacturer)
        .put("device_model", platformData.model)
        .put("device_os_version", platformData.osVersion)
        .put("device_api_level", platformData.apiLevel)
}
