/*
 * Persists a journal string as a private file in the app's files directory and reads it back as
 * JSON, with all disk work on the IO dispatcher. Writing and deleting report success as a Boolean.
 * Reading falls back to an empty JSONObject when the file is missing or unreadable, and only an
 * unreadable file is reported to the error controller.
 */
package app.bitmap.cache

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * [JournalStorage] that persists the cache journal to a file in the app's files directory.
 */
class CacheJournal(private val journalName: String, private val clientErrorController: ClientErrorControllerIf) : JournalStorage {

    override suspend fun writeJournal(context: Context, content: String): Boolean {
        return withContext(Dispatchers.IO) {
            var success = false
            try {
                // MODE_PRIVATE replaces any existing file content instead of appending; `use`
                // closes the stream even if the write throws.
                context.openFileOutput(journalName, Context.MODE_PRIVATE).use {
                    it.write(content.toByteArray())
                }
                success = true
            } catch (e: Exception) {
                DraraTixLog.d("Exception writing cache journal to disk")
            }
            success
        }
    }

    override suspend fun deleteJournal(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            val file = File(context.filesDir, journalName)
            // Returns false when the file does not exist or cannot be removed.
            file.delete()
        }

    override suspend fun readJournal(context: Context): JSONObject {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(context.filesDir, journalName)

                // A missing file counts as an empty journal and is not reported as an error.
                if (!file.exists()) {
                    return@withContext JSONObject()
                }

                // Malformed JSON makes the constructor throw, which lands in the catch below.
                return@withContext file.bufferedReader().use { JSONObject(it.readText()) }
            } catch (e: Exception) {
                val log = "Error loading " + journalName + " from disk."
                DraraTixLog.e(log)

                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorTypeFailureToLoad,
                    log,
                    2
                )
            }

            // Reached only after the catch, because a successful read returns early.
            JSONObject()
        }
    }
}
