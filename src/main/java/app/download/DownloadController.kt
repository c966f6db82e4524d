package app.download

import java.io.File
import kotlinx.coroutines.Job

/** Downloads files an offer asks for. */
interface DownloadController {
    /** Downloads [url] into [file]; [tag] groups downloads for cancelling. */
    fun download(url: String, file: File, tag: String? = null): Job
}
