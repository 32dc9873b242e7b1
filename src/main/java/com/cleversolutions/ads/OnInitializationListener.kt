/*
 * Being a fun interface, it lets Kotlin callers pass a lambda that takes success and error.
 */
package com.cleversolutions.ads

/**
 * Told once, on the main thread: success when the first network is ready, else the error once
 * every network has failed.
 */
fun interface OnInitializationListener {
    fun onInitialization(success: Boolean, error: String?)
}
