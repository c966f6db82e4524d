/*
 * Keeps one core JS script cached in a directory under the app's private files directory and falls
 * back to a bundled asset. getCoreJsFilePath creates that directory on first use and remembers the
 * path, and the write, delete, read and existence checks all go through it. storeSdkBuildVersion
 * compares a stored build number with the current one and deletes the cached script when they
 * differ. A stale script is only dropped if that call runs before loadCoreJsFromAssets, which
 * prefers the cached file and reads the asset when the file is absent or unreadable.
 */
package app.jsfiles

import android.content.Context
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoreJsFiles(applicationContext: Context) : CoreJsSource {
    private val context: Context = applicationContext
    /**
     * Set by getCoreJsFilePath on its first call and reused afterwards; null before then.
     */
    private var coreJsFilePath: String? = null

    override fun fileExists(path: String): Boolean {
        return File(path).exists()
    }

    override suspend fun writeCoreJsFile(content: String): Boolean {
        return withContext(Dispatchers.IO) {
            DraraTixLog.d("writetoCoreJSFile")
            val path = getCoreJsFilePath()
            copyFile(path, content)
        }
    }

    override suspend fun deleteCoreJsFile(): Boolean {
        return withContext(Dispatchers.IO) {
            val path = getCoreJsFilePath()
            val file = File(path)
            try {
                // File.delete returns false when nothing was there, so deleting a missing file
                // also reports false.
                file.delete()
            } catch (securityException: SecurityException) {
                DraraTixLog.e("Failed to delete core JS file", securityException)
                false
            }
        }
    }

    /**
     * Writes [content] to the file at the specified path.
     *
     * @param filePath The file path in the system directory where the new file will be
     *     created
     * @param content The data to write to [filePath]
     *
     * @return `true` on success, `false` on failure
     */
    override suspend fun copyFile(filePath: String, content: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // writeText replaces any existing content and encodes in UTF-8 by default.
                File(filePath).writeText(content)
                true
            } catch (e: IOException) {
                false
            }
        }
    }

    override fun readTextFile(path: String): String? {
        val file = File(path)
        return try {
            // Only FileNotFoundException is turned into null; any other IOException reaches the
            // caller.
            file.inputStream().bufferedReader().use(BufferedReader::readText)
        } catch (e: FileNotFoundException) {
            DraraTixLog.e("Error reading file for path $path", e)
            null
        }
    }

    override suspend fun storeSdkBuildVersion() {
        withContext(Dispatchers.IO) {
            val prefs =
                context.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE)
            val currentVersion = 234
            // On a first run nothing is stored, so 0 is read and differs from 234; the branch then
            // runs and records 234, and later runs with the same build skip it.
            val previousVersion = prefs.getInt("sdk_build_version", 0)

            // A different SDK build invalidates the stored core JS file
            if (previousVersion != currentVersion) {
                deleteCoreJsFile()
                with (prefs.edit()) {
                    putInt("sdk_build_version", currentVersion)
                    apply()
                }
            }
        }
    }

    override suspend fun getCoreJsFilePath(): String {
        return withContext(Dispatchers.IO) {
            // Access is not synchronized; concurrent first calls each build the same path string.
            if (coreJsFilePath == null) {
                val jsFilesStorageDir = File(context.filesDir.absolutePath + "/draraTix_js")
                if (!jsFilesStorageDir.exists()) {
                    jsFilesStorageDir.mkdirs()
                }
                coreJsFilePath = jsFilesStorageDir.absolutePath + "/draraTix_sdk_core.js"
            }
            coreJsFilePath!!
        }
    }

    override suspend fun loadCoreJsFromAssets(): String {
        fun readAsset(jsFile: String): String {
            return context.assets.open(jsFile)
                .bufferedReader().use(BufferedReader::readText)
        }

        return withContext(Dispatchers.IO) {
            val jsFile = "sdk_core.min.js"
            if (isCoreJsPresent()) {
                // If the file disappears between the existence check and the read, readCoreJsFile
                // yields null and the asset is read instead.
                readCoreJsFile() ?: readAsset(jsFile)
            } else {
                readAsset(jsFile)

            }

        }
    }

    override suspend fun isCoreJsPresent(): Boolean {
        return fileExists(getCoreJsFilePath())
    }

    override suspend fun readCoreJsFile(): String? {
        return withContext(Dispatchers.IO) {
            readTextFile(getCoreJsFilePath())
        }
    }
}
