package app.bitmap.cache

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Utility class containing methods for checking storage permissions at runtime.
 */
object StoragePermissions {

    private const val WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE

    /**
     * Checks whether the WRITE_EXTERNAL_STORAGE permission has been requested by the app.
     *
     * @param context the Android Context
     * @returns Boolean true if the WRITE_EXTERNAL_STORAGE permission is among the requested permissions, false otherwise.
     */
    fun hasWriteStoragePermission(context: Context): Boolean {
        // Starts as false, so a failed package lookup reports the permission as absent.
        var hasPermission = false
        try {
            val permissions = AndroidFileUtils.getRequestedPermissions(context)
            // Only the requested list is checked; this does not show whether the permission was
            // granted at runtime.
            hasPermission = permissions.contains(WRITE_STORAGE_PERMISSION)
        } catch (e: PackageManager.NameNotFoundException) {
            DraraTixLog.e(e)
        }

        return hasPermission
    }
}
