/*
 * Declares suspend operations to write, delete and read a journal, each given an Android Context.
 */
package app.bitmap.cache

import android.content.Context
import org.json.JSONObject

interface JournalStorage {
    suspend fun writeJournal(context: Context, content: String): Boolean

    suspend fun deleteJournal(context: Context): Boolean

    suspend fun readJournal(context: Context): JSONObject
}
