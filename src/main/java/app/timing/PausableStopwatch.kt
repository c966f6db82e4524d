/*
 * Measures time across pause and resume cycles by adding up finished running intervals plus any
 * open one, read from an injectable clock function.
 */
package app.timing

class PausableStopwatch(private val elapsedRealTime: () -> Long = ClockSource.elapsedRealtime) : Stopwatch {
    private var startTime: Long = 0
    private var accumulatedTime: Long = 0
    private var running = false

    override fun start() {
        if (!running) {
            startTime = elapsedRealTime()
            running = true
        }
    }

    override fun pause() {
        if (running) {
            // Folds the finished interval into the total, so a later start() begins a new
            // interval: starting at 100 and pausing at 250 adds 150.
            accumulatedTime += elapsedRealTime() - startTime
            running = false
        }
    }

    override fun elapsedTime(): Long {
        return if (running) {
            accumulatedTime + (elapsedRealTime() - startTime)
        } else {
            accumulatedTime
        }
    }
}
