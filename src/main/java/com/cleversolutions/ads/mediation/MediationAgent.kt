/*
 * Base class for one network adapter's ad: it keeps the status that AdStatusHandler exposes and
 * routes the adapter's reports. load marks the agent Loading and calls requestAd; a returned
 * message or a throw becomes onAdFailedToLoad, and load results go to the manager. beginShow
 * stores the show's callback, and relay forwards events to it on the main thread. Closing or a
 * failed show clears the callback and posts a reload that disposes the ad and loads again.
 */
package com.cleversolutions.ads.mediation

import android.view.View
import android.view.ViewGroup
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusHandler.Status
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.MediationManagerImpl

/**
 * One network's ad of one format. The manager loads it with [requestAd] on a CallHandler thread
 * and shows it with [showAd] on the main thread; the adapter reports back through the on* calls,
 * from any thread, and they reach the manager's events and the show's AdCallback on the main
 * thread.
 */
abstract class MediationAgent : AdStatusHandler {
    abstract val network: AdNetwork

    override val identifier: String
        get() = network.name

    /**
     * Volatile because adapters report from any thread while other threads read the status.
     */
    @Volatile
    final override var status = Status.NotLoaded
        internal set
    final override var error: String? = null
        private set
    final override var adType = AdType.Interstitial
        internal set

    /**
     * Null until set. While it is null, load results reach no manager and reload posts nothing.
     */
    internal var manager: MediationManagerImpl? = null
    internal var callback: AdCallback? = null
    internal var ignored = false
    private var completed = false

    val adSettings: AdsSettings
        get() = CAS.settings

    /** Starts a load; a returned message is an immediate failure */
    abstract fun requestAd(): String?

    abstract fun showAd()

    override fun isAdCached(): Boolean = status == Status.Ready

    /** May be called on any thread */
    open fun isAdReady(): Boolean = isAdCached()

    open fun isAdReadyMainThread(): Boolean = isAdCached()

    /** [isAdReadyMainThread] run on the main thread; false when it throws or times out */
    fun checkAdReadyMainThread(): Boolean = try {
        CallHandler.awaitMain(5) { isAdReadyMainThread() }
    } catch (e: Throwable) {
        warning("Ready check failed: $e")
        false
    }

    open fun disposeAd() {
        status = Status.NotLoaded
    }

    fun destroyMainThread(target: Any?) {
        // A null target does nothing; removal is done on the main thread.
        if (target != null) CallHandler.main { onDestroyMainThread(target) }
    }

    open fun onDestroyMainThread(target: Any) {
        // Only detaches a View; other targets stay as they are unless a subclass overrides this.
        if (target is View) (target.parent as? ViewGroup)?.removeView(target)
    }

    override fun toggleIgnoreMode() {
        ignored = !ignored
    }

    internal fun load() {
        // A Ready agent stays Ready while it reloads, so isAdCached stays true during the new
        // request.
        if (status != Status.Ready) status = Status.Loading
        val message = try {
            requestAd()
        } catch (e: Throwable) {
            e.toString()
        }
        if (message != null) onAdFailedToLoad(message)
    }

    internal fun beginShow(callback: AdCallback?) {
        this.callback = callback
        completed = false
        // Showing makes isAdCached false for the length of the show.
        status = Status.Showing
    }

    open fun onAdLoaded() {
        status = Status.Ready
        error = null
        manager?.onAgentLoaded(this)
    }

    /**
     * The default retry of 10 seconds reaches onAgentFailed as 10000 ms.
     */
    fun onAdFailedToLoad(message: String?) = onAdFailedToLoad(message, 10f)

    /** The manager loads again after [retryDelay] seconds */
    fun onAdFailedToLoad(message: String?, retryDelay: Float) {
        status = Status.Failed
        error = message
        log("Load failed: $message")
        manager?.onAgentFailed(this, (retryDelay * 1000).toLong())
    }

    open fun onAdShown() {
        manager?.lastActive?.put(adType, identifier)
        relay { it.onShown(this) }
    }

    open fun onAdClicked() = relay { it.onClicked() }

    fun onAdCompleted() {
        completed = true
        relay { it.onComplete() }
    }

    /** An interstitial closed is also complete; the ad loads again */
    open fun onAdClosed() {
        // An interstitial closed without onAdCompleted gets it now, so onComplete is relayed
        // before onClosed. Other formats closed early get no onComplete.
        if (adType == AdType.Interstitial && !completed) onAdCompleted()
        relay { it.onClosed() }
        reload(0L)
    }

    fun showFailed(message: String, reloadDelayMillis: Long) {
        relay { it.onShowFailed(message) }
        reload(reloadDelayMillis)
    }

    private fun reload(delayMillis: Long) {
        // relay reads callback when it is called, so events relayed before this still reach their
        // listener, and later ones reach none.
        callback = null
        status = Status.NotLoaded
        // Without a manager nothing reloads, and the status stays NotLoaded.
        if (manager != null) CallHandler.post(delayMillis) {
            disposeAd()
            load()
        }
    }

    private fun relay(action: (AdCallback) -> Unit) {
        val target = callback ?: return
        CallHandler.main { action(target) }
    }

    fun log(message: String) = DebugLogger.d("$identifier $adType: $message")

    fun warning(message: String) {
        Log.w("CAS", "$identifier $adType: $message")
    }
}
