/*
 * Tracks the foreground activity through a weak reference, so it does not keep the activity alive,
 * and relays the application's pause and resume callbacks to pauseListeners. One instance is kept
 * in the companion; set reuses it for the same application and otherwise moves the callback
 * registration to a new one.
 */
package com.cleversolutions.basement

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * The current activity, held weakly: it follows the application's resumed activity, and its
 * pauses and resumes reach [pauseListeners].
 */
class CASWeakActivity private constructor(activity: Activity) : Application.ActivityLifecycleCallbacks {
    private var activity = WeakReference(activity)
    private val application: Application = activity.application

    /** The activity while it lives, else the application */
    val context: Context
        get() = activity.get() ?: application

    /**
     * Any activity of the application that resumes becomes the current one before listeners hear
     * onResume.
     */
    override fun onActivityResumed(activity: Activity) {
        this.activity = WeakReference(activity)
        pauseListeners.call { it.onResume() }
    }

    /**
     * Pauses are relayed without clearing the activity, so get still returns it until it is
     * replaced or collected.
     */
    override fun onActivityPaused(activity: Activity) = pauseListeners.call { it.onPause() }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    interface AppPauseListener {
        fun onPause()
        fun onResume()
    }

    companion object {
        @JvmStatic
        var instance: CASWeakActivity? = null
            private set

        @JvmStatic
        val pauseListeners = CASEvent<AppPauseListener>()

        /**
         * Throws ActivityNotFoundException when set was never called or the activity has been
         * collected.
         */
        @JvmStatic
        fun get(): Activity = instance?.activity?.get()
            ?: throw ActivityNotFoundException("CAS has no live activity")

        @JvmStatic
        fun set(activity: Activity) {
            val current = instance
            // Compared by identity; for another application the old instance is unregistered
            // before the new one registers, so only the new one hears callbacks.
            if (current != null && current.application === activity.application) {
                current.activity = WeakReference(activity)
            } else {
                current?.application?.unregisterActivityLifecycleCallbacks(current)
                instance = CASWeakActivity(activity).also {
                    activity.application.registerActivityLifecycleCallbacks(it)
                }
            }
        }
    }
}
