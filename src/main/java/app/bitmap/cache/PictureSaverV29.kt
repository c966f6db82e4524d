/*
 * Saves a bitmap as a full-quality JPEG in the shared Pictures collection through MediaStore. It
 * returns the new entry's content URI as a string, or null, removing the entry first, when writing
 * fails.
 */
package app.bitmap.cache

import android.annotation.TargetApi
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.IOException

/**
 * [ImageSaver] for API 29 and above: stores the picture in MediaStore's pictures.
 */
@TargetApi(Build.VERSION_CODES.Q)
class PictureSaverV29(private val appContext: Context) : ImageSaver {

    override fun saveBitmap(fileName: String, bitmap: Bitmap): String? {
        val resolver = appContext.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        // If the resolver cannot create the entry, nothing was stored and null is returned.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        try {
            // This is true only when a stream opened and compress succeeded; a null stream or a
            // false compress result falls through to the delete below.
            if (resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) } == true) {
                return uri.toString()
            }
        } catch (e: IOException) {
            DraraTixLog.e("Exception when trying to store a picture", e)
        }
        resolver.delete(uri, null, null)
        return null
    }
}
