package app.bitmap.cache

import android.graphics.Bitmap

/**
 * PictureSaverV29 returns a content URI string, while PictureSaver returns a file path.
 */
interface ImageSaver {
    /** Stores [bitmap] as [fileName]; returns where it went, or null when it could not be stored. */
    fun saveBitmap(fileName: String, bitmap: Bitmap): String?
}
