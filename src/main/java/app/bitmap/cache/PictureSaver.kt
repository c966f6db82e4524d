/*
 * Writes a bitmap as a JPEG into the Pictures folder of external storage and has AndroidFileUtils
 * scan the new file. It returns the file's path, or null on IOException.
 */
package app.bitmap.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PictureSaver(private val appContext: Context) : ImageSaver {

    override fun saveBitmap(fileName: String, bitmap: Bitmap): String? {

        val pictureDir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)

        var result: String? = null

        if (!pictureDir.exists()) {
            // The mkdirs result is unchecked, so a failure here surfaces as an IOException when
            // opening the file.
            pictureDir.mkdirs()
        }
        try {
            // An existing file with the same name is overwritten.
            val file = File(pictureDir, fileName)
            val out = FileOutputStream(file)
            // Every image is re-encoded as JPEG at quality 100, whatever the extension in
            // fileName.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)

            out.flush()
            out.close()

            AndroidFileUtils.scanFile(appContext, file.absolutePath)

            // Set only after the scan succeeds; any earlier IOException leaves the result null.
            result = file.path
        } catch (e: IOException) {
            DraraTixLog.e("Exception when trying to store a picture", e)
        }
        return result
    }
}
