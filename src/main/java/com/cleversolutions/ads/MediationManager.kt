/*
 * Listeners subscribe to onAdLoadEvent for load results, as CASBannerView does for banners, and to
 * onStatusChanged for changes of agent status. For example, an enabledAdTypes of 5 enables Banner
 * (1) and Rewarded (4) but not Interstitial (2).
 */
package com.cleversolutions.ads

import com.cleversolutions.basement.CASEvent

/**
 * Loads the ads of the enabled formats through every network in the build and shows them.
 */
interface MediationManager {
    val managerID: String
    val isDemoAdMode: Boolean
    /** Flags `1 shl AdType.ordinal` */
    val enabledAdTypes: Int
    var bannerSize: AdSize
    val onAdLoadEvent: CASEvent<AdLoadCallback>
    val onStatusChanged: CASEvent<AdStatusListener>

    fun isEnabled(type: AdType): Boolean
    fun setEnabled(type: AdType, enable: Boolean)
    fun isAdReady(type: AdType): Boolean

    /**
     * Shows the first ready ad of [type] in mediation order (of [network] only, when given);
     * with none ready the callback gets onShowFailed.
     */
    fun show(type: AdType, callback: AdCallback?, network: AdNetwork? = null)

    fun getLastActiveMediation(type: AdType): String?
    fun getMediationOrder(type: AdType): List<AdStatusHandler>
    fun getMediationStatus(type: AdType): List<AdStatusHandler?>
}
