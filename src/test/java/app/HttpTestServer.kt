/*
 * Runs a JDK HttpServer on a free loopback port for tests. Every request is queued as a Hit, then
 * answered with the code, body and headers registered for its exact path, without the query
 * string.
 */
package app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.*

/** Answers on 127.0.0.1 as [serve] says (else 404); [next] gives the requests. */
class HttpTestServer : AutoCloseable {
    class Hit(val method: String, val path: String, val body: String)

    private val answers = ConcurrentHashMap<String, Triple<Int, ByteArray, Map<String, String>>>()
    private val hits = LinkedBlockingQueue<Hit>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits.add(Hit(ex.requestMethod, ex.requestURI.path, ex.requestBody.readBytes().decodeToString()))
            val (code, body, headers) = answers[ex.requestURI.path] ?: Triple(404, ByteArray(0), emptyMap())
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // A length of -1 tells HttpServer the response has no body, so an empty answer sends
            // none.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun serve(path: String, code: Int = 200, body: ByteArray = ByteArray(0), headers: Map<String, String> = emptyMap()) {
        answers[path] = Triple(code, body, headers)
    }

    // Blocks up to millis for the next request and returns null on timeout, which tests use to
    // show that nothing was sent.
    fun next(millis: Long = 5000): Hit? = hits.poll(millis, TimeUnit.MILLISECONDS)

    fun count() = hits.size

    override fun close() = server.stop(0)
}
