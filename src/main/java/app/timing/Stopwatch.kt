package app.timing

interface Stopwatch {
    fun start()

    fun pause()

    /** Milliseconds counted while running. */
    fun elapsedTime(): Long
}
