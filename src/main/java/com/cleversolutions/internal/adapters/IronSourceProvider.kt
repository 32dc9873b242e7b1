/*
 * Connects the IronSource demand-only SDK to the mediation layer: it resolves the app key, creates
 * agents for banner, interstitial and rewarded ads, and forwards SDK callbacks back to them.
 * initMain stores the wrapper, hooks activity lifecycle and settings changes, registers this
 * object as the interstitial and rewarded listener, and starts the SDK for those two units.
 * Interstitial and rewarded callbacks carry an instance id that selects the agent from interAgents
 * or rewardedAgents, so each id maps to at most one agent. The single BannerAgent is its own
 * listener and initializes the banner unit in its constructor, using the shared appId held at that
 * moment.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.DebugLogger
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

class IronSourceProvider : MediationProvider,
    AdsSettings.OptionsListener, ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener, Application.ActivityLifecycleCallbacks, LogListener {

    /**
     * Class.forName throws ClassNotFoundException when the IronSource utils class is absent, so
     * this call fails instead of returning a version.
     */
    override fun getVersionAndVerify(): String {
        val utils = Class.forName("com.ironsource.mediationsdk.utils.IronSourceUtils")
        val method = utils.getMethod("getSDKVersion")
        return method.invoke(null) as String
    }

    private var wrapper: MediationWrapper? = null
    private var bannerAgent: BannerAgent? = null
    /**
     * Keyed by the id read in initInterstitial. Callbacks whose id has no entry here are ignored.
     */
    private val interAgents = LinkedHashMap<String, InterstitialAgent>()
    private val rewardedAgents = LinkedHashMap<String, RewardedAgent>()
    /**
     * Empty until prepareSettings or initMain assigns it. A BannerAgent created before either
     * receives the empty value.
     */
    private var appId = ""

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // A key already known to the wrapper wins, and then neither appId nor the wrapper is
        // changed here.
        if (wrapper.findAppIDForNetwork(AdNetwork.IronSource).isNullOrEmpty()) {
            appId = info.getString("appId", "IRONSOURCE_APP_KEY")
            wrapper.setAppIdForNetwork(AdNetwork.IronSource, appId)
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Any failure while reading the placement falls back to an empty placement id.
        val placementId = try {
            info.getString("banner_Placement", "")
        } catch (ignored: Throwable) {
            ""
        }
        // Only one banner agent is allowed per provider, and a second call throws.
        return bannerAgent.let { old ->
            if (old == null) BannerAgent(placementId, appId, CASWeakActivity.get()).also { bannerAgent = it }
            else throw Exception("Already exist")
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // A missing id defaults to "0". A repeated id throws rather than replacing the agent that
        // callbacks already reach through this map.
        val id = info.getString("inter_Id", "0")
        return interAgents[id].let { old ->
            if (old == null) InterstitialAgent(id).also { interAgents[id] = it }
            else throw Exception("ID $id already exist")
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val id = info.getString("reward_Id", "0")
        return rewardedAgents[id].let { old ->
            if (old == null) RewardedAgent(id).also { rewardedAgents[id] = it }
            else throw Exception("ID $id already exist")
        }
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        val appId = wrapper.findAppIDForNetwork(AdNetwork.IronSource)
        // Returning here leaves listeners unregistered and the SDK not started, after reporting
        // the failure to the wrapper.
        if (appId.isNullOrEmpty()) {
            wrapper.onInitialized(false, "Empty App ID")
            return
        }
        this.appId = appId
        val activity = CASWeakActivity.get()

        try {
            // A failure here only produces a warning, and initialization continues.
            val id = IronSource.getAdvertiserId(activity)
            if (id.isNullOrEmpty()) IronSource.setUserId("userId")
            else IronSource.setUserId(id)
        } catch (t: Throwable) {
            wrapper.warning("Error on get Advertiser ID: ${t.localizedMessage}")
        }

        // After this, onActivityResumed and onActivityPaused forward every resume and pause in the
        // application to the SDK.
        activity.application.registerActivityLifecycleCallbacks(this)

        IronSource.setISDemandOnlyInterstitialListener(this)
        IronSource.setISDemandOnlyRewardedVideoListener(this)
        // Banner is not listed here; BannerAgent's init block passes AD_UNIT.BANNER separately.
        val types = arrayOf(IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO)
        IronSource.initISDemandOnly(activity, appId, *types)

        // Applies the current consent and debug settings once, then subscribes to later changes
        // through onConsentChanged and onNativeDebugChanged.
        onConsentChanged(wrapper.settings.consent)
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)

        wrapper.onInitializeDelayed(2000)
    }

    /**
     * Only the message is passed to the wrapper log. The tag and level are dropped, and nothing is
     * logged before initMain sets the wrapper.
     */
    override fun onLog(tag: IronSourceLogger.IronSourceTag?, message: String?, logLevel: Int) {
        if (message != null) wrapper?.log(message)
    }

    override fun onNativeDebugChanged(enabled: Boolean) {
        IronSource.setAdaptersDebug(enabled)
        // The SDK log listener is set only when debug is enabled.
        if (enabled) {
            // Route native SDK logs to this provider
            IronSource.setLogListener(this)
        }
    }

    override fun onMuteAdSoundsChanged(mute: Boolean) {
    }

    override fun onConsentChanged(consent: Boolean) {
        IronSource.setConsent(consent)
    }

    // Maps IronSource error codes to load failure messages
    private fun reportLoadError(agent: MediationAgent, error: IronSourceError?) {
        // A null error falls to the else branch with a null message. Error 600, for example,
        // reports its own message together with 10F, while 509 reports only "No Fill".
        when(error?.errorCode) {
            509, 510, 606, 610, 1004 -> agent.onAdFailedToLoad("No Fill")
            527, 506 -> agent.onAdFailedToLoad(error.errorMessage, 120F)
            600 -> agent.onAdFailedToLoad(error.errorMessage, 10F)
            520 -> agent.onAdFailedToLoad("No Internet")
            else -> agent.onAdFailedToLoad(error?.errorMessage)
        }
    }

    override fun isEarlyInit() = false



    // Banner Logic

    private inner class BannerAgent(val placementId: String,
                                    appId: String, activity: Activity)
        : MediationBannerAgent(false), BannerListener {

        /**
         * The layout is released both on the main thread and through the SDK, and the reference is
         * cleared so the next request creates a new banner.
         */
        override fun disposeAd() {
            super.disposeAd()
            view?.let { view ->
                destroyMainThread(view)
                IronSource.destroyBanner(view)
                this.view = null
            }
        }

        override val network: AdNetwork
            get() = AdNetwork.IronSource

        override val versionInfo: String get() {
            return IronSourceUtils.getSDKVersion()
        }

        /**
         * Width of the last banner layout created, and 0 before any request.
         */
        private var lastWidth = 0

        override fun requestAd(): String? {
            // SmartBanner and heights under 50 are rejected.
            if (size == AdSize.SmartBanner || size.height < 50)
                return "NotSupportedSize"
            // Same width as before, with an ad ready: it reports loaded at once and creates
            // nothing. At 320x50 twice, the second request reuses the first layout if it is ready.
            if (lastWidth == size.width) {
                loadedSize = size
                if (isAdReady()) {
                    onAdLoaded()
                    return null
                }
            }
            lastWidth = size.width
            // Width 320 uses the predefined ISBannerSize.BANNER. Any other width builds
            // ISBannerSize(width, height), e.g. 728x90 gives ISBannerSize(728, 90).
            val adSize = if (size.width == 320) ISBannerSize.BANNER else ISBannerSize(size.width, size.height)
            // Any previous layout is destroyed before a new one replaces it. Errors are only
            // logged, so the request goes on.
            view?.let { try { IronSource.destroyBanner(it) } catch (e: Throwable) {
                DebugLogger.e("IronSource banner destroy previous", e)
            } }
            val banner = IronSource.createBanner(CASWeakActivity.get(), adSize)
            banner.setBannerListener(this)
            // Detaches the current view before the new banner is assigned to view.
            detachView()
            view = banner
            IronSource.loadBanner(banner, placementId)
            // The load result arrives later through onBannerAdLoaded or onBannerAdLoadFailed, and
            // the base implementation's value is returned.
            return super.requestAd()
        }

        override var view: IronSourceBannerLayout? = null

        override fun onBannerAdLoaded() {
            onAdLoaded()
        }

        override fun onBannerAdLoadFailed(error: IronSourceError?) {
            reportLoadError(this, error)
        }

        override fun onBannerAdClicked() {
            onAdClicked()
        }

        override fun onBannerAdScreenPresented() {
            log("ScreenPresented")
        }

        override fun onBannerAdScreenDismissed() {
            log("ScreenDismissed")
        }

        override fun onBannerAdLeftApplication() {
            log("AdLeftApplication")
        }

        init {
            // Runs when the agent is constructed, so it uses the appId and activity passed in by
            // initBanner.
            IronSource.init(activity, appId, IronSource.AD_UNIT.BANNER)
        }
    }



    // Interstitial Logic

    private class InterstitialAgent(val id: String)
        : MediationAgent() {

        override val network: AdNetwork
            get() = AdNetwork.IronSource

        override val versionInfo: String get() {
            return IronSourceUtils.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            // A connection is required first, and only then is readiness checked through the
            // main-thread path.
            return CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            // Readiness is asked of the SDK for this instance id, not tracked locally.
            return IronSource.isISDemandOnlyInterstitialReady(id)
        }

        override fun requestAd(): String? {
            IronSource.loadISDemandOnlyInterstitial(id)
            return null
        }

        override fun showAd() {
            IronSource.showISDemandOnlyInterstitial(id)
        }
    }

    override fun onInterstitialAdReady(id: String?) {
        interAgents[id]?.onAdLoaded()
    }

    override fun onInterstitialAdLoadFailed(id: String?, error: IronSourceError?) {
        interAgents[id]?.let { reportLoadError(it, error) }
    }

    override fun onInterstitialAdOpened(id: String?) {
        interAgents[id]?.onAdShown()
    }

    /**
     * A show failure is reported as a warning and then as a close, so the agent leaves the showing
     * state.
     */
    override fun onInterstitialAdShowFailed(id: String?, error: IronSourceError?) {
        interAgents[id]?.let {
            it.warning("Show Failed ${error?.errorMessage}")
            it.onAdClosed()
        }
    }

    override fun onInterstitialAdClicked(id: String?) {
        interAgents[id]?.onAdClicked()
    }

    override fun onInterstitialAdClosed(id: String?) {
        interAgents[id]?.onAdClosed()
    }



    // Rewarded Logic

    private class RewardedAgent(val id: String)
        : MediationAgent() {

        override val network: AdNetwork
            get() = AdNetwork.IronSource

        override val versionInfo: String get() {
            return IronSourceUtils.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            return CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return IronSource.isISDemandOnlyRewardedVideoAvailable(id)
        }

        override fun requestAd(): String? {
            IronSource.loadISDemandOnlyRewardedVideo(id)
            return null
        }

        override fun showAd() {
            IronSource.showISDemandOnlyRewardedVideo(id)
        }
    }

    /**
     * Each rewarded callback uses the same id lookup as the interstitial ones.
     */
    override fun onRewardedVideoAdLoadSuccess(id: String?) {
        rewardedAgents[id]?.onAdLoaded()
    }

    override fun onRewardedVideoAdLoadFailed(id: String?, error: IronSourceError?) {
        rewardedAgents[id]?.let { reportLoadError(it, error) }
    }

    override fun onRewardedVideoAdOpened(id: String?) {
        rewardedAgents[id]?.onAdShown()
    }

    /**
     * The SDK reward event is reported as completion of the ad.
     */
    override fun onRewardedVideoAdRewarded(id: String?) {
        rewardedAgents[id]?.onAdCompleted()
    }

    /**
     * As with interstitials, a failed show is reported as a close after a warning.
     */
    override fun onRewardedVideoAdShowFailed(id: String?, error: IronSourceError?) {
        rewardedAgents[id]?.let {
            it.warning("Show Failed ${error?.errorMessage}")
            it.onAdClosed()
        }
    }

    override fun onRewardedVideoAdClicked(id: String?) {
        rewardedAgents[id]?.onAdClicked()
    }

    override fun onRewardedVideoAdClosed(id: String?) {
        rewardedAgents[id]?.onAdClosed()
    }



    // Activity Lifecycle Logic
    
    override fun onActivityResumed(activity: Activity) {
        try {
            // Activities whose local class name starts with the IronSource SDK package are not
            // forwarded. Exceptions are logged so the lifecycle callback never throws.
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                IronSource.onResume(activity)
            }
        } catch (e: Throwable) {
            DebugLogger.e("IronSource", e)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            // Same filter and error handling as onActivityResumed.
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                IronSource.onPause(activity)
            }
        } catch (e: Throwable) {
            DebugLogger.e("IronSource", e)
        }
    }

    /**
     * The remaining lifecycle events have no effect.
     */
    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

}
