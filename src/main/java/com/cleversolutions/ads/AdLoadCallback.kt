/*
 * Subscribed through MediationManager.onAdLoadEvent; the type tells which format's load ended.
 */
package com.cleversolutions.ads

/**
 * Load results of a manager's ads, called on the main thread.
 */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String?)
}
