/*
 * Set through AdsSettings.loadingMode; ordinals run from 0 for FastestRequests to 5 for Manual.
 */
package com.cleversolutions.ads

/**
 * How eagerly the networks load ads; the ordinal crosses the engine bridge.
 */
enum class LoadingManagerMode {
    FastestRequests,
    FastRequests,
    Optimal,
    HighPerformance,
    HighestPerformance,
    Manual
}
