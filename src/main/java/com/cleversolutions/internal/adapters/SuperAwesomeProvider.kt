/*
 * Adapts the SuperAwesome ad SDK to the mediation framework: the provider initializes the SDK,
 * builds banner and full-screen agents, and routes SDK callbacks to them. Full-screen agents sit
 * in two maps keyed by placement id, and the static listeners set in initMain send every
 * interstitial and video event to onEvent, which dispatches it to the agents found in those maps.
 * Each banner listens to its own view and filters events by placement id. Full-screen agents set
 * isPlaying in showAd, and most show callbacks are ignored while it is false.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity

import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

internal class SuperAwesomeProvider : MediationProvider, SAInterface {

    /**
     * Keyed by placement id, so a later agent created for the same id replaces the earlier one and
     * only the latest receives events.
     */
    private val interstitialAgents = mutableMapOf<Int, InterstitialAgent>()
    private val rewardedAgents = mutableMapOf<Int, InterstitialAgent>()

    /**
     * The version is read by reflection, so a missing SDK class makes this throw instead of
     * returning a string.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("tv.superawesome.sdk.publisher.SAVersion")
            .getMethod("getSDKVersion").invoke(null) as String
    }

    /**
     * Registers this provider as the single static listener for interstitial and video ads, then
     * tells the wrapper that initialization completes later.
     */
    override fun initMain(wrapper: MediationWrapper) {
        val application = CASWeakActivity.get().application
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        AwesomeAds.init(application, wrapper.settings.debugMode)
        wrapper.onInitializeDelayed()
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return BannerAgent(info.getInt("banner_Id", 30471), info.isDemo)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // A missing isInterVideo value defaults to 1, which means video, but any exception from
        // getInt yields false, which means a static interstitial.
        return createAgent(info.getInt("inter_Id", 42397),
            runCatching { info.getInt("isInterVideo", 1) > 0 }.getOrDefault(false),
            false,
            info.isDemo)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Rewarded placements are always loaded and played as video.
        return createAgent(info.getInt("reward_Id", 30479), true, true, info.isDemo)
    }

    private fun createAgent(id: Int, isVideo: Boolean, isRewarded: Boolean, isDemo: Boolean): InterstitialAgent {
        val agent = InterstitialAgent(id, isVideo, isRewarded)
        if (isRewarded) rewardedAgents[id] = agent
        else interstitialAgents[id] = agent
        // Test mode is switched on for the whole SAVideoAd or SAInterstitialAd class, so it
        // affects every agent of that kind and not only this one.
        if (isDemo) {
            if (isVideo) SAVideoAd.enableTestMode()
            else SAInterstitialAd.enableTestMode()
        }
        return agent
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(1)
    }

    /**
     * Both maps are checked because one placement id can be registered as an interstitial and as a
     * rewarded agent, and then both receive the event.
     */
    override fun onEvent(placement: Int, event: SAEvent?) {
        interstitialAgents[placement]?.also {
            dispatchEvent(it, event)
        }
        rewardedAgents[placement]?.also {
            dispatchEvent(it, event)
        }
    }

    private fun dispatchEvent(agent: InterstitialAgent, event: SAEvent?) {
        when (event) {
            SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> agent.onAdLoaded()
            SAEvent.adEmpty -> agent.onAdFailedToLoad("No Fill")
            SAEvent.adFailedToLoad -> agent.onAdFailedToLoad("Load failed")
            // Show events reach an agent only after its showAd set isPlaying, so events for a
            // placement that is loaded but not being shown are dropped.
            SAEvent.adShown -> if (agent.isPlaying) agent.onAdShown()
            SAEvent.adClicked -> if (agent.isPlaying) agent.onAdClicked()
            // Not gated on isPlaying; notifyRewarded itself ignores non-rewarded agents.
            SAEvent.adEnded -> agent.notifyRewarded()
            SAEvent.adFailedToShow -> if (agent.isPlaying) agent.showFailed("Fail to show", -1L)
            SAEvent.adClosed -> if (agent.isPlaying) agent.onAdClosed()
            else -> {
            }
        }
    }

    class BannerAgent(
        val placementId: Int,
        val isTestMode: Boolean) : MediationBannerAgent(true), SAInterface {

        // Random view id assigned to each created banner
        private val adId: Int = SAUtils.randomNumberBetween(1000000, 1500000)
        override var view: SABannerAd? = null
        /**
         * Set when a fresh view starts loading and cleared after the first play, so showAd plays
         * each loaded banner once.
         */
        private var pendingPlay = false

        override val network: AdNetwork
            get() = AdNetwork.SuperAwesome

        override val versionInfo: String
            get() = SAVersion.getSDKVersion()

        override fun isAdReady(): Boolean {
                // A null view or a view without an available ad counts as not ready.
                return super.isAdReady() && view?.hasAdAvailable() ?: false
            }

        override fun requestAd(): String? {
            loadedSize = size
            // An already-ready view is reused and reported as loaded without starting a new load.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The previous view is closed on the main thread before a new one replaces it.
            destroyMainThread(view)
            val newView = SABannerAd(CASWeakActivity.get())
            newView.setId(adId)
            newView.setListener(this)
            newView.setTestMode(isTestMode)
            newView.setColorTransparent()
            newView.load(placementId)
            view = newView
            pendingPlay = true
            return super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            if (pendingPlay) {
                view!!.play(CASWeakActivity.get())
                pendingPlay = false
            }
        }

        override fun onDestroyMainThread(target: Any) {
            // Only SABannerAd targets are closed; other targets get just the base behaviour.
            super.onDestroyMainThread(target)
            (target as? SABannerAd)?.close()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun onEvent(placementId: Int, event: SAEvent?) {
            // Events for other placements are ignored.
            if (this.placementId != placementId) return
            when (event) {
                SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> onAdLoaded()
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adClicked -> onAdClicked()
                SAEvent.adFailedToShow -> showFailed("Fail to show", 4000)
                else -> log("Unknown event: $event")
            }
        }
    }

    class InterstitialAgent(
        val placementId: Int,
        val isVideo: Boolean,
        val isRewarded: Boolean) : MediationAgent() {

        /**
         * Set in showAd and cleared in onAdClosed.
         */
        var isPlaying = false

        override val network: AdNetwork
            get() = AdNetwork.SuperAwesome

        override val versionInfo: String
            get() = SAVersion.getSDKVersion()

        override fun isAdReady(): Boolean {
                return if (isVideo) {
                    SAVideoAd.hasAdAvailable(placementId)
                } else {
                    SAInterstitialAd.hasAdAvailable(placementId)
                }
            }

        override fun requestAd(): String? {
            // When an ad is already cached for the placement, loaded is reported at once and no
            // new load is started; the result arrives later through the provider's onEvent.
            if (isAdReady()) {
                onAdLoaded()
            } else if (isVideo) {
                SAVideoAd.load(placementId, CASWeakActivity.get())
            } else {
                SAInterstitialAd.load(placementId, CASWeakActivity.get())
            }
            return null
        }

        override fun onAdClosed() {
            super.onAdClosed()
            isPlaying = false
        }

        override fun showAd() {
            isPlaying = true
            if (isVideo) {
                // Rewarded videos hide the close button, and other videos show it.
                if (isRewarded) SAVideoAd.disableCloseButton()
                else SAVideoAd.enableCloseButton()
                SAVideoAd.play(placementId, CASWeakActivity.get())
            } else {
                SAInterstitialAd.play(placementId, CASWeakActivity.get())
            }
        }

        fun notifyRewarded() {
            // Only rewarded agents report completion when the video ends.
            if (isRewarded) onAdCompleted()
        }
    }
}
