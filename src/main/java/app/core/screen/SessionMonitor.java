/*
 * A lazily created singleton that links the screen-state monitor, the viewability tracker and the
 * volume observer. start makes itself the screen listener and registers the receiver, then starts
 * tracking if the screen is on. It then seeds and dispatches the current volume and registers the
 * observer. stop undoes each of these steps and resets the screen monitor's flags. Both methods
 * need SdkInitializer.init to have already created volumeObserver and attached the context.
 */
package app.core.screen;

import app.core.tracking.ViewabilityResetTask;
import app.core.tracking.ViewabilityTracker;
import app.core.volume.VolumeCalculatorFactory;
import app.core.volume.VolumeController;
import app.core.volume.VolumeObserver;
import app.core.volume.VolumeObserverFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

/**
 * Coordinates screen state and volume events and distributes them to the tracked sessions.
 */

public class SessionMonitor implements VolumeController, ScreenStateMonitor.ScreenListener {

    public static SessionMonitor instance;

    public AdSessionRegistry registry;

    public float volume = 0;

    public final VolumeObserverFactory observerFactory;

    public final VolumeCalculatorFactory calculatorFactory;

    public VolumeObserver volumeObserver;

    /**
     * The first call builds the factories that SdkInitializer.init uses; every later call returns
     * the same instance.
     */
    public static SessionMonitor getInstance() {
        if (instance == null) {
            VolumeCalculatorFactory calculatorFactory = new VolumeCalculatorFactory();
            VolumeObserverFactory observerFactory = new VolumeObserverFactory();
            instance = new SessionMonitor(observerFactory, calculatorFactory);
        }
        return instance;
    }

    public SessionMonitor(VolumeObserverFactory observerFactory, VolumeCalculatorFactory calculatorFactory) {
        this.observerFactory = observerFactory;
        this.calculatorFactory = calculatorFactory;
    }

    /**
     * Reached only when updateScreenOff sees an actual change, so duplicate broadcasts never
     * restart or re-stop the tracker.
     */
    public void onScreenStateChanged(boolean isScreenOn) {
        if (isScreenOn) {
            ViewabilityTracker.instance.start();
        } else {
            ViewabilityTracker.instance.stop();
        }
    }

    public void start() {

        ScreenStateMonitor screenMonitor = ScreenStateMonitor.instance;
        screenMonitor.listener = this;
        screenMonitor.register();

        // register does not call this listener, so the initial tracking state has to be set here
        // from the current flag.
        if (!ScreenStateMonitor.instance.screenOff) {
            ViewabilityTracker.instance.start();
        }

        VolumeObserver observer = volumeObserver;
        // Seeds observer.volume with the current level so later onChange calls dispatch only when
        // the value differs.
        int currentVolume = observer.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = observer.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        observer.volume = observer.calculator.calculate(currentVolume, maxVolume);
        observer.dispatchVolume();
        // With notifyForDescendants true, any change under Settings.System calls onChange, not
        // only volume changes; onChange filters them by comparing values.
        observer.context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public void stop() {
        ViewabilityTracker tracker = ViewabilityTracker.instance;
        tracker.stop();
        // Tracked entries are dropped at once, while the reset task runs later on the tracker's
        // handler thread.
        tracker.entries.clear();
        ViewabilityTracker.handler.post(new ViewabilityResetTask(tracker));

        ScreenStateMonitor screenMonitor = ScreenStateMonitor.instance;
        Context appContext = screenMonitor.appContext;
        if (appContext != null) {
            BroadcastReceiver receiver = screenMonitor.receiver;
            if (receiver != null) {
                appContext.unregisterReceiver(receiver);
                screenMonitor.receiver = null;
            }
        }
        // Resetting screenOff to false makes the next start treat the screen as on until a
        // screen-off broadcast arrives.
        screenMonitor.registered = false;
        screenMonitor.screenOff = false;
        screenMonitor.listener = null;

        VolumeObserver observer = volumeObserver;
        observer.context.getContentResolver().unregisterContentObserver(observer);
    }
}
