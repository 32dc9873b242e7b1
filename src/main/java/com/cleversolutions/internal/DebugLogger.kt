package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.android.CAS

/**
 * Writes SDK messages to logcat under one tag; debug messages depend on the debug option, read on
 * every call, while errors and warnings are always written.
 */
object DebugLogger {
    private const val TAG = "CAS"

    fun isDebugEnabled(): Boolean = CAS.settings.debugMode

    /** Only in debug mode */
    fun d(message: String) {
        if (isDebugEnabled()) Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(message: String, e: Throwable) {
        Log.e(TAG, message, e)
    }

    fun w(e: Throwable) {
        Log.w(TAG, e)
    }

    fun w(e: Throwable, message: String) {
        Log.w(TAG, message, e)
    }
}
