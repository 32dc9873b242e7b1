/*
 * As flags, Banner is 1, Interstitial 2 and Rewarded 4, so all three together give 7.
 */
package com.cleversolutions.ads

/**
 * Ad formats. The ordinal crosses the engine bridge, and `1 shl ordinal` is the format's flag in
 * MediationManager.enabledAdTypes.
 */
enum class AdType {
    Banner,
    Interstitial,
    Rewarded
}
