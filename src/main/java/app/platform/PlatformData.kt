package app.platform

import android.os.Build

/**
 * The device and OS values sent with the SDK's requests.
 */
class PlatformData(
    val manufacturer: String = Build.MANUFACTURER,
    val model: String = Build.MODEL,
    val osVersion: String = Build.VERSION.RELEASE,
    val apiLevel: Int = Build.VERSION.SDK_INT
)
