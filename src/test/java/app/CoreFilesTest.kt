/*
 * Robolectric tests of the pieces that touch disk and network: the bitmap cache and its disk copy,
 * picture downloads to shared storage, the JSON cache journal, the stored core script against the
 * bundled asset, and the pausable stopwatch. Each test drives the real classes with the
 * application context Robolectric provides. HttpTestServer answers the network calls, and its
 * request count shows which calls actually reached it. The server is closed after each test so its
 * port is released.
 */
package app

import android.Manifest
import android.os.Environment
import android.provider.MediaStore
import app.bitmap.cache.*
import app.bitmap.cache.ImageDownloader.ErrorCode.*
import app.jsfiles.CoreJsFiles
import app.timing.PausableStopwatch
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.network.NetworkController
import java.awt.image.BufferedImage
import java.io.*
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreFilesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = HttpTestServer()
    private val network = NetworkController()
    /**
     * A 4x3 PNG encoded with ImageIO; the width of 4 is what the first cache assertion reads back
     * after decoding.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Casts to Failure, so a call that was expected to fail but succeeded ends the test with a
     * ClassCastException.
     */
    private fun code(result: SaveResult<*>) = (result as SaveResult.Failure).code

    @After
    fun close() = server.close()

    @Test
    fun imageCache() = runBlocking {
        server.serve("/a.png", body = png)
        server.serve("/b.png", body = png)
        // Destructures the two absolute URLs on the server's port.
        val (a, b) = listOf("a", "b").map { "${server.url}/$it.png" }
        val cache = BitmapCache(context, network)
        assertEquals(4, (cache.getImage(a) as SaveResult.Success).value.width)
        assertTrue(cache.getImage(a) is SaveResult.Success)
        // A fresh BitmapCache shares nothing held by the first instance, so this success can only
        // come from the copy on disk.
        assertTrue(BitmapCache(context, network).getImage(a) is SaveResult.Success) // from disk
        // Three getImage calls for a, yet only one request: the later two were answered without
        // the network.
        assertEquals(1, server.count())
        assertTrue(cache.isCached(a))
        assertFalse(cache.isCached(b))
        // Preloading b twice still makes a single request, so the count goes from 1 to 2.
        cache.preloadImage(b)
        cache.preloadImage(b)
        assertTrue(cache.isCached(b))
        assertEquals(2, server.count())
        assertTrue(cache.getImage("${server.url}/none.png") is SaveResult.Failure)
        // The 2 earlier requests plus 3 attempts at the missing path give 5, each attempt getting
        // the server's 404.
        assertEquals(5, server.count()) // three tries
    }

    @Test
    fun savePicture() = runBlocking {
        // The Content-Disposition header names the file, and the stored path checked below must
        // end in that name, cat.png.
        server.serve("/pic.png", body = png, headers = mapOf("Content-Disposition" to "attachment; filename=\"cat.png\""))
        val client = WebViewUtils.createNetworkClient(network, context)
        // The client built by WebViewUtils returns a MediaStore content URI, not a file path.
        val stored = (client.downloadPicture("${server.url}/pic.png") as SaveResult.Success).value
        assertTrue(stored.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        // before API 29: the pictures folder
        val path = (PictureDownloader(network, PictureSaver(context)).downloadPicture("${server.url}/pic.png") as SaveResult.Success).value
        // A PictureDownloader built directly with a PictureSaver returns a plain file path under
        // the external Pictures folder.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Pictures/cat.png").path, path)
        assertTrue(File(path).length() > 0)
        server.serve("/text.png", body = "not an image".toByteArray())
        // Each failure maps to its own ErrorCode: a non-HTTP scheme gives INVALID_URI, a 404 or a
        // refused port 1 gives FAILED_TO_STORE_TO_DOWNLOAD, and a body that is not an image gives
        // FAILED_TO_DECODE.
        assertEquals(INVALID_URI.code, code(client.downloadPicture("ftp://127.0.0.1/pic.png")))
        assertEquals(FAILED_TO_STORE_TO_DOWNLOAD.code, code(client.downloadPicture("${server.url}/none.png")))
        assertEquals(FAILED_TO_STORE_TO_DOWNLOAD.code, code(client.downloadPicture("http://127.0.0.1:1/a.png")))
        assertEquals(FAILED_TO_DECODE.code, code(client.downloadPicture("${server.url}/text.png")))

        // The check turns true once WRITE_EXTERNAL_STORAGE is added to the requested permissions
        // in the shadow package info.
        assertFalse(StoragePermissions.hasWriteStoragePermission(context))
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).requestedPermissions =
            arrayOf(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertTrue(StoragePermissions.hasWriteStoragePermission(context))
    }

    @Test
    fun cacheJournal() = runBlocking {
        val sent = mutableListOf<ClientErrorType>()
        // The journal reports problems through this controller; the list records each error type
        // so the test can check which reads are reported.
        val journal = CacheJournal("cache_journal", object : ClientErrorControllerIf {
            override fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int) { sent += draraTixErrorType }
        })
        assertTrue(journal.writeJournal(context, """{"a":1}"""))
        assertEquals(1, journal.readJournal(context).getInt("a"))
        assertTrue(journal.deleteJournal(context))
        // After deletion, reading yields an empty JSONObject rather than an error.
        assertEquals(0, journal.readJournal(context).length())
        // Invalid JSON also reads back as empty, and it is the one case in this test that sends an
        // error.
        journal.writeJournal(context, "{corrupt")
        assertEquals(0, journal.readJournal(context).length())
        assertEquals(listOf(ClientErrorType.HYPRErrorTypeFailureToLoad), sent)
    }

    @Test
    fun storedScriptOverAsset() = runBlocking {
        val files = CoreJsFiles(context)
        // The bundled asset is kept here so the final fallback can be compared with it.
        val asset = files.loadCoreJsFromAssets()
        assertTrue(asset.contains("PresentationController"))
        assertTrue(files.writeCoreJsFile("var s = 1;"))
        // A written core script takes precedence over the asset when loading.
        assertEquals("var s = 1;", files.loadCoreJsFromAssets())
        // Storing the build version when the stored one differs drops the written script; when it
        // matches, a newly written script survives.
        files.storeSdkBuildVersion() // older build
        assertFalse(files.isCoreJsPresent())
        files.writeCoreJsFile("var t = 2;")
        files.storeSdkBuildVersion() // same build
        assertEquals("var t = 2;", files.loadCoreJsFromAssets())
        assertTrue(files.deleteCoreJsFile())
        assertNull(files.readCoreJsFile())
        // With the file deleted, loading falls back to the bundled asset.
        assertEquals(asset, files.loadCoreJsFromAssets())
    }

    @Test
    fun stopwatchCountsOnlyRunningTime() {
        var now = 100L
        // The stopwatch takes its clock as a lambda, so the test moves time by assigning to now.
        val watch = PausableStopwatch { now }
        watch.start()
        now = 150
        // A second start while running keeps the first start time: 150 - 100 = 50.
        watch.start()
        assertEquals(50, watch.elapsedTime())
        watch.pause()
        now = 1000
        // Pausing while already paused changes nothing, and the 850 ms up to 1000 are not counted.
        watch.pause()
        assertEquals(50, watch.elapsedTime())
        watch.start()
        now = 1020
        // Resuming at 1000 and reading at 1020 adds 20 to the 50 kept, giving 70.
        assertEquals(70, watch.elapsedTime())
    }
}
