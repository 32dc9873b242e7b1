/*
 * Links one network's provider to the manager: the provider reports its initialisation here,
 * passed on to the manager on the main thread, and reaches the manager's settings and app-ID
 * table.
 */
package com.cleversolutions.ads.mediation

import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.MediationManagerImpl

/**
 * A provider as the manager holds it: the provider reports its initialisation here.
 */
class MediationWrapper internal constructor(
    private val impl: MediationManagerImpl,
    val network: AdNetwork,
    internal val provider: MediationProvider
) {
    internal val info = MediationInfo(emptyMap(), impl.isDemoAdMode)
    internal var isInitialized = false
    internal var error: String? = null

    val manager: MediationManager
        get() = impl

    val settings: AdsSettings
        get() = impl.settings

    /** From any thread; the manager takes it on the main thread */
    fun onInitialized(success: Boolean, error: String? = null) {
        // The manager drops reports once this wrapper is initialised, so only the first success
        // counts, while a failure still lets a later success through.
        CallHandler.main { impl.onNetworkInitialized(this, success, error) }
    }

    /** For an SDK that gives no signal: counted as initialised after the delay */
    fun onInitializeDelayed(delayMillis: Long = 1000L) {
        CallHandler.main(delayMillis) { impl.onNetworkInitialized(this, true, null) }
    }

    /**
     * The table belongs to the manager and is shared by all wrappers, keyed by the network asked
     * about.
     */
    fun findAppIDForNetwork(network: AdNetwork): String? = impl.appIDs[network]

    fun setAppIdForNetwork(network: AdNetwork, appID: String) {
        impl.appIDs[network] = appID
    }

    /**
     * Printed only in debug mode, unlike warning.
     */
    fun log(message: String) = DebugLogger.d("$network: $message")

    fun warning(message: String) {
        Log.w("CAS", "$network: $message")
    }
}
