/*
 * Subscribed through MediationManager.onStatusChanged; it receives the handler whose status
 * changed.
 */
package com.cleversolutions.ads

interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}
