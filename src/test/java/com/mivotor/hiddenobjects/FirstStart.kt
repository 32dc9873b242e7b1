/*
 * Waits out the background jobs that the application's first start leaves running. It finds the
 * application's AnalyticsCore, reads its private CompositeDisposable by reflection, then reads
 * that container's internal set, and polls until no live Disposable is left, which gives test
 * classes an @After hook.
 */
package com.mivotor.hiddenobjects

import app.analytics.AnalyticsCore
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.util.OpenHashSet
import org.robolectric.RuntimeEnvironment

/** For tests that start the app: the work its first start hands to Rx threads (analytics, attribution). */
object FirstStart {
    /** Waits until each of those jobs, and each job they start in turn, has ended, so that none runs on into the next test. */
    @JvmStatic
    fun await() {
        val core = (RuntimeEnvironment.getApplication() as BaseApplication).analyticsCore
        val jobs = AnalyticsCore::class.java.getDeclaredField("disposables").apply { isAccessible = true }.get(core) as CompositeDisposable
        val held = CompositeDisposable::class.java.getDeclaredField("resources").apply { isAccessible = true }
        repeat(3000) {
            // Locks the container, as its own methods do, so the set is never read while it
            // changes; empty slots in keys are null, and the is Disposable check skips them.
            if (synchronized(jobs) { (held.get(jobs) as OpenHashSet<*>).keys().none { it is Disposable && !it.isDisposed } }) return
            Thread.sleep(10)
        }
        throw AssertionError("the first start's work still runs after 30 s")
    }
}
