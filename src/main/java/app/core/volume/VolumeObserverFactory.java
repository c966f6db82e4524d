/*
 * Builds a new VolumeObserver on each call from the given handler, context, calculator and
 * controller.
 */
package app.core.volume;

import android.content.Context;
import android.os.Handler;

public class VolumeObserverFactory {

    public VolumeObserver create(Handler handler, Context context, VolumeCalculator calculator, VolumeController controller) {
        return new VolumeObserver(handler, context, calculator, controller);
    }
}
