/*
 * Caches whether a network connection is up: the value is read once at construction and re-read on
 * every connectivity broadcast, which the Builder registers on the application context with the
 * given handler.
 */
package com.cleversolutions.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler

/**
 * Keeps the connection state, updated on the given handler's thread by connectivity broadcasts.
 */
internal class NetworkStateManager private constructor(
    private val connectivity: ConnectivityManager
) : BroadcastReceiver() {

    /**
     * Volatile because broadcasts write it on the handler's thread while isConnected may be read
     * from any thread.
     */
    @Volatile
    private var connected = check()

    /**
     * No active network counts as disconnected.
     */
    @Suppress("DEPRECATION")
    private fun check() = connectivity.activeNetworkInfo?.isConnected == true

    override fun onReceive(context: Context, intent: Intent) {
        connected = check()
    }

    fun isConnected() = connected

    class Builder {
        @Suppress("DEPRECATION")
        fun build(context: Context, handler: Handler): NetworkStateManager {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return NetworkStateManager(connectivity).also {
                context.applicationContext.registerReceiver(
                    it, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, handler
                )
            }
        }
    }
}
