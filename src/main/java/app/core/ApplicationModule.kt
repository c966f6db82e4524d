/*
 * Builds and connects the SDK's parts in one place, and they share one main-thread scope, one
 * script engine web view, one network controller and one ThreadAssert. Construction launches a
 * coroutine that stores the build version, hands the asset core script to the engine and only then
 * initializes the presentation. Each suspending step finishes before the next one starts. The
 * create methods are factories that take what each presenter needs and return a new presenter for
 * each call.
 */
package app.core

import android.content.Context
import android.provider.Settings
import app.ads.model.Offer
import app.ads.model.Params
import app.ads.model.RequiredInfo
import app.channel.ChannelMessage
import app.events.ClientErrorController
import app.events.EventController
import app.events.JsEvaluator
import app.jsfiles.CoreJsFiles
import app.jsfiles.JsEngineBridge
import app.platform.PlatformData
import app.power.PowerSaveModeListener
import app.presentation.AdPresenter
import app.presentation.NoAdPresenter
import app.presentation.PresentationApi
import app.presentation.PresentationController
import app.presentation.RequiredInfoPresenter
import app.timing.ClockSource
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollector
import com.draratix.android.sdk.network.NetworkController
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * The SDK's start: creates and joins its parts, loads the core script into the engine and initializes the
 * presentation. Create it on the main thread.
 */
class ApplicationModule(context: Context, distributorId: String, userId: String) {
    private val appContext: Context = context.applicationContext
    private val scope = MainScope()
    private val platformData = PlatformData()
    /**
     * Settings.Secure.getString can return null, and the elvis turns that into an empty id instead
     * of a null.
     */
    val deviceId: String = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    val timeSource: () -> Long = ClockSource.elapsedRealtime
    val jsSessionKey: String = distributorId
    val jsEngine = JsEngineBridge(appContext)
    val placementManager = PlacementManager()
    private val threadAssert = ThreadAssert()
    private val networkController = NetworkController()
    private val parameters = ParameterCollector(distributorId, userId, platformData)
    /**
     * The error and event controllers get the same engine, network controller and ThreadAssert
     * instances as the presentation controller, so all of them share one web view and one HTTP
     * client.
     */
    private val clientErrorController = ClientErrorController(
        parameterCollector = parameters,
        jsEngine = jsEngine,
        networkController = networkController,
        threadAssert = threadAssert,
        uiScope = scope
    )
    private val eventController =
        EventController(jsEngine, distributorId, userId, parameters, clientErrorController, networkController, threadAssert)
    /**
     * The presentation controller is given this module before the init block below has run, so
     * while it is being constructed the core script is not yet loaded and initialize has not been
     * called.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val presentationController: PresentationApi = PresentationController(
        this, userId, clientErrorController, appContext, jsEngine, placementManager, platformData,
        PowerSaveModeListener(), threadAssert, scope
    )

    init {
        sdkInitializer.init(appContext)
        val coreJsFiles = CoreJsFiles(appContext)
        // MainScope uses Dispatchers.Main, so this block is dispatched and runs after the
        // constructor has returned. Its three steps run in order on the main thread.
        scope.launch {
            coreJsFiles.storeSdkBuildVersion()
            jsEngine.evaluateJavascript(coreJsFiles.loadCoreJsFromAssets())
            presentationController.initialize()
        }
    }

    companion object {
        const val SDK_VERSION = "1.0.0"

        /** The measurement start, one a process: a second module neither replaces nor adds a volume observer. */
        val sdkInitializer = SdkInitializer()
    }

    @Suppress("UNUSED_PARAMETER")
    fun createAdPresenter(
        applicationModule: ApplicationModule,
        adRequestData: Offer,
        presentationControllerApi: PresentationApi,
        omCustomData: String?,
        timeout: Long,
        params: String,
        channel: ReceiveChannel<ChannelMessage>,
        jsSession: JsEvaluator
    ) = AdPresenter(adRequestData, presentationControllerApi, channel, jsSession, omCustomData)

    fun createNoAdPresenter(presentationApi: PresentationApi, params: Params) = NoAdPresenter(presentationApi, params)

    fun createRequiredInfoPresenter(
        presentationApi: PresentationApi,
        deviceId: String,
        platformData: PlatformData,
        timeSource: () -> Long,
        params: Params,
        requiredInfo: RequiredInfo
    ) = RequiredInfoPresenter(presentationApi, deviceId, platformData, timeSource, params, requiredInfo)
}
