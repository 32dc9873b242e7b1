/*
 * A handle to pending work: cancel it, or ask if active.
 */
package com.cleversolutions.basement

interface CallJob {
    fun cancel()
    fun isActive(): Boolean
}
