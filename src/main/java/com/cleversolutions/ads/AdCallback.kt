/*
 * onShown passes the showing ad's AdStatusHandler, so a listener can read its network name and
 * status.
 */
package com.cleversolutions.ads

/**
 * Events of one shown ad, called on the main thread.
 */
interface AdCallback {
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    /** The ad was watched to its end; for a rewarded ad it comes before onClosed. */
    fun onComplete()
    fun onClosed()
}
