package app.bitmap.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BitmapCache(
    private val context: Context,
    private val networkController: NetworkController,
    private val memoryCache: MutableMap<String, SoftReference<Bitmap>> = ConcurrentHashMap(),
    private val retryCount: Int = 3
) : ImageSource {

    /**
     * Synchronized because several coroutines on the IO dispatcher may add and remove URLs at
     * once.
     */
    private val downloadsInProgress: MutableSet<String> = Collections.synchronizedSet(HashSet())  // Tracks ongoing downloads by URL


    // Store the bitmap in memory and disk
    suspend fun storeBitmap(bitmap: Bitmap, url: String) {
        withContext(Dispatchers.IO) {
            // Store the bitmap in memory (SoftReference to allow GC)
            memoryCache[url] = SoftReference(bitmap)

            // Store the bitmap to disk
            try {
                // The file name is the URL's hashCode, the same name getCacheFile builds, so
                // isCached and decodeFromDisk find this file; change both together.
                val file = File(context.cacheDir, url.hashCode().toString())
                val fos = BufferedOutputStream(FileOutputStream(file), 65535)
                // PNG is lossless, so the quality argument 0 is ignored and the image is stored at
                // full quality.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos)
                fos.flush()
                fos.close()
            } catch (e: IOException) {
                // Log the exception, but don't fail if disk caching fails
                DraraTixLog.e("Exception storing the image $url to disk", e)
            }
        }
    }

    // Download the bitmap from the URL and cache it
    suspend fun downloadAndCache(url: String): SaveResult<Bitmap> = withContext(Dispatchers.IO) {
        // Mark the download as in progress
        downloadsInProgress.add(url)

        // Download the bitmap
        val bitmap = downloadBitmap(url)

        // Store the bitmap if the download succeeds
        bitmap?.let {
            // The bitmap is stored before the URL leaves downloadsInProgress, so preloadImage sees
            // it either as in progress or as cached.
            storeBitmap(it, url)
        }

        // Remove the URL from the in-progress set
        downloadsInProgress.remove(url)

        return@withContext bitmap?.let {
            SaveResult.Success(it)  // Return the bitmap in a success Result
        } ?: SaveResult.Failure("Failed to download and cache image", 0, null)  // Return a failure Result if the download failed
    }

    // Preload the image, but only if it's not already being downloaded and not already cached
    override suspend fun preloadImage(url: String): Unit = withContext(Dispatchers.IO) {
        // Check if the image is already being downloaded
        if (downloadsInProgress.contains(url)) {
            DraraTixLog.d("Image $url download already in progress")
            return@withContext
        }

        // Check if the image is already cached in memory or on disk
        if (!isCached(url)) {
            downloadAndCache(url)
        } else {
            DraraTixLog.d("Image $url already cached")
        }
    }

    // Download the image, retrying up to retryCount times
    suspend fun downloadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        DraraTixLog.d("---fetchBitmap($url)")
        var bmp: Bitmap? = null
        var count = retryCount
        // A do-while always makes at least one request, even when retryCount is zero or negative;
        // with retryCount 3 it makes up to 3 requests, back to back with no delay.
        do {
            val response = networkController.request(url) { BitmapFactory.decodeStream(it) }

            if (response is NetworkResponse.Success && response.isResponseCodeSuccessful) {
                // The value is null when decodeStream cannot decode the body, and the loop then
                // tries again.
                bmp = response.value as Bitmap?
            } else {
                DraraTixLog.e("error fetching bitmap $url")
            }
            count--
        } while (count > 0 && bmp == null)
        return@withContext bmp
    }

    // Load the bitmap from memory or disk
    suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // Check memory cache first
        memoryCache[url]?.get()?.let {
            // If the reference was cleared by GC, this is skipped and the disk copy is used.
            return@withContext it
        }

        // If not in memory, load from disk
        return@withContext decodeFromDisk(url)
    }

    // Decode a bitmap from disk

    suspend fun decodeFromDisk(url: String): Bitmap? = withContext(Dispatchers.IO) {
        val cacheFile = getCacheFile(url).absolutePath
        return@withContext BitmapFactory.decodeFile(cacheFile)
    }

    // Check whether the image is cached
    override suspend fun isCached(url: String): Boolean = withContext(Dispatchers.IO) {
        // Check if the image is cached in memory or on disk

        return@withContext memoryCache.containsKey(url) || getCacheFile(url).exists()
    }

    // Get the cache file for a given URL
    suspend fun getCacheFile(url: String): File = withContext(Dispatchers.IO) {
        // Must match the naming used in storeBitmap, or cached files are never found.
        File(context.cacheDir, "${url.hashCode()}")
    }

    /**
     * Fetches an image from the passed in url.
     * If the image is in the memory/disk cache it is loaded from there, otherwise the image will be fetched from the server and stored to
     * the cache.
     *
     * @param urlString the url to fetch the image being requested
     * @return a [SaveResult] holding the requested image or an error response
     */
    override suspend fun getImage(urlString: String): SaveResult<Bitmap> = withContext(Dispatchers.IO) {
        DraraTixLog.d("fetching [$urlString]")
        // A memory key whose SoftReference was cleared still counts as cached; loadBitmap then
        // falls back to the disk file.
        if (!isCached(urlString) ) {
            return@withContext downloadAndCache(urlString)
        } else {
            // This can still be null if the disk file is missing or cannot be decoded.
            val bitmapLoaded =  loadBitmap(urlString)
            return@withContext bitmapLoaded?.let {
                SaveResult.Success(it)  // Return the bitmap in a success Result
            } ?: SaveResult.Failure("Failed to retrieve image from cache", 0, null)  // Return a failure Result if loading failed
        }
    }
}
