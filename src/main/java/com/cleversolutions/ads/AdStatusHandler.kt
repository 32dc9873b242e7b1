/*
 * MediationAgent implements this interface. Its status turns Loading on a load, Ready or Failed on
 * the result, and Showing during a show. It returns to NotLoaded after a close or a failed show.
 */
package com.cleversolutions.ads

/**
 * State of one network's ad of one format in a manager.
 */
interface AdStatusHandler {
    /** The network's name */
    val identifier: String
    val status: Status
    /** Last load error, null once loaded */
    val error: String?
    val versionInfo: String
    val adType: AdType

    fun isAdCached(): Boolean

    /** An ignored ad is skipped when the manager looks for one to show */
    fun toggleIgnoreMode()

    enum class Status {
        NotLoaded,
        Loading,
        Ready,
        Failed,
        Showing
    }
}
