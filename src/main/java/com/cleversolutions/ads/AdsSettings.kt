/*
 * Mutable settings that every agent reads through CAS.settings. Listeners on the two events hear
 * about changes to consent, sound muting, native debug, child-directed tagging and the rating
 * filter. CASBannerView multiplies bannerRefreshInterval by 1000 for its refresh delay, so 30
 * gives 30000 ms.
 */
package com.cleversolutions.ads

import com.cleversolutions.basement.CASEvent

/**
 * Shared settings of the mediation. Changes of the options and filters reach the networks
 * through [optionChangedEvent] and [filterChangedEvent].
 */
interface AdsSettings {
    var debugMode: Boolean
    var analyticsCollectionEnabled: Boolean
    /** Seconds */
    var bannerRefreshInterval: Int
    var mutedAdSounds: Boolean
    var consent: Boolean
    var isTaggedForChildren: Boolean
    var loadingMode: LoadingManagerMode
    var pluginPlatformName: String?
    var pluginPlatformVersion: String?
    var waitConsentToInitialize: Boolean
    val testDeviceIDs: MutableSet<String>
    val optionChangedEvent: CASEvent<OptionsListener>
    val filterChangedEvent: CASEvent<FilterListener>

    interface OptionsListener {
        fun onConsentChanged(consent: Boolean)
        fun onMuteAdSoundsChanged(muted: Boolean)
        fun onNativeDebugChanged(debug: Boolean)
    }

    interface FilterListener {
        fun onTaggedForChildrenChanged(tagged: Boolean)
        fun onRatingFilterChanged(rating: ContentRating)
    }
}
