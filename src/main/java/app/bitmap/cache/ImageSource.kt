/*
 * Declares suspend operations for preloading, checking and fetching cached images by URL.
 */
package app.bitmap.cache

import android.graphics.Bitmap

interface ImageSource {
    suspend fun preloadImage(url: String)

    suspend fun isCached(url: String): Boolean

    suspend fun getImage(urlString: String): SaveResult<Bitmap>
}
