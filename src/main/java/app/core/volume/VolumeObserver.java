/*
 * Watches system settings changes and turns the music stream's current and maximum level into one
 * value through the calculator. It stores that value on the session monitor and passes it to every
 * active session's publisher. onChange fires for any settings change, so it dispatches only when
 * the computed value differs from the last one kept in volume.
 */
package app.core.volume;

import app.core.screen.AdSessionRegistry;
import app.core.screen.SessionMonitor;
import a.c.a.a.a.d.AdSessionImpl;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import java.util.Collections;
import java.util.Iterator;

public final class VolumeObserver extends ContentObserver {
    public final VolumeCalculator calculator;
    public final AudioManager audioManager;
    public final Context context;
    public float volume;
    public final VolumeController controller;

    public VolumeObserver(Handler handler, Context context, VolumeCalculator calculator, VolumeController controller) {
        super(handler);
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.calculator = calculator;
        this.controller = controller;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final float deviceVolume = calculator.calculate(currentVolume, maxVolume);

        // This is an exact float comparison against the last value kept, so a change that leaves
        // both stream levels the same sends nothing.
        if (deviceVolume != volume) {
            volume = deviceVolume;
            dispatchVolume();
        }
    }

    public final void dispatchVolume() {
        // The controller is always the session monitor
        SessionMonitor monitor = (SessionMonitor) controller;
        monitor.volume = volume;
        // The registry is looked up on the first dispatch and kept on the monitor for later calls.
        if (monitor.registry == null) {
            monitor.registry = AdSessionRegistry.instance;
        }
        for (Iterator<AdSessionImpl> iterator = Collections.unmodifiableCollection(monitor.registry.activeSessions).iterator(); iterator.hasNext();) {
            AdSessionImpl session = iterator.next();
            session.publisher.setDeviceVolume(volume);
        }
    }
}
