/*
 * Robolectric tests of the viewability measurement layer: SDK initialization, HTML and native ad
 * sessions, their video events, screen-state, volume and viewability reports, impression
 * configuration rules, session state checks and friendly obstructions shared between sessions.
 * RecordingWebView shadows WebView and keeps every evaluated script in one shared list, so tests
 * assert on the bridge calls in order. setUp resets the registry and monitor singletons and
 * initializes the SDK again, because that state outlives a single test. idle advances the main
 * looper, optionally by a time span, so posted and delayed work runs.
 */
package app.om.session

import a.c.a.a.a.d.AdEvents
import a.c.a.a.a.d.AdSession
import a.c.a.a.a.d.AdSessionConfiguration
import a.c.a.a.a.d.AdSessionContext
import a.c.a.a.a.d.AdSessionContextType
import a.c.a.a.a.d.AdSessionImpl
import a.c.a.a.a.d.CreativeType
import a.c.a.a.a.d.FriendlyObstructionPurpose
import a.c.a.a.a.d.ImpressionType
import a.c.a.a.a.d.Owner
import a.c.a.a.a.d.Partner
import a.c.a.a.a.d.m.MediaEvents
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import app.core.ApplicationModule
import app.core.SdkInitializer
import app.core.context.ContextInitializer
import app.core.screen.AdSessionRegistry
import app.core.screen.DisplayContext
import app.core.screen.ScreenStateMonitor
import app.core.screen.SessionMonitor
import app.core.tracking.ViewabilityTracker
import app.vast.model.VastAd
import app.vast.model.VastAdVerification
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script a web view evaluates. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Delegates to ShadowWebView after recording, so its usual handling is kept.
     */
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        calls += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every shadowed web view and outlives a test;
         * setUp and the tests clear it.
         */
        val calls = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MeasurementTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The partner name and version that every session in these tests is created with.
     */
    private val partner = Partner("DraraTix", "6.4")
    private val calls = RecordingWebView.calls
    private val registry = AdSessionRegistry.instance

    @Before
    fun setUp() {
        // Without these resets, sessions and monitors from earlier tests would leak into the
        // registry and receiver assertions.
        registry.sessions.clear()
        registry.activeSessions.clear()
        ScreenStateMonitor.instance = ScreenStateMonitor()
        SessionMonitor.instance = null
        // Initializing after the resets hands the application context to the fresh monitors.
        SdkInitializer().init(app)
        // Cleared after init, so only scripts caused by the test itself are recorded.
        calls.clear()
    }

    /**
     * Builds a native session from one verification with a script URL and parameters; the skip
     * offset of 5 shows up as skipOffset 5 in the loaded event.
     */
    private fun native(omJs: String = "omid();", skippable: Boolean = false) = NativeAdSession(
        partner, omJs,
        VastAd(listOf(VastAdVerification("vendor", "p=1", listOf(VastAdVerification.Resource("https://v.test/v.js")))), skippable, 5f),
        "ref", ThreadAssert()
    )

    /**
     * idleFor runs the tasks that fall due within ms, including delayed ones; 0 runs only what is
     * due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun measurementStart() {
        val initializer = SdkInitializer()
        // A null context is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { initializer.init(null) }
        initializer.init(app)
        val observer = SessionMonitor.getInstance().volumeObserver
        assertSame(app, ScreenStateMonitor.instance.appContext)
        assertSame(app, ContextInitializer.context)
        assertSame(app, DisplayContext.instance.context)
        // A second init keeps the same volume observer.
        initializer.init(app)
        assertSame(observer, SessionMonitor.getInstance().volumeObserver)
        // With two ApplicationModule constructions and two sessions, one of them ended, the volume
        // change must still produce exactly one setDeviceVolume call.
        ApplicationModule(app, "d", "u")
        val first = native().apply { startSession(View(app)) }
        ApplicationModule(app, "d", "u")
        first.endSession()
        native().startSession(View(app))
        // Volume 3 is reported as a fraction beginning 0.2 once the settings change notification
        // is handled.
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        app.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        idle()
        assertEquals(1, calls.count { it.startsWith("omidBridge.setDeviceVolume(0.2") })
    }

    @Test
    fun htmlSession() {
        val holder = HtmlAdSession(partner, """{"forVideo":true,"customData":"cd"}""")
        // The first script is startSession, whose JSON takes customData as customReferenceData and
        // sets javascript as both impression and media owner.
        holder.startSession(WebView(app))
        val session = holder.adSession as AdSessionImpl
        assertTrue(calls[0], calls[0].startsWith("omidBridge.startSession({") && calls[0].contains("\"customReferenceData\":\"cd\",\"impressionOwner\":\"javascript\",\"mediaEventsOwner\":\"javascript\""))
        assertEquals(listOf(session), registry.activeSessions)
        // Starting a session registers a receiver for screen-off broadcasts; ending the last
        // session unregisters it.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
        val close = View(app)
        holder.addFriendlyObstruction(close, FriendlyObstructionPurpose.CLOSE_AD, null)
        assertEquals(mapOf(close to FriendlyObstructionPurpose.CLOSE_AD), session.obstructions)
        // An impression does not finish the session.
        holder.sendImpression()
        assertFalse(session.isFinished)
        holder.endSession()
        // Ending clears the obstructions, sends finishSession and empties both registry lists.
        assertTrue(session.obstructions.isEmpty())
        assertEquals("omidBridge.finishSession()", calls.last())
        assertTrue(registry.sessions.isEmpty() && registry.activeSessions.isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())

        // 257 characters of custom data exceed the limit of 256, so no session is created and the
        // reason is logged.
        val tooLong = HtmlAdSession(partner, """{"forVideo":false,"customData":"${"x".repeat(257)}"}""")
        tooLong.startSession(WebView(app))
        assertNull(tooLong.adSession)
        assertTrue(DraraTixLog.getLoggedMessages().contains("CustomReferenceData is greater than 256 characters"))
        // A missing customData reads as null.
        assertNull(AdSessionConfig.fromJson("""{"forVideo":false}""").customData)
        assertFalse(AdSessionConfig.fromJson("""{"forVideo":false}""").forVideo)
    }

    @Test
    fun nativeVideoSession() {
        val holder = native(skippable = true)
        holder.startSession(View(app))
        val all = calls.joinToString("\n")
        // Each string must appear in the evaluated scripts: the omJs script, the verification
        // script URL with escaped slashes, the vendor-keyed parameters, the loaded event with its
        // skip data, and the impression.
        listOf("omid();", "s.src=\"https:\\/\\/v.test\\/v.js\"", "\"verificationParameters\":{\"vendor\":\"p=1\"}",
            "omidBridge.publishLoadedEvent({\"skippable\":true,\"skipOffset\":5,\"autoPlay\":true,\"position\":\"standalone\"})",
            "omidBridge.publishImpressionEvent()").forEach { assertTrue(it, all.contains(it)) }
        // Duration 10 and volume 0.5 end up in the JSON of the start event.
        val events = holder.createVideoEvents(10f, 0.5f) as VideoEventsAdapter
        calls.clear()
        val notifications = listOf(events::notifyStart, events::notifyFirstQuartile, events::notifyMidpoint,
            events::notifyThirdQuartile, events::notifyPause, events::notifyResume, events::notifyComplete,
            events::notifySkipped, events::notifyAdClick)
        // Each notification produces one publishMediaEvent in call order, and notifyAdClick maps
        // to adUserInteraction.
        notifications.forEach { it() }
        assertEquals(listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "pause", "resume", "complete", "skipped", "adUserInteraction"),
            calls.map { Regex("publishMediaEvent\\(\"(\\w+)\"").find(it)!!.groupValues[1] })
        assertTrue(calls[0].contains("{\"duration\":10,\"mediaPlayerVolume\":0.5,"))
        calls.clear()
        holder.sendImpression()
        // Another sendImpression emits exactly one impression event.
        assertEquals(listOf("omidBridge.publishImpressionEvent()"), calls)
        holder.endSession()
        calls.clear()
        // After endSession no notification emits a script, and the skipped one is found in the log
        // with the finished message.
        notifications.forEach { it() }
        assertTrue(calls.isEmpty())
        assertTrue(DraraTixLog.getLoggedMessages().contains("Error notifying video skipped with error msg - AdSession is finished"))

        // An empty omJs yields no session, and video events fall back to NoOpVideoEvents.
        val empty = native(omJs = "")
        empty.startSession(View(app))
        assertNull(empty.adSession)
        assertTrue(empty.createVideoEvents(1f, 1f) is NoOpVideoEvents)
    }

    @Test
    fun screenVolumeAndViewability() {
        // Laid out as 100 by 50 at the origin but not attached, so the hierarchy report gives
        // notAttached.
        val view = View(app).apply { layout(0, 0, 100, 50) }
        val holder = native()
        holder.startSession(view)
        idle()
        assertTrue(calls.last(), calls.last().startsWith("omidBridge.setNativeViewHierarchy({\"x\":0,\"y\":0,\"width\":100,\"height\":50,") &&
            calls.last().endsWith("\"notVisibleReason\":\"notAttached\"})"))
        // Screen off maps to backgrounded, and screen on or user present maps to foregrounded; off
        // comes twice so each foreground action follows a background state.
        for ((action, state) in listOf(Intent.ACTION_SCREEN_OFF to "backgrounded", Intent.ACTION_SCREEN_ON to "foregrounded",
            Intent.ACTION_SCREEN_OFF to "backgrounded", Intent.ACTION_USER_PRESENT to "foregrounded")) {
            app.sendBroadcast(Intent(action))
            idle()
            assertTrue(calls.contains("omidBridge.setState(\"$state\")"))
            calls.clear()
        }
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        app.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        idle()
        assertEquals(listOf("omidBridge.setDeviceVolume(0.2)"), calls)
        calls.clear()
        // Attaching the view to an activity and then hiding it changes the reason to viewInvisible
        // within 250 ms.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        view.visibility = View.INVISIBLE
        idle(250)
        assertTrue(calls.single().endsWith("\"notVisibleReason\":\"viewInvisible\"})"))
        calls.clear()
        // Another 250 ms with nothing changed sends no hierarchy, so an unchanged state is not
        // repeated.
        idle(250)
        assertTrue(calls.isEmpty())
        holder.endSession()
        // Ending the only session removes the tracker's pending callback from its handler.
        assertFalse(ViewabilityTracker.handler.hasCallbacks(ViewabilityTracker.instance))
    }

    @Test
    fun impressionConfigurationChecks() {
        // A javascript owner needs neither type; a native owner needs both defined, here video and
        // begin-to-render.
        WebViewUtils.checkImpressionConfiguration(Owner.JAVASCRIPT, null, null)
        WebViewUtils.checkImpressionConfiguration(Owner.NATIVE, CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER)
        // Owner NONE, or a native owner with either type left to javascript, is rejected.
        listOf(Triple(Owner.NONE, null, null),
            Triple(Owner.NATIVE, CreativeType.DEFINED_BY_JAVASCRIPT, ImpressionType.BEGIN_TO_RENDER),
            Triple(Owner.NATIVE, CreativeType.VIDEO, ImpressionType.DEFINED_BY_JAVASCRIPT)).forEach { (owner, creative, impression) ->
            assertThrows(IllegalArgumentException::class.java) { WebViewUtils.checkImpressionConfiguration(owner, creative, impression) }
        }
    }

    @Test
    fun sessionStateChecks() {
        val holder = HtmlAdSession(partner, "{}")
        // Built directly with native owners, so event objects can be created before the holder
        // starts the session.
        val session = AdSession.createAdSession(
            AdSessionConfiguration(null, null, Owner.NATIVE, Owner.NATIVE, false),
            AdSessionContext(partner, null, "omid();", emptyList(), null, null, AdSessionContextType.NATIVE)
        ) as AdSessionImpl
        holder.adSession = session
        val media = MediaEvents.createMediaEvents(session)
        val impression = AdEvents.createAdEvents(session)
        // An impression before the start fails with the not-started message.
        assertEquals("AdSession is not started", assertThrows(IllegalStateException::class.java) { impression.impressionOccurred() }.message)
        WebViewUtils.startAdSession(holder)
        // Media events can no longer be created once the session has started, and a start with
        // duration 0 is rejected.
        assertThrows(IllegalStateException::class.java) { MediaEvents.createMediaEvents(session) }
        assertThrows(IllegalArgumentException::class.java) { media.start(0f, 0.5f) }
        WebViewUtils.finishAdSession(holder)
        assertEquals("AdSession is finished", assertThrows(IllegalStateException::class.java) { impression.impressionOccurred() }.message)
        // After finishing, impressions fail with the finished message and no new ad events can be
        // created.
        assertThrows(IllegalStateException::class.java) { AdEvents.createAdEvents(session) }
        // An HTML session with a javascript impression owner and no media owner allows neither
        // native ad events nor media events.
        val html = AdSession.createAdSession(AdSessionConfiguration(null, null, Owner.JAVASCRIPT, Owner.NONE, false),
            AdSessionContext(partner, WebView(app), null, null, null, null, AdSessionContextType.HTML))
        assertThrows(IllegalStateException::class.java) { AdEvents.createAdEvents(html) }
        assertThrows(IllegalStateException::class.java) { MediaEvents.createMediaEvents(html) }
    }

    @Test
    fun obstructionsOfTwoSessionsSharingAView() {
        val view = View(app)
        val close = View(app)
        val first = native().apply { startSession(view) }
        val firstSession = first.adSession as AdSessionImpl
        // A second add for the same view replaces its purpose instead of adding another entry.
        first.addFriendlyObstruction(close, FriendlyObstructionPurpose.CLOSE_AD, null)
        first.addFriendlyObstruction(close, FriendlyObstructionPurpose.OTHER, null)
        assertEquals(mapOf(close to FriendlyObstructionPurpose.OTHER), firstSession.obstructions)
        // Starting a second session on the same view takes it from the first, whose adView becomes
        // null.
        val second = native().apply { startSession(view) }
        val secondSession = second.adSession as AdSessionImpl
        assertNull(firstSession.adView)
        assertSame(view, secondSession.adView)
        second.addFriendlyObstruction(close, FriendlyObstructionPurpose.VIDEO_CONTROLS, null)
        // Obstructions belong to each session: ending the first clears only its own, and the
        // screen receiver stays registered while the second is active.
        first.endSession()
        assertTrue(firstSession.obstructions.isEmpty())
        assertEquals(mapOf(close to FriendlyObstructionPurpose.VIDEO_CONTROLS), secondSession.obstructions)
        assertEquals(listOf(secondSession), registry.activeSessions)
        assertTrue(ScreenStateMonitor.instance.registered)
        second.endSession()
        assertTrue(secondSession.obstructions.isEmpty())
        // Adding to an ended session has no effect, and with no active session left the receiver
        // is unregistered.
        first.addFriendlyObstruction(close, FriendlyObstructionPurpose.OTHER, null)
        assertTrue(firstSession.obstructions.isEmpty())
        assertFalse(ScreenStateMonitor.instance.registered)
    }
}
