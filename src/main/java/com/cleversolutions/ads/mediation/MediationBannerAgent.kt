/*
 * Banner agent state: showAd marks the banner visible before reporting it shown, and hideAd clears
 * that mark. onRefreshed returns the status to NotLoaded, so the manager's loadBanner, which skips
 * only Loading agents, loads it again. detachView takes the view out of its parent on the main
 * thread.
 */
package com.cleversolutions.ads.mediation

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler.Status
import com.cleversolutions.basement.CallHandler

/**
 * A banner: the CASBannerView that shows it adds [view] and calls [showAd]. The view may be set
 * by the adapter when [canSetView].
 */
abstract class MediationBannerAgent(val canSetView: Boolean) : MediationAgent() {
    /**
     * Null unless a subclass overrides it; detachView then does nothing.
     */
    open val view: View?
        get() = null

    /** The size asked for: the manager's banner size */
    val size: AdSize
        get() = manager?.bannerSize ?: AdSize.getDefault()

    var loadedSize = AdSize.getDefault()

    var isVisible = false
        private set

    override fun requestAd(): String? = null

    override fun showAd() {
        isVisible = true
        onAdShown()
    }

    open fun hideAd() {
        isVisible = false
    }

    /** The shown ad is done: the next request loads another */
    open fun onRefreshed() {
        status = Status.NotLoaded
    }

    fun detachView() {
        val current = view ?: return
        CallHandler.main { (current.parent as? ViewGroup)?.removeView(current) }
    }
}
