/*
 * Supplies the milliseconds since boot, deep sleep included, as a function value.
 */
package app.timing

import android.os.SystemClock

object ClockSource {
    val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() }
}
