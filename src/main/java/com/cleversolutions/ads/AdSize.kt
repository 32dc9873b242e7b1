/*
 * Banner dimensions in dp: fixed presets, plus an adaptive size worked out from the screen.
 */
package com.cleversolutions.ads

import android.app.Activity

/**
 * Banner size in dp. An adaptive size takes the screen width.
 */
data class AdSize(val width: Int, val height: Int, val isAdaptive: Boolean = false) {
    companion object {
        @JvmField
        val Standard320x50 = AdSize(320, 50)

        /** Full screen width (0 here), 50 dp high */
        @JvmField
        val SmartBanner = AdSize(0, 50)

        @JvmStatic
        fun getDefault(): AdSize = Standard320x50

        /** The screen width, and a height of a sixth of it kept between 50 and 90 dp */
        @JvmStatic
        fun getAdaptiveBannerInScreen(activity: Activity): AdSize {
            val metrics = activity.resources.displayMetrics
            // Pixels divided by density give dp, truncated.
            val width = (metrics.widthPixels / metrics.density).toInt()
            // The math is integer: a 411 dp screen gives 411 * 50 / 320 = 64 dp, and an 800 dp
            // screen gives 125, capped to 90.
            return AdSize(width, (width * 50 / 320).coerceIn(50, 90), true)
        }
    }
}
