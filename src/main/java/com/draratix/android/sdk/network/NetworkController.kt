/*
 * Runs GET, POST and PUT requests on the IO dispatcher through URLConnection. It passes the
 * response stream to a caller's transform and returns the transform's result with the status and
 * headers. Any IOException, including one thrown by the transform, becomes a Failure instead of
 * propagating.
 */
package com.draratix.android.sdk.network

import com.draratix.android.sdk.utility.DraraTixLog
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes the SDK's HTTP requests (and reads `file:` URLs), off the main thread.
 */
class NetworkController(private val timeoutMillis: Int = 30_000) {

    suspend fun <T> request(url: String, transform: (InputStream) -> T): NetworkResponse<T> =
        send(url, "GET", null, transform)

    suspend fun postRequest(url: String, body: String): NetworkResponse<String> = send(url, "POST", body, ::readText)

    suspend fun putRequest(url: String, body: String): NetworkResponse<String> = send(url, "PUT", body, ::readText)

    private fun readText(input: InputStream): String = input.bufferedReader().use { it.readText() }

    private suspend fun <T> send(url: String, method: String, body: String?, transform: (InputStream) -> T): NetworkResponse<T> =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection()
                connection.connectTimeout = timeoutMillis
                connection.readTimeout = timeoutMillis
                val http = connection as? HttpURLConnection
                try {
                    http?.requestMethod = method
                    if (body != null) {
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // Kotlin's toByteArray encodes the body as UTF-8, which matches the
                        // declared charset.
                        connection.getOutputStream().use { it.write(body.toByteArray()) }
                    }
                    // A non-HTTP connection, such as a file: URL, has no status, so 200 is
                    // assumed.
                    val code = http?.responseCode ?: HttpURLConnection.HTTP_OK
                    // From 400 up the body is read from errorStream, which can be null, and an
                    // empty stream then replaces it so the transform still gets input.
                    val input = (if (code >= 400) http?.errorStream else connection.getInputStream())
                        ?: ByteArrayInputStream(ByteArray(0))
                    // The keys are case-insensitive, so "content-type" finds Content-Type. The
                    // null key that the status line uses is skipped.
                    val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)
                    connection.headerFields.forEach { (name, values) -> if (name != null) headers[name] = values }
                    // The stream is closed right after the transform, so the transform must read
                    // what it needs and must not keep the stream.
                    NetworkResponse.Success(code, input.use(transform), headers)
                } finally {
                    // disconnect runs even when writing the body or the transform throws.
                    http?.disconnect()
                }
            } catch (e: IOException) {
                DraraTixLog.e("$method $url failed", e)
                // Code 0 means that no response was received.
                NetworkResponse.Failure(0, e.toString())
            }
        }
}
