/*
 * CASBannerView turns each name's Top/Bottom prefix and Left/Right suffix into gravity.
 */
package com.cleversolutions.ads

/**
 * Where a CASBannerView places its ad inside its own bounds. The ordinal crosses the engine bridge.
 */
enum class AdPosition {
    TopCenter,
    TopLeft,
    TopRight,
    BottomCenter,
    BottomLeft,
    BottomRight
}
