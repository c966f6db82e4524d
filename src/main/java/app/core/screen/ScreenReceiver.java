/*
 * Turns screen broadcasts into the screen-off flag of the monitor it was built with. Screen-off
 * sets the flag and user-present clears it. Screen-on clears it only when the keyguard is not in
 * restricted input mode, so a screen lit behind the lock screen still counts as off until the user
 * unlocks.
 */
package app.core.screen;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    public final ScreenStateMonitor controller;

    public ScreenReceiver(ScreenStateMonitor monitor) {
        this.controller = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            ScreenStateMonitor.updateScreenOff(controller, true);

        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            // If the keyguard service is unavailable, screen-on is ignored and the later
            // user-present broadcast clears the flag.
            if (keyguardManager != null && !keyguardManager.inKeyguardRestrictedInputMode()) {
                ScreenStateMonitor.updateScreenOff(controller, false);
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {

            ScreenStateMonitor.updateScreenOff(controller, false);
        }
    }
}
