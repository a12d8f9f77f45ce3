package com.fenriren.grsync.widget

import android.os.SystemClock
import android.view.View

/**
 * Hands a click on to listener unless one was handed on within the last INTERVAL_MS.
 */
class ClickDebounceListener(private val listener: View.OnClickListener) : View.OnClickListener {

    // Starts one interval back, so the first click passes even right after boot.
    private var lastClickTime = -INTERVAL_MS

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // A click exactly INTERVAL_MS after the last one passes. A dropped click does not restart
        // the interval.
        if (now - lastClickTime >= INTERVAL_MS) {
            lastClickTime = now
            listener.onClick(v)
        }
    }

    companion object {
        private const val INTERVAL_MS = 500L
    }
}
