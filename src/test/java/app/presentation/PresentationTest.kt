/*
 * Robolectric tests that build an ApplicationModule against a local HttpTestServer and then play
 * the core script's part by calling the JsBridge interface directly. Calls from native code into
 * the script are checked through the scripts list, which run() fills from the WebView shadow's
 * last evaluated JavaScript while it steps the main looper. Activities the bridge launches are
 * read back from the application shadow, and open() builds them so the tests can click through
 * their views. start() must come before bridge or run() is used, because both read the lateinit
 * module.
 */
package app.presentation

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import app.HttpTestServer
import app.bitmap.cache.ClientErrorType
import app.core.ApplicationModule
import app.core.screen.AdSessionRegistry
import app.om.session.RecordingWebView
import app.webview.client.HyprWebViewClient
import app.webview.client.SessionHolder
import com.draratix.android.sdk.activity.DraraTixNoOffersActivity
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementImpl
import com.draratix.android.sdk.placement.PlacementType
import com.draratix.android.sdk.placement.RewardedPlacementListener
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PresentationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = HttpTestServer()
    /**
     * Holds each distinct script the engine evaluated, in order; run() appends only when the last
     * evaluated script differs from the previous entry, so one script evaluated twice in a row is
     * recorded once.
     */
    private val scripts = mutableListOf<String>()
    private lateinit var module: ApplicationModule
    /**
     * A getter, so it resolves against whatever module the latest start() made; the cast fails if
     * no interface is registered under that name.
     */
    private val bridge get() = shadowOf(module.jsEngine.webView).getJavascriptInterface("HYPRPresentationListener") as JsBridge
    /**
     * Prefix of every call native code makes into the core script, used to build the expected
     * script strings.
     */
    private val js = "HYPRPresentationController."
    /**
     * Its viewingId "v1" is checked later in the stored session and in the progress-tracking call.
     */
    private val offer = """{"type":"web","url":"http://127.0.0.1/offer","viewingId":"v1"}"""

    /**
     * Closing the server after each test gives every test its own server and queue of requests.
     */
    @After
    fun stop() = server.close()

    /** Runs the main looper task by task, keeping each script the engine evaluates, until idle and [done]. */
    private fun run(done: () -> Boolean = { true }) {
        val looper = shadowOf(getMainLooper())
        // Runs at most 500 steps; each step runs one queued task, or when the looper is idle and
        // done() is false it sleeps 10 ms so background work can post results, then fails.
        repeat(500) {
            // Sampled before every task so a script evaluated by one task is caught before the
            // next overwrites it; of scripts evaluated back to back inside one task, only the last
            // is seen.
            shadowOf(module.jsEngine.webView).lastEvaluatedJavascript?.let { if (it != scripts.lastOrNull()) scripts += it }
            // With the default done, the first idle check returns.
            if (looper.isIdle) { if (done()) return; Thread.sleep(10) } else looper.runOneTask()
        }
        fail("timed out")
    }

    private fun start() {
        // Set before the module is built, so the module sees the test server's URL from its
        // construction.
        DraraTixProperties.baseUrl = server.url
        module = ApplicationModule(app, "dist", "user")
        // The core script is evaluated first; start-up counts as done once the script that creates
        // the controller has also been evaluated.
        run { scripts.any { it.startsWith("const HYPRPresentationController") } }
    }

    /**
     * Consumes the next started activity, so each call sees a new launch, and null means nothing
     * started since the last check.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * Also consumes the next started intent, so it must not follow started() for the same launch.
     */
    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c, shadowOf(app).nextStartedActivity).setup().get()

    /**
     * Depth-first with the parent before its children, so views<T>() returns matches in layout
     * order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private inline fun <reified T> Activity.views() = window.decorView.all().filterIsInstance<T>()

    @Test
    fun startLoadsCoreScriptAndInitializes() {
        start()
        val asset = app.assets.open("sdk_core.min.js").reader().readText()
        // Exactly two scripts are evaluated: the bundled asset, then the controller built with the
        // user id passed to the module.
        assertEquals(listOf(asset, """const HYPRPresentationController = new PresentationController({"userId":"user"});"""), scripts)
        for (name in listOf("HYPRPresentationListener", "HYPRErrorController", "HYPRRequestParamListener")) {
            assertNotNull(name, shadowOf(module.jsEngine.webView).getJavascriptInterface(name))
        }
    }

    @Test
    fun storedCoreScriptWinsUnlessTheBuildChanged() {
        // Places a saved core script where the module looks for one, together with a saved build
        // version.
        val stored = File(app.filesDir, "draraTix_js/draraTix_sdk_core.js").apply { parentFile!!.mkdirs(); writeText("stored()") }
        app.getSharedPreferences("draratix_prefs_internal", 0).edit().putInt("sdk_build_version", 234).commit()
        start()
        // With the saved version 234, the stored file is evaluated in place of the bundled asset.
        assertEquals("stored()", scripts[0])
        app.getSharedPreferences("draratix_prefs_internal", 0).edit().putInt("sdk_build_version", 233).commit()
        scripts.clear()
        // With 233 saved, the stored file is deleted and the bundled script is evaluated instead.
        start()
        assertFalse(stored.exists())
        assertTrue(scripts[0].startsWith("/*\n * STAND-IN"))
    }

    @Test
    fun showAdAndCallbacksReachThePlacementListener() {
        start()
        val got = mutableListOf<String>()
        val placement = module.placementManager.findPlacement("Rewarded") as PlacementImpl
        placement.listener = object : RewardedPlacementListener {
            override fun onAdStarted(placement: Placement) { got += "started" }
            override fun onAdClosed(placement: Placement, finished: Boolean) { got += "closed $finished" }
            override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) { got += "$draraTixError" }
            override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) { got += "$rewardName $rewardValue" }
        }
        // showAd only forwards the placement name to the script.
        module.presentationController.showAd(placement)
        run()
        assertEquals("${js}showAd(\"Rewarded\");", scripts.last())
        val errors = shadowOf(module.jsEngine.webView).getJavascriptInterface("HYPRErrorController") as ClientErrorControllerIf.JsInterface
        // Points error reports at the test server so the display error below can be read back
        // through server.next().
        errors.setErrorConfiguration("${server.url}/errors", 1)
        // Finished and canceled both map to onAdClosed, with true and false; the unknown placement
        // "nobody" reaches no listener.
        bridge.adStarted("Rewarded")
        bridge.adRewarded("Rewarded", "coins", "5")
        bridge.adFinished("Rewarded")
        bridge.adCanceled("Rewarded")
        bridge.adDisplayError("Rewarded", "boom")
        bridge.adStarted("nobody")
        run()
        assertEquals(listOf("started", "coins 5", "closed true", "closed false", "DISPLAY_ERROR"), got)
        // The display error is also posted, with a prefixed message and the distributor id given
        // to the module.
        val report = JSONObject(server.next()!!.body)
        assertEquals("adDisplayError with error: boom", report.getString("errorMessage"))
        assertEquals("dist", report.getString("distributorid"))
        // An unknown name yields an INVALID placement rather than null.
        assertEquals(PlacementType.INVALID, module.placementManager.findPlacement("nobody").type)
    }

    @Test
    fun offersStartTheViewerAndTheChannelReachesIt() {
        start()
        // Each of the four show methods must open the offer viewer and store the parsed offer in
        // SessionHolder.
        val shows = listOf<(String) -> Unit>(
            { bridge.showWebOffer(it, "{}", 5, "{}") }, { bridge.showVastOffer(it, 5, "{}", "") },
            { bridge.showMraidOffer(it, "{}", "Rewarded", 5, "{}") }, { bridge.showWebtrafficOffer(it, "{}", 5, "{}") })
        for (show in shows) {
            // Clears the session left by the previous show, so the viewingId check sees the new
            // one.
            SessionHolder.Cleaner.clean()
            show(offer)
            run()
            assertEquals(DraraTixOfferViewerActivity::class.java.name, started())
            assertEquals("v1", SessionHolder.adSession!!.offer.viewingId)
        }
        // Offer JSON without url and viewingId fails validation: the script is told the ad was
        // dismissed, nothing starts, and the error is reported with the enum ordinal as its type
        // key.
        bridge.showWebOffer("{\"type\":\"web\"}", "{}", 5, "{}")
        run()
        assertEquals("${js}adDismissed(false);", scripts.last())
        assertNull(started())
        assertEquals("${ClientErrorType.HYPRErrorTypeJsonValidation.ordinal}", JSONObject(server.next()!!.body).getString("errorTypeKey"))

        bridge.showWebOffer(offer, "{}", 5, "{}")
        run()
        // The viewer must be open before the trampoline callbacks, since their payload is loaded
        // into its single WebView.
        val webView = open(DraraTixOfferViewerActivity::class.java).views<WebView>().single()
        val callbacks = bridge as JsBridge.Callbacks
        // The bridge also implements the trampoline callbacks; the received payload ends up in the
        // viewer WebView's loadDataWithBaseURL with the given URL as base, and an error is only
        // logged.
        callbacks.onTrampolineReceived("PHA+ZG9uZTwvcD4=", "http://127.0.0.1/done", "{}", "[]")
        callbacks.onTrampolineError("lost")
        run()
        assertEquals("<p>done</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        assertEquals("http://127.0.0.1/done", shadowOf(webView).lastLoadDataWithBaseURL.baseUrl)
        assertTrue(DraraTixLog.getLoggedMessages().contains("Trampoline error: lost"))
    }

    @Test
    fun requiredInfoAndNoAdStartTheirScreens() {
        start()
        bridge.showRequiredInfo("""{"fields":[{"name":"email"}]}""", "{}")
        run()
        assertEquals(DraraTixRequiredInformationActivity::class.java.name, started())
        assertNotNull(SessionHolder.requiredInfoSession)
        // A field lacking "name" is rejected: the script gets requiredInfoPresentationCancelled
        // and no activity starts.
        bridge.showRequiredInfo("""{"fields":[{"label":"no name"}]}""", "{}")
        run()
        assertEquals("${js}requiredInfoPresentationCancelled();", scripts.last())
        assertNull(started())
        bridge.showNoAd("{}")
        run()
        assertEquals(DraraTixNoOffersActivity::class.java.name, started())
        assertNotNull(SessionHolder.noAdSession)
    }

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun screensOpenAndCloseThroughThePresentation() {
        // Shared singletons are reset so that sessions and recorded calls from earlier tests do
        // not carry over.
        AdSessionRegistry.instance.run { sessions.clear(); activeSessions.clear() }
        RecordingWebView.calls.clear()
        ApplicationModule.sdkInitializer.initialized = false
        start()
        // The last argument "cd-1" comes back as customReferenceData in the first omidBridge call.
        bridge.showVastOffer(offer, 5, "{}", "cd-1")
        run()
        val viewer = open(DraraTixOfferViewerActivity::class.java)
        val webView = viewer.views<WebView>().single()
        // A screen-off broadcast must make the measurement session report the backgrounded state.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        run()
        val om = RecordingWebView.calls.filter { it.startsWith("omidBridge.") }
        assertTrue(om[0].contains("\"customReferenceData\":\"cd-1\""))
        assertEquals("omidBridge.setState(\"backgrounded\")", om.last())
        assertTrue(shadowOf(webView).webViewClient is HyprWebViewClient)
        assertEquals("http://127.0.0.1/offer", shadowOf(webView).lastLoadedUrl)
        assertTrue(scripts.last().startsWith("${js}startAdProgressTracking({\"viewingID\":\"v1\""))
        // The viewer's only button sends the close action and then the dismissal, finishes the
        // activity, clears the session, finishes the measurement session and empties the registry.
        viewer.views<Button>().single().performClick()
        run()
        assertEquals(listOf("${js}updateAdClosedAction('close_button', \"v1\")", "${js}adDismissed(false);"), scripts.takeLast(2))
        assertTrue(viewer.isFinishing && SessionHolder.adSession == null)
        assertEquals("omidBridge.finishSession()", RecordingWebView.calls.last { it.startsWith("omidBridge.") })
        assertTrue(AdSessionRegistry.instance.sessions.isEmpty())

        bridge.showNoAd("{}")
        run()
        open(DraraTixNoOffersActivity::class.java).views<Button>().single().performClick()
        // Cleared so that the assertion sees only what run() records from here on.
        scripts.clear()
        run()
        assertEquals(listOf("${js}adDismissed(false);"), scripts)

        bridge.showRequiredInfo("""{"fields":[{"name":"email"},{"name":"age"}]}""", "{}")
        run()
        val form = open(DraraTixRequiredInformationActivity::class.java)
        // Destructuring relies on the depth-first order from all(), which gives email and then
        // age.
        val (email, age) = form.views<EditText>()
        email.setText("a@b.c")
        // With age still empty, the form stays open and marks age as required.
        form.views<Button>().single().performClick()
        run()
        assertFalse(form.isFinishing)
        assertEquals("Required", age.error)
        age.setText("30")
        form.views<Button>().single().performClick()
        run()
        // Values are sent to the script as one JSON object, in field order.
        assertEquals("${js}requiredInfoPresentationCompletedWithParams({\"email\":\"a@b.c\",\"age\":\"30\"});", scripts.last())
        bridge.showRequiredInfo("""{"fields":[{"name":"email"}]}""", "{}")
        run()
        // Going back cancels the form, just as a rejected field list does.
        open(DraraTixRequiredInformationActivity::class.java).onBackPressed()
        run()
        assertEquals("${js}requiredInfoPresentationCancelled();", scripts.last())
    }
}
