/*
 * Robolectric tests of the analytics side: the client error controller, the event controller's
 * viewing, completion and script calls, and the ad-progress session. Requests reach HttpTestServer
 * once baseUrl points at it, and scripts are read back from the shadow of the engine's web view.
 * idle runs work queued on the main looper, while server.next waits for requests that arrive
 * asynchronously.
 */
package app.events

import android.os.Looper
import app.HttpTestServer
import app.bitmap.cache.ClientErrorType
import app.bitmap.cache.ClientErrorType.*
import app.jsfiles.JsEngineBridge
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.analytics.*
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.*
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val server = HttpTestServer()
    private val network = NetworkController()
    private val engine = JsEngineBridge(RuntimeEnvironment.getApplication())
    /**
     * Supplies only distributorid, so any other field in a request body has to come from the
     * controller under test.
     */
    private val params = object : ParameterCollectorIf {
        override fun getParameters() = JSONObject().put("distributorid", "dist")
    }
    private val sent = mutableListOf<ClientErrorType>()
    /**
     * Records each reported error type so tests can check what the event controller reports.
     */
    private val errors = object : ClientErrorControllerIf {
        override fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int) { sent += draraTixErrorType }
    }
    /**
     * The last script the engine's web view evaluated, or null if none was.
     */
    private val lastScript get() = shadowOf(engine.webView).lastEvaluatedJavascript

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads several fields as strings at once; getString throws on a missing key, which fails the
     * test.
     */
    private fun JSONObject.strings(vararg keys: String) = keys.map(::getString)

    @After
    fun close() = server.close()

    @Test
    fun clientErrors() {
        // baseUrl is global state, so each test sets it before building a controller.
        DraraTixProperties.baseUrl = server.url
        val controller = ClientErrorController(parameterCollector = params, jsEngine = engine, networkController = network,
            threadAssert = ThreadAssert(), uiScope = CoroutineScope(Dispatchers.IO))
        DraraTixLog.d("logged before")
        // Severity 3 passes the default level, so one POST follows, and its value field carries
        // the log message recorded just before.
        controller.sendClientError(HYPRErrorAdDisplay, "shown badly", 3)
        val hit = server.next()!!
        assertEquals("POST /client_error_captures", "${hit.method} ${hit.path}")
        val body = JSONObject(hit.body)
        // errorTypeKey is the enum ordinal written as a string.
        assertEquals(listOf("dist", "shown badly", "${HYPRErrorAdDisplay.ordinal}"), body.strings("distributorid", "errorMessage", "errorTypeKey"))
        assertTrue(body.getString("value").contains("logged before"))

        controller.sendClientError(HYPRErrorAdDisplay, "too low", 2)
        // Severity 2 is below the default level, so nothing arrives within 300 ms.
        assertNull(server.next(300))
        // An endpoint that is not a URL makes the controller report HYPRErrorInvalidEndpoint to
        // the server by itself.
        controller.setErrorConfiguration("not a url", 3)
        assertEquals("${HYPRErrorInvalidEndpoint.ordinal}", JSONObject(server.next()!!.body).getString("errorTypeKey"))
        // Level 1 now lets severity 2 through, and the request goes to the path of the new
        // endpoint.
        controller.setErrorConfiguration("${server.url}/errors", 1)
        controller.sendClientError(HYPRErrorAdDisplay, "now sent", 2)
        assertEquals("/errors", server.next()!!.path)
    }

    @Test
    fun offerEvents() = runBlocking {
        DraraTixProperties.baseUrl = server.url
        val events = EventController(engine, "dist", "user", params, errors, network, ThreadAssert())
        // The invalid duration endpoint is reported once, and the update still goes out as PUT
        // /viewings/v9 on the base URL.
        events.setDurationUpdateEndpoint("not a url")
        events.sendDurationUpdate("tok", "v9", "12")
        // Running the main looper lets the queued request go out before the test waits on the
        // server.
        idle()
        val put = server.next()!!
        assertEquals("PUT /viewings/v9", "${put.method} ${put.path}")
        assertEquals(listOf("12", "dist", "user", "tok"), JSONObject(put.body).strings("duration", "distributorid", "uid", "token"))
        assertEquals(listOf(HYPRErrorInvalidEndpoint), sent)

        val complete = suspend { events.sendCompletionRequest("u1", "rt", "tok", "v1") }
        // 202 still counts as Success but also reports post-offer questions as not supported; 500
        // gives a Failure carrying that code; a refused port gives code 0.
        server.serve("/offer_completion/complete")
        assertSame(CompletionResult.Success, complete())
        assertEquals(listOf("dist", "u1", "rt", "tok", "v1"),
            JSONObject(server.next()!!.body).strings("distributorid", "uid", "reward_token", "token", "viewing_id"))
        server.serve("/offer_completion/complete", 202)
        assertSame(CompletionResult.Success, complete())
        assertEquals(HYPRErrorTypePostOfferQuestionsNotSupported, sent.last())
        server.serve("/offer_completion/complete", 500)
        assertEquals(500, (complete() as CompletionResult.Failure).errorCode)
        events.setCompletionEndpoint("http://127.0.0.1:1/complete")
        assertEquals(0, (complete() as CompletionResult.Failure).errorCode)

        // Single quotes in both arguments are escaped with backslashes, so the quoted string
        // arguments of the script stay intact.
        events.sendWebTrafficVisit("http://a.b/?q='x'", "v'1")
        idle()
        assertEquals("HYPREventController.sendWebTrafficVisitEvent('http://a.b/?q=\\'x\\'', 'v\\'1')", lastScript)
        events.sendPixelTrackingEvents("<img src='p'>")
        idle()
        assertEquals("HYPREventController.sendPixelTrackingEvents('<img src=\\'p\\'>')", lastScript)
    }

    @Test
    fun adProgress() = runBlocking {
        // Distributor dist, user user and offer type web reappear as fields of the tracking start
        // script.
        val session = WebViewUtils.createJsSession(engine, "dist", "user", "web")
        val js = "HYPRPresentationController"
        session.updateAdProgressState(AdProgressState.PAGE_LOADED)
        assertNull(lastScript) // before the start: nothing
        // The start sends the JSON with viewingID, and every later update passes v1 as its second
        // argument.
        session.startAdProgressTracking("v1")
        assertEquals("$js.startAdProgressTracking({\"viewingID\":\"v1\",\"distributorID\":\"dist\",\"userID\":\"user\",\"offerType\":\"web\"})", lastScript)
        session.updateAdProgressState(AdProgressState.PAGE_LOADED)
        assertEquals("$js.updateAdProgressState('${AdProgressState.PAGE_LOADED.value}', \"v1\")", lastScript)
        session.updateAdClosedAction(AdClosedAction.CLOSE_BUTTON)
        val closed = "$js.updateAdClosedAction('${AdClosedAction.CLOSE_BUTTON.value}', \"v1\")"
        assertEquals(closed, lastScript)
        // Once a close action has been sent, neither a progress update nor a second close
        // evaluates a script.
        session.updateAdProgressState(AdProgressState.PAGE_LOADED)
        session.updateAdClosedAction(AdClosedAction.BACK_PRESSED)
        assertEquals(closed, lastScript) // after the close: nothing
    }
}
