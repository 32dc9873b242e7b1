/*
 * Exposes the CAS global settings to a host bridge as static getters and setters that read and
 * write CAS.settings directly. Integer indexes from the bridge are turned into AdType and
 * LoadingManagerMode by declaration order, and bad indexes are logged instead of thrown.
 */
package com.cleversolutions.ads.platforms

import androidx.annotation.Keep
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.DebugLogger

@Keep
object CASBridgeSettings {

    /**
     * The values array is cached once, so index 0 is the first declared AdType.
     */
    private val adTypes = AdType.values()

    fun getAdType(index: Int, method: String): AdType? {
        // Only indexes from 0 to size minus one are accepted; anything else logs the calling
        // method's name and returns null.
        if (index > -1 && index < adTypes.size) {
            return adTypes[index]
        }
        DebugLogger.e("CASBridge.$method skipped. Not found AdType by index $index.")
        return null
    }

    @JvmStatic
    fun getNativeDebug() = CAS.settings.debugMode

    @JvmStatic
    fun setNativeDebug(value: Boolean) {
        CAS.settings.debugMode = value
    }

    @JvmStatic
    fun getAnalyticsCollectionEnabled() = CAS.settings.analyticsCollectionEnabled

    @JvmStatic
    fun setAnalyticsCollectionEnabled(value: Boolean) {
        CAS.settings.analyticsCollectionEnabled = value
    }

    @JvmStatic
    fun getRefreshBannerDelay() = CAS.settings.bannerRefreshInterval

    @JvmStatic
    fun setRefreshBannerDelay(seconds: Int) {
        CAS.settings.bannerRefreshInterval = seconds
    }

    @JvmStatic
    fun getMutedAdSounds() = CAS.settings.mutedAdSounds

    @JvmStatic
    fun setMutedAdSounds(enabled: Boolean) {
        CAS.settings.mutedAdSounds = enabled
    }

    @JvmStatic
    fun getConsent() = CAS.settings.consent

    @JvmStatic
    fun setConsent(enabled: Boolean) {
        CAS.settings.consent = enabled
    }

    @JvmStatic
    fun getTaggedForChildren() = CAS.settings.isTaggedForChildren

    @JvmStatic
    fun setTaggedForChildren(enabled: Boolean) {
        CAS.settings.isTaggedForChildren = enabled
    }

    @JvmStatic
    fun setContentRating(index: Int) {
        // Ignored: content rating is always reported as 0
    }

    @JvmStatic
    fun getContentRating() = 0

    @JvmStatic
    fun getLoadingMode(): Int {
        // The ordinal is returned so it round-trips through setLoadingMode's index.
        return CAS.settings.loadingMode.ordinal
    }

    @JvmStatic
    fun setLoadingMode(mode: Int) {
        try {
            // An out-of-range mode, such as -1, throws an index exception that is caught and
            // logged, and the current mode stays unchanged.
            CAS.settings.loadingMode = LoadingManagerMode.values()[mode]
        } catch (e: Throwable) {
            DebugLogger.w(e)
        }
    }
}
