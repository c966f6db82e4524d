package app.bitmap.cache

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection

object AndroidFileUtils {
    /** Makes a stored file known to the media store. */
    fun scanFile(context: Context, path: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }

    /** The permissions that the app's manifest requests. */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getRequestedPermissions(context: Context): Array<String> =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions ?: emptyArray()

    object SchemeValidator {
        /** Schemes that the web view itself loads, never handed to another app. */
        fun isSafeScheme(scheme: String): Boolean = scheme == "http" || scheme == "https"
    }
}
