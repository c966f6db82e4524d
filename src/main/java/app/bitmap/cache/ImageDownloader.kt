/*
 * A suspending picture download that returns a SaveResult, plus numbered codes for the kinds of
 * failure.
 */
package app.bitmap.cache

interface ImageDownloader {
    suspend fun downloadPicture(url: String): SaveResult<String>

    enum class ErrorCode(val code: Int) {
        INVALID_URI(1),
        FAILED_TO_STORE_TO_DOWNLOAD(2),
        FAILED_TO_DECODE(3),
        FAILED_TO_STORE_TO_DISK(4)
    }
}
