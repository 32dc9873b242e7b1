package com.cleversolutions.internal.adapters

/**
 * The AdColony app and its zones, read from a network's settings by MediationInfo.parse.
 */
data class AdColonyParams(
    val appId: String,
    val banner_Id: String,
    val inter_Id: String,
    val reward_Id: String
)
