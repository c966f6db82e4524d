/*
 * Starts each file download as a coroutine in the given scope and tracks the running job under its
 * tag. A null tag is stored as empty, and cancelDownloads can then cancel the jobs by tag.
 */
package app.download

import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class DownloadControllerImpl(
    private val networkController: NetworkController,
    private val scope: CoroutineScope
) : DownloadController {
    private val downloads = ConcurrentHashMap<Job, String>()

    override fun download(url: String, file: File, tag: String?): Job {
        val job = scope.launch {
            val response = networkController.request(url) { input -> file.outputStream().use { input.copyTo(it) } }
            if (!response.isResponseCodeSuccessful) {
                DraraTixLog.e("Download of $url failed with code ${response.code}")
                // For a non-2xx answer the file is deleted, because it may already hold the error
                // body that the copy wrote.
                file.delete()
            }
        }
        downloads[job] = tag.orEmpty()
        // When a job completes, including by cancellation, its entry is removed, so the map holds
        // only unfinished jobs.
        job.invokeOnCompletion { downloads.remove(job) }
        return job
    }

    /** Cancels the downloads of [tag], or all when it is null. */
    suspend fun cancelDownloads(tag: String?) {
        downloads.filterValues { tag == null || it == tag }.keys.forEach { it.cancelAndJoin() }
    }
}
