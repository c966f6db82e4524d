/*
 * Checks that code runs on the main looper and logs unexpected calls, by logging only and never
 * throwing. Both methods are open for overriding.
 */
package com.draratix.android.sdk.assert_

import android.os.Looper
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils
import com.draratix.android.sdk.utility.DraraTixLog

open class ThreadAssert {
    open fun runningOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            DraraTixLog.e(WebViewUtils.buildWrongThreadMessage("Main"))
        }
    }

    open fun shouldNeverBeCalled(message: String?) {
        DraraTixLog.e("Should never be called: $message")
    }
}
