/*
 * A callback that receives ad status changes as a single string.
 */
package com.cleversolutions.ads.platforms

import androidx.annotation.Keep

@Keep
fun interface CASBridgeStatusListener {
    fun onAdStatusChanged(data: String)
}
