/*
 * Runs the one-time setup of the measurement components. The first init call builds the shared
 * session monitor's volume observer from that monitor's calculator and observer factories. It then
 * hands the application context to the screen-state monitor, the context initializer and the
 * display context. Later calls only pass the context to the null check and change nothing.
 */
package app.core;

import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils;
import app.core.context.ContextInitializer;
import app.core.screen.DisplayContext;
import app.core.screen.ScreenStateMonitor;
import app.core.screen.SessionMonitor;
import app.core.volume.VolumeCalculator;

import android.content.Context;
import android.os.Handler;

/**
 * Initializes the measurement components on the first call to {@link #init(Context)}.
 */
public class SdkInitializer {

    public boolean initialized = false;

    public void init(final Context applicationContext) {
        WebViewUtils.INSTANCE.checkNotNull(applicationContext, "Application Context cannot be null");
        if (! initialized) {
            initialized = true;
            SessionMonitor monitor = SessionMonitor.getInstance();
            VolumeCalculator calculator = monitor.calculatorFactory.create();
            // new Handler() binds to the calling thread's Looper, so init must run on a thread
            // that has one, and onChange callbacks arrive there. The observer is only created
            // here; SessionMonitor.start later registers it, so start depends on init having run.
            monitor.volumeObserver = monitor.observerFactory.create(new Handler(), applicationContext, calculator, monitor);
            ScreenStateMonitor.instance.attach(applicationContext); // Background/foreground listener
            ContextInitializer.initialize(applicationContext);
            DisplayContext.instance.init(applicationContext);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }
}
