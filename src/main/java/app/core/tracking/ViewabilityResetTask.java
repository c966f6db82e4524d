package app.core.tracking;

/** Makes the tracker forget what it published. */
public class ViewabilityResetTask implements Runnable {

    private final ViewabilityTracker tracker;

    public ViewabilityResetTask(ViewabilityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.entries.clear();
    }
}
