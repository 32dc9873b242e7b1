/*
 * Holds the SDK-wide ad options; consent, muting, debug mode and the children tag go through
 * observable delegates, while the rest are plain fields with their defaults.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.basement.CASEvent
import kotlin.properties.Delegates.observable

/**
 * A change of consent, muting, debug mode or the children tag is told to the listeners of the
 * events at once, on the thread that made it.
 */
internal class AdsSettingsImpl : AdsSettings {
    override val optionChangedEvent = CASEvent<AdsSettings.OptionsListener>()
    override val filterChangedEvent = CASEvent<AdsSettings.FilterListener>()

    /**
     * The delegate calls back after the new value is stored, so a listener reading consent sees
     * it; setting the same value again calls no one.
     */
    override var consent by observable(false) { _, old, new ->
        if (old != new) optionChangedEvent.call { it.onConsentChanged(new) }
    }
    override var mutedAdSounds by observable(false) { _, old, new ->
        if (old != new) optionChangedEvent.call { it.onMuteAdSoundsChanged(new) }
    }
    override var debugMode by observable(false) { _, old, new ->
        if (old != new) optionChangedEvent.call { it.onNativeDebugChanged(new) }
    }
    /**
     * This one goes to filter listeners, not option listeners.
     */
    override var isTaggedForChildren by observable(false) { _, old, new ->
        if (old != new) filterChangedEvent.call { it.onTaggedForChildrenChanged(new) }
    }

    override var analyticsCollectionEnabled = false
    override var bannerRefreshInterval = 30
    override var loadingMode = LoadingManagerMode.Optimal
    override var pluginPlatformName: String? = null
    override var pluginPlatformVersion: String? = null
    override var waitConsentToInitialize = false
    override val testDeviceIDs: MutableSet<String> = HashSet()
}
