/*
 * Drops a scan that repeats the last accepted code inside the window, and reset() forgets that
 * code.
 */
package it.ncloud.b2b

import android.os.SystemClock

class BarcodeDebounce(private val windowMillis: Long = DEFAULT_WINDOW_MILLIS) {

    private var lastAt: Long = 0L
    private var lastCode: String? = null

    fun accept(code: String, nowMillis: Long = SystemClock.elapsedRealtime()): Boolean {
        // Rejected reads keep lastAt, so at 1500 ms a repeat at 1000 is dropped but one at 1500 is
        // accepted.
        if (code == lastCode && (nowMillis - lastAt) < windowMillis) {
            return false
        }
        lastCode = code
        lastAt = nowMillis
        return true
    }

    fun reset() {
        lastCode = null
        lastAt = 0L
    }

    companion object {
        const val DEFAULT_WINDOW_MILLIS = 1500L
    }
}
