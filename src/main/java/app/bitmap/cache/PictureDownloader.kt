/*
 * Downloads an image, decodes the response body into a Bitmap and stores it through the delegated
 * ImageSaver. The result is the saved local path, or a Failure carrying an ImageDownloader error
 * code. The checks run in order: URL validity, then response success, then decoding, then storage.
 * The first check that fails picks the code. saveBitmap is not implemented here but comes from the
 * `ImageSaver by saveImage` delegation, so storage behaviour depends entirely on the injected
 * saver.
 */
package app.bitmap.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils.isValidUrl
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads an image from the network.
 */
class PictureDownloader(
    private val networkController: NetworkController,
    private val saveImage: ImageSaver
) : ImageDownloader, ImageSaver by saveImage {

    override suspend fun downloadPicture(url: String): SaveResult<String> = withContext(Dispatchers.IO) {
        return@withContext when {
            // Accepts web URLs passing isValidUrl and file URLs; anything else goes to INVALID_URI
            // without any network call.
            url.isValidUrl() || URLUtil.isFileUrl(url) -> {
                try {
                    // Decoding happens inside the request lambda on the response stream;
                    // decodeStream yields null for bytes it cannot decode, which is then handled
                    // as a decode failure.
                    when (val response = networkController.request(url) { inputStream -> BitmapFactory.decodeStream(inputStream) }) {
                        is NetworkResponse.Success if response.isResponseCodeSuccessful -> {
                            val pictureBitmap: Bitmap? = response.value
                            // A 0x0 bitmap fails both size checks and becomes FAILED_TO_DECODE,
                            // while a bitmap of width 10 passes even if its height is 0.
                            when {
                                // Ensure the image successfully decoded
                                pictureBitmap != null && (pictureBitmap.width > 0 || pictureBitmap.height > 0) -> {
                                    // guess the file name from the Content-Disposition header
                                    val contentDisposition = response.headers["Content-Disposition"]?.get(0)
                                    // With no MIME type given, the name comes from the
                                    // Content-Disposition header when present, otherwise from the
                                    // URL path.
                                    val fileName = URLUtil.guessFileName(url, contentDisposition, null)

                                    // store the image to disk
                                    val localPath = saveBitmap(fileName, pictureBitmap)

                                    // disk result
                                    if (localPath != null) {
                                        SaveResult.Success(localPath)
                                    } else {
                                        // saveBitmap returned null, meaning the saver could not
                                        // write the file.
                                        SaveResult.Failure(
                                            "Picture failed to store to disk",
                                            ImageDownloader.ErrorCode.FAILED_TO_STORE_TO_DISK.code,
                                            null
                                        )
                                    }
                                }
                                else -> {
                                    SaveResult.Failure(
                                        "Picture failed to decode",
                                        ImageDownloader.ErrorCode.FAILED_TO_DECODE.code,
                                        null
                                    )
                                }
                            }
                        }
                        else -> {
                            // Covers both non-Success responses and Success responses whose code
                            // is not successful; both are mapped to the same download error.
                            SaveResult.Failure(
                                "Picture failed to download",
                                ImageDownloader.ErrorCode.FAILED_TO_STORE_TO_DOWNLOAD.code,
                                null
                            )
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // Only IllegalArgumentException is caught here, so any other exception from
                    // the request propagates to the caller.
                    DraraTixLog.e("Error making request to image url: ${e.message}")
                    SaveResult.Failure(
                        "Picture failed to download",
                        ImageDownloader.ErrorCode.FAILED_TO_STORE_TO_DOWNLOAD.code,
                        null
                    )
                }
            }
            else -> {
                DraraTixLog.e("Picture URI is invalid")
                SaveResult.Failure("Picture URI is invalid", ImageDownloader.ErrorCode.INVALID_URI.code, null)
            }
        }
    }
}
