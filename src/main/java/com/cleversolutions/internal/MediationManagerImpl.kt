/*
 * Runs mediation for one manager ID: construction builds and starts a wrapper per built-in
 * provider that passes verification, each network's report returns through onNetworkInitialized on
 * the main thread and adds an agent per enabled format, and every format keeps its agents sorted
 * in providers order. Agent results come back through onAgentLoaded and onAgentFailed, and
 * findReady picks the agent that isAdReady, show and takeBanner use. The initialisation listener
 * is told at most once.
 */
package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler.Status
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.adapters.AdColonyProvider
import com.cleversolutions.internal.adapters.AdmobProvider
import com.cleversolutions.internal.adapters.AppLovinProvider
import com.cleversolutions.internal.adapters.ChartboostProvider
import com.cleversolutions.internal.adapters.FacebookProvider
import com.cleversolutions.internal.adapters.IronSourceProvider
import com.cleversolutions.internal.adapters.KidozProvider
import com.cleversolutions.internal.adapters.SuperAwesomeProvider
import com.cleversolutions.internal.adapters.UnityAdsProvider
import com.cleversolutions.internal.adapters.VungleProvider
import com.cleversolutions.internal.adapters.YandexProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Verifies, prepares and initialises every provider of [providers] on the calling thread. Each
 * network that reports success gets an agent per enabled format; interstitial and rewarded
 * agents load at once on the CallHandler thread, banner agents once a CASBannerView asks.
 */
internal class MediationManagerImpl(
    context: Context,
    override val managerID: String,
    enabledAdTypes: Int,
    val settings: AdsSettingsImpl,
    override val isDemoAdMode: Boolean,
    private var initListener: OnInitializationListener?
) : MediationManager {

    /**
     * The map's insertion order is the mediation order used for wrappers and agents; each value
     * builds a fresh provider.
     */
    companion object {
        /** The networks in the build, in mediation order: one line per adapter */
        val providers: Map<AdNetwork, () -> MediationProvider> = linkedMapOf(
            AdNetwork.Yandex to ::YandexProvider,
            AdNetwork.AdColony to ::AdColonyProvider,
            AdNetwork.AdMob to ::AdmobProvider,
            AdNetwork.AppLovin to ::AppLovinProvider,
            AdNetwork.Chartboost to ::ChartboostProvider,
            AdNetwork.Facebook to ::FacebookProvider,
            AdNetwork.IronSource to ::IronSourceProvider,
            AdNetwork.Kidoz to ::KidozProvider,
            AdNetwork.SuperAwesome to ::SuperAwesomeProvider,
            AdNetwork.Unity to ::UnityAdsProvider,
            AdNetwork.Vungle to ::VungleProvider
        )
    }

    override var enabledAdTypes = enabledAdTypes
        private set
    override var bannerSize = AdSize.getDefault()
    override val onAdLoadEvent = CASEvent<AdLoadCallback>()
    override val onStatusChanged = CASEvent<AdStatusListener>()

    internal val appIDs = ConcurrentHashMap<AdNetwork, String>()
    internal val lastActive = ConcurrentHashMap<AdType, String>()
    private val wrappers = ArrayList<MediationWrapper>()
    /**
     * One list per format, all present from the start; copy-on-write lets callers iterate while
     * the main thread adds agents.
     */
    private val agents = AdType.values().associateWith { CopyOnWriteArrayList<MediationAgent>() }
    /**
     * Until loadBanner sets it, banner agents are created but not loaded.
     */
    private var bannerRequested = false

    init {
        CallHandler.startNetworkMonitor(context)
        // A provider that throws while built, verified or prepared, Errors included, is skipped
        // and gets no wrapper.
        for ((network, create) in providers) {
            try {
                val wrapper = MediationWrapper(this, network, create())
                DebugLogger.d("$network SDK ${wrapper.provider.getVersionAndVerify()}")
                wrapper.provider.prepareSettings(wrapper.info, wrapper)
                wrappers.add(wrapper)
            } catch (e: Throwable) {
                DebugLogger.d("$network skipped: $e")
            }
        }
        // With no wrappers no report can ever come, so failure is reported now.
        if (wrappers.isEmpty()) reportInitialization(false, "No networks")
        // true sorts first, so early-init providers start first; the stable sort keeps providers
        // order otherwise.
        for (wrapper in wrappers.sortedByDescending { it.provider.isEarlyInit() }) {
            try {
                wrapper.provider.initMain(wrapper)
            } catch (e: Throwable) {
                // A throwing initMain counts as a failure report, posted like a provider's own.
                wrapper.onInitialized(false, e.toString())
            }
        }
    }

    fun getNetworks(): Collection<AdNetwork> = wrappers.filter { it.isInitialized }.map { it.network }

    /** On the main thread */
    fun onNetworkInitialized(wrapper: MediationWrapper, success: Boolean, error: String?) {
        // Reports after success are dropped; a failure leaves isInitialized false, so a later
        // success still counts.
        if (wrapper.isInitialized) return
        wrapper.isInitialized = success
        wrapper.error = error
        if (success) {
            AdType.values().forEach { if (isEnabled(it)) createAgent(wrapper, it) }
            // Only the first success reaches the listener, which reportInitialization clears.
            reportInitialization(true, null)
        } else {
            DebugLogger.e("${wrapper.network} initialization failed: $error")
            // Failure is reported only once every wrapper has failed; with two failed and one
            // silent, that one's error is null, so nothing is reported yet.
            if (wrappers.all { !it.isInitialized && it.error != null }) reportInitialization(false, error)
        }
    }

    private fun reportInitialization(success: Boolean, error: String?) {
        val listener = initListener ?: return
        initListener = null
        CallHandler.main { listener.onInitialization(success, error) }
    }

    private fun createAgent(wrapper: MediationWrapper, type: AdType) {
        val list = agents.getValue(type)
        // At most one agent per network and format, whatever calls this.
        if (list.any { it.network == wrapper.network }) return
        val agent = try {
            when (type) {
                AdType.Banner -> wrapper.provider.initBanner(wrapper.info)
                AdType.Interstitial -> wrapper.provider.initInterstitial(wrapper.info)
                AdType.Rewarded -> wrapper.provider.initRewarded(wrapper.info)
            }
        } catch (e: Throwable) {
            DebugLogger.e("${wrapper.network} $type agent failed", e)
            return
        }
        agent.manager = this
        agent.adType = type
        list.add(agent)
        // Sorting by wrapper position keeps providers order however late a network finished
        // initialising.
        list.sortBy { item -> wrappers.indexOfFirst { it.network == item.network } }
        if (type != AdType.Banner || bannerRequested) load(agent)
    }

    private fun load(agent: MediationAgent) {
        CallHandler.post { agent.load() }
    }

    /** Loads the banner agents, now and as networks join; asked by CASBannerView */
    fun loadBanner() {
        bannerRequested = true
        // Agents already loading are left alone; any other status starts a load.
        agents.getValue(AdType.Banner).forEach { if (it.status != Status.Loading) load(it) }
    }

    /** The first ready banner, its show events bound to [callback] */
    fun takeBanner(callback: AdCallback): MediationBannerAgent? =
        (findReady(AdType.Banner, null) as MediationBannerAgent?)?.also { it.callback = callback }

    fun onAgentLoaded(agent: MediationAgent) {
        CallHandler.main {
            onStatusChanged.call { it.onAdStatusChanged(agent) }
            onAdLoadEvent.call { it.onAdLoaded(agent.adType) }
        }
    }

    /** Reported as a failure of the format only when none of its agents is ready or loading */
    fun onAgentFailed(agent: MediationAgent, retryDelayMillis: Long) {
        CallHandler.main {
            onStatusChanged.call { it.onAdStatusChanged(agent) }
            // For example, with one agent Failed and another Loading, the format is not yet
            // reported as failed.
            if (agents.getValue(agent.adType).none { it.status == Status.Ready || it.status == Status.Loading })
                onAdLoadEvent.call { it.onAdFailedToLoad(agent.adType, agent.error) }
        }
        // Retried only if still Failed when the delay ends, so a load started meanwhile is not
        // doubled.
        CallHandler.post(retryDelayMillis) {
            if (agent.status == Status.Failed) agent.load()
        }
    }

    private fun findReady(type: AdType, network: AdNetwork?): MediationAgent? =
        agents.getValue(type).firstOrNull {
            // The first match in mediation order wins; ignored agents are skipped and a given
            // network narrows the choice.
            !it.ignored && (network == null || it.network == network) && it.isAdReady()
        }

    /**
     * Each format is the bit at its ordinal: a mask of 5, binary 101, enables ordinals 0 and 2 but
     * not 1, since 5 and 2 is 0.
     */
    override fun isEnabled(type: AdType) = enabledAdTypes and (1 shl type.ordinal) != 0

    override fun setEnabled(type: AdType, enable: Boolean) {
        val flag = 1 shl type.ordinal
        enabledAdTypes = if (enable) enabledAdTypes or flag else enabledAdTypes and flag.inv()
        // Disabling only clears the bit; existing agents stay but isAdReady and show pass them
        // over. Enabling adds agents for initialised networks.
        if (enable) CallHandler.main { wrappers.filter { it.isInitialized }.forEach { createAgent(it, type) } }
    }

    override fun isAdReady(type: AdType) = isEnabled(type) && findReady(type, null) != null

    override fun show(type: AdType, callback: AdCallback?, network: AdNetwork?) {
        CallHandler.main {
            val agent = if (isEnabled(type)) findReady(type, network) else null
            if (agent == null) {
                callback?.onShowFailed("No ad ready to show")
                return@main
            }
            // beginShow receives the callback before showAd runs; a throwing showAd goes to
            // showFailed with a zero delay instead of escaping.
            agent.beginShow(callback)
            try {
                agent.showAd()
            } catch (e: Throwable) {
                agent.showFailed(e.toString(), 0L)
            }
        }
    }

    override fun getLastActiveMediation(type: AdType): String? = lastActive[type]

    /**
     * The live list itself, so callers see later additions and re-sorting.
     */
    override fun getMediationOrder(type: AdType): List<MediationAgent> = agents.getValue(type)

    override fun getMediationStatus(type: AdType): List<MediationAgent?> = agents.getValue(type)
}
