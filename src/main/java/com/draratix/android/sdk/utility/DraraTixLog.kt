package com.draratix.android.sdk.utility

import android.util.Log

/**
 * The SDK's log. Keeps the recent messages, which client error reports carry.
 */
object DraraTixLog {
    private const val TAG = "DraraTix"
    private const val KEPT_MESSAGES = 50
    private val recent = ArrayDeque<String>()

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
        keep("D: $msg")
    }

    @JvmStatic
    fun e(msg: String) = e(msg, null)

    @JvmStatic
    fun e(msg: String, t: Throwable?) {
        Log.e(TAG, msg, t)
        keep("E: $msg" + (t?.let { " ($it)" } ?: ""))
    }

    @JvmStatic
    fun e(t: Throwable) = e(t.message ?: t.toString(), t)

    /** The recent messages, oldest first, one a line. */
    @JvmStatic
    fun getLoggedMessages(): String = synchronized(recent) { recent.joinToString("\n") }

    private fun keep(line: String) = synchronized(recent) {
        recent.addLast(line)
        if (recent.size > KEPT_MESSAGES) recent.removeFirst()
    }
}
