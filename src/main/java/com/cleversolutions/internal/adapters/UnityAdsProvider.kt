/*
 * Connects the mediation framework to the Unity Ads SDK, with this object acting as the SDK
 * listener that initMain registers. Interstitial and rewarded agents request ads through loadAd,
 * which records the agent in placementsInUse under its placement ID and then calls UnityAds.load.
 * Later SDK callbacks look the placement up in that map to report ready, failed or state changes.
 * Show-time callbacks go to adShowingAgent, which showAd sets just before UnityAds.show. Banner
 * agents load through BannerView with their own listener, but they also register in
 * placementsInUse, so onUnityAdsError fails them as well.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.unity3d.ads.UnityAds
import com.unity3d.ads.mediation.IUnityAdsExtendedListener
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

internal class UnityAdsProvider : MediationProvider, IUnityAdsExtendedListener,
    AdsSettings.OptionsListener {

    /**
     * Set by initMain. While it is null, initializeUnityAds fails every agent that asks it to
     * start the SDK.
     */
    private var wrapper: MediationWrapper? = null
    /**
     * The agent whose showAd ran most recently. Finish, start, click and show-error callbacks are
     * routed to it whatever placement they name, and no shown code resets it.
     */
    private var adShowingAgent: InterstitialAgent? = null
    /**
     * Stays empty until prepareSettings fills it. If it is still empty, initMain reports the
     * provider as not initialized.
     */
    private var gameID: String = ""
    /**
     * Holds the agent whose load is pending for each placement ID. Entries leave on no fill,
     * disabled placement, finish, banner load or failure, or all at once after load-related SDK
     * errors.
     */
    private val placementsInUse = HashMap<String, MediationAgent>()

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // Only the first MediationInfo supplies the game ID, and later calls keep it.
        if (gameID.isEmpty()) {
            gameID = info.getString("GameID", "UNITY_GAME_ID")
        }
    }

    @Throws(Throwable::class)
    override fun getVersionAndVerify(): String {
        // Going through reflection means a missing SDK class throws from this call, which the
        // @Throws declaration lets reach the caller.
        return Class.forName("com.unity3d.ads.UnityAds")
            .getMethod("getVersion")
            .invoke(null) as String
    }

    /**
     * Registers listeners but does not call UnityAds.initialize. That call is left to
     * initializeUnityAds on the first ad request.
     */
    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        if (gameID.isEmpty()) {
            wrapper.onInitialized(false, "Game ID Not Found")
            return
        }
        if (!UnityAds.isSupported()) {
            wrapper.onInitialized(false, "Not supported for API")
            return
        }
        wrapper.settings.optionChangedEvent.add(this)
        // Applies the current debug flag at once, because the option listener added above only
        // fires on later changes.
        onNativeDebugChanged(wrapper.settings.debugMode)
        UnityAds.addListener(this)
        wrapper.onInitialized(true)
    }

    override fun onConsentChanged(consent: Boolean) {
        // Consent is written as SDK metadata only when a weak activity instance exists. Otherwise
        // the change is dropped.
        CASWeakActivity.instance?.let { weakActivity ->
            val data = MetaData(weakActivity.context)
            data["gdpr.consent"] = consent
            data.commit()
        }
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        UnityAds.setDebugMode(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Interstitial and rewarded ads share InterstitialAgent and differ only in the setting key
        // and the default placement, "video" versus "rewardedVideo".
        return InterstitialAgent(info.getString("inter_PlacementID", "video"), this)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.getString("reward_PlacementID", "rewardedVideo"), this)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return BannerAgent(info.getString("banner_PlacementID", "banner"), this)
    }

    private fun loadAd(agent: InterstitialAgent) {
        // A placement that is already loading fails the new request
        if (placementsInUse.contains(agent.placementId)) {
            // Removing the entry also detaches the agent that was already loading, so it gets no
            // ready or state callbacks. A third request for that placement then starts a fresh
            // load.
            agent.onAdFailedToLoad("An ad is already loading")
            placementsInUse -= agent.placementId
            return
        }
        // On false, initializeUnityAds has already reported the failure to the agent, so nothing
        // is registered.
        if (!initializeUnityAds(agent)) return
        placementsInUse[agent.placementId] = agent
        UnityAds.load(agent.placementId)
    }

    /**
     * Returns true if the SDK is already initialized, or if initialization was just started.
     * Otherwise it fails the agent and returns false, passing 300f only when the device is
     * unsupported.
     */
    fun initializeUnityAds(agent: MediationAgent): Boolean {
        if (!UnityAds.isInitialized()) {
            val wrapper = wrapper
            when {
                !UnityAds.isSupported() ->
                    agent.onAdFailedToLoad("The current device is not supported", 300f)
                wrapper == null ->
                    agent.onAdFailedToLoad("CAS wrapper not found")
                else -> {
                    val activity = CASWeakActivity.get()
                    wrapper.log("Initialize Unity Ads")
                    // Demo ad mode becomes the SDK's test mode.
                    UnityAds.initialize(activity, gameID, wrapper.manager.isDemoAdMode, true)
                    return true
                }
            }
            return false
        }
        return true
    }

    override fun onUnityAdsReady(placementId: String?) {
        wrapper?.log("Ads Ready placement: $placementId")
        (placementsInUse[placementId] as? InterstitialAgent)?.onAdLoaded()
    }

    override fun onUnityAdsFinish(placementId: String?, finishState: UnityAds.FinishState?) {
        wrapper?.log("Ads finish placement: $placementId state: ${finishState?.name}")
        // Runs only once some agent has been shown. A COMPLETED state reports completion before
        // closing, ERROR reports a show failure, and any other state just closes.
        adShowingAgent?.let {
            placementsInUse.remove(placementId)
            when (finishState) {
                UnityAds.FinishState.COMPLETED -> it.onAdCompleted()
                UnityAds.FinishState.ERROR -> it.showFailed("Show Failed", 0L)
                else -> Unit
            }
            it.onAdClosed()
        }
    }

    override fun onUnityAdsStart(placementId: String?) {
        wrapper?.log("Ads start placement: $placementId")
        adShowingAgent?.onAdShown()
    }

    override fun onUnityAdsClick(placementId: String?) {
        adShowingAgent?.onAdClicked()
    }

    override fun onUnityAdsError(unityAdsError: UnityAds.UnityAdsError?, message: String?) {
        wrapper?.log("Ads Error: ${unityAdsError?.name}: $message")
        // Initialization errors fail every pending load. Invalid-argument and ad-blocker errors do
        // the same with 300f. Any other error is treated as a show failure of adShowingAgent.
        if (unityAdsError == UnityAds.UnityAdsError.NOT_INITIALIZED
            || unityAdsError == UnityAds.UnityAdsError.INITIALIZE_FAILED
            || unityAdsError == UnityAds.UnityAdsError.INIT_SANITY_CHECK_FAIL
        ) {
            // Initialization failed: every pending load fails
            try {
                for (agent in placementsInUse.values) {
                    agent.onAdFailedToLoad("${unityAdsError.name} $message")
                }
            } catch (e: Throwable) {
                // Agents may change the map while it is iterated
                wrapper?.warning("onUnityAdsError throw: ${e.localizedMessage}")
            }
            placementsInUse.clear()
        } else if (unityAdsError == UnityAds.UnityAdsError.INVALID_ARGUMENT
            || unityAdsError == UnityAds.UnityAdsError.AD_BLOCKER_DETECTED
        ) {
            try {
                for (agent in placementsInUse.values) {
                    agent.onAdFailedToLoad("${unityAdsError.name} $message", 300f)
                }
            } catch (e: Throwable) {
                wrapper?.warning("onUnityAdsError throw: ${e.localizedMessage}")
            }
            placementsInUse.clear()
        } else {
            adShowingAgent?.showFailed(
                "${unityAdsError?.name} $message",
                0L
            )
        }
    }

    override fun onUnityAdsPlacementStateChanged(
        placementId: String,
        oldState: UnityAds.PlacementState,
        newState: UnityAds.PlacementState
    ) {
        wrapper?.log("Ads placement '$placementId' State Changed from ${oldState.name} to ${newState.name}")
        // Only placements with a pending load react. NO_FILL fails without a second argument,
        // while DISABLED passes 300f, and both remove the entry.
        placementsInUse[placementId]?.let { agent ->
            when (newState) {
                UnityAds.PlacementState.NO_FILL -> {
                    agent.onAdFailedToLoad("No Fill")
                    placementsInUse -= placementId
                }
                UnityAds.PlacementState.DISABLED -> {
                    agent.onAdFailedToLoad("Disabled placement", 300f)
                    placementsInUse -= placementId
                }
                else -> {
                }
            }
        }
    }

    private class InterstitialAgent(
        val placementId: String,
        val provider: UnityAdsProvider
    ) : MediationAgent() {

        override val network: AdNetwork
            get() = AdNetwork.Unity

        override val versionInfo: String
            get() = UnityAds.getVersion()

        /**
         * Readiness is answered by the SDK for this placement, not tracked by the agent.
         */
        override fun isAdReady(): Boolean
            = UnityAds.isReady(placementId)

        /**
         * The load result arrives later through the provider's listener callbacks, so there is no
         * synchronous error text and null is returned.
         */
        override fun requestAd(): String? {
            provider.loadAd(this)
            return null
        }

        /**
         * Fails fast on a finishing activity. adShowingAgent must be assigned before show so that
         * onUnityAdsStart and the other show callbacks can reach this agent.
         */
        override fun showAd() {
            val activity = CASWeakActivity.get()
            if (activity.isFinishing)
                throw Exception("Target activity is finishing")
            provider.adShowingAgent = this
            UnityAds.show(activity, placementId)
        }
    }

    private class BannerAgent(
        val placement: String,
        val provider: UnityAdsProvider
    ) : MediationBannerAgent(true), BannerView.IListener {

        /**
         * Kept across requests and rebuilt only when it is missing or the requested size differs
         * from loadedSize.
         */
        override var view: BannerView? = null

        override val network: AdNetwork
            get() = AdNetwork.Unity

        override val versionInfo: String
            get() = UnityAds.getVersion()

        override fun onBannerLoaded(bannerAdView: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerFailedToLoad(
            bannerAdView: BannerView?,
            bannerErrorInfo: BannerErrorInfo?
        ) {
            // No fill is reported without a second argument, and other codes pass 120f. Removing
            // the entry keeps later SDK errors from failing this banner again.
            if (bannerErrorInfo?.errorCode == BannerErrorCode.NO_FILL) {
                this.onAdFailedToLoad("No Fill")
            } else {
                this.onAdFailedToLoad(
                    "${bannerErrorInfo?.errorCode?.name}: ${bannerErrorInfo?.errorMessage}",
                    120f)
            }
            provider.placementsInUse -= placement
        }

        override fun onBannerClick(bannerAdView: BannerView?) {
            super.onAdClicked()
        }

        override fun onBannerLeftApplication(bannerAdView: BannerView?) {}

        override fun onAdLoaded() {
            // The entry is cleared before the base class reports the load. This also covers the
            // early return in requestAd when the ad is already ready.
            provider.placementsInUse -= placement
            super.onAdLoaded()
        }

        override fun requestAd(): String? {
            // SmartBanner is refused by returning an error message instead of loading.
            if (size == AdSize.SmartBanner) {
                return "Not supported size"
            }
            if (isAdReady()) {
                onAdLoaded()
                return null
            }

            if (!provider.initializeUnityAds(this)) return null

            val currentView = view
            if (currentView == null || size != loadedSize) {
                // For example, a banner loaded at one size and then requested at another disposes
                // the old view and builds a UnityBannerSize from the new width and height.
                disposeAd()
                view = BannerView(CASWeakActivity.get(), placement,
                    UnityBannerSize(size.width, size.height))
                loadedSize = size
            }
            // Non-null here, because the view either already existed or was just created above.
            val bannerView = view!!
            provider.placementsInUse[placement] = this
            bannerView.listener = this
            bannerView.load()

            return super.requestAd()
        }

        override fun disposeAd() {
            // The view is released and set to null, so the next requestAd has to build a new one.
            super.disposeAd()
            destroyMainThread(view)
            view?.destroy()
            view = null
        }
    }
}
