package com.cleversolutions.internal.adapters

import android.app.Activity
import android.app.Application
import android.content.Context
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
import com.ironsource.mediationsdk.utils.IronSourceUtils
import f.m.b.d.i.k_2
import f.o.c.i0
import f.o.c.j0
import f.o.c.k0
import f.o.c.w
import f.o.c.y

class IronSourceProvider : MediationProvider,
    AdsSettings.OptionsListener, f.o.c.t1.i_2,
    f.o.c.t1.j_2, Application.ActivityLifecycleCallbacks, f.o.c.r1.f_2 {

    override fun getVersionAndVerify(): String {
        // The SDK version is read through reflection; if the class is absent, the
        // ClassNotFoundException propagates to the caller.
        val utils = Class.forName("com.ironsource.mediationsdk.utils.IronSourceUtils")
        val method = utils.getMethod("getSDKVersion")
        val ob = method.invoke(null)
        return ob as String
    }

    private var wrapper: MediationWrapper? = null
    private var bannerAgent: BannerAgent? = null
    private val interAgents = LinkedHashMap<String, InterstitialAgent>()
    private val rewardedAgents = LinkedHashMap<String, RewardedAgent>()
    private var appId = ""

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // An app id already registered with the wrapper wins; this provider's value is stored only
        // when none exists.
        if (wrapper.findAppIDForNetwork(AdNetwork.IronSource).isNullOrEmpty()) {
            appId = info.getString("appId", "IRONSOURCE_APP_KEY")
            wrapper.setAppIdForNetwork(AdNetwork.IronSource, appId)
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val placementId = try {
            info.getString("banner_Placement", "")
        } catch (ignored: Throwable) {
            ""
        }
        // Only one banner agent may exist per provider, and a second call throws. If the placement
        // lookup throws, the placement falls back to "".
        return bannerAgent.let { old ->
            if (old == null) BannerAgent(placementId, appId, CASWeakActivity.get()!!).also { bannerAgent = it }
            else throw Exception("Already exist")
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val id = info.getString("inter_Id", "0")
        // Agents are keyed by id, and a duplicate id throws. Units with no "inter_Id" all default
        // to "0", so a second such unit fails.
        return interAgents[id].let { old ->
            if (old == null) InterstitialAgent(id).also { interAgents[id] = it }
            else throw Exception("ID $id already exist")
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val id = info.getString("reward_Id", "0")
        // Same rule as interstitials: duplicate ids throw, and a missing "reward_Id" defaults to
        // "0".
        return rewardedAgents[id].let { old ->
            if (old == null) RewardedAgent(id).also { rewardedAgents[id] = it }
            else throw Exception("ID $id already exist")
        }
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        val appId = wrapper.findAppIDForNetwork(AdNetwork.IronSource)
        // An empty app id reports failure and returns before any callbacks or listeners are
        // registered.
        if (appId.isNullOrEmpty()) {
            wrapper.onInitialized(false, "Empty App ID")
            return
        }
        this.appId = appId
        val activity = CASWeakActivity.get()!!

        try {
            val id = k0.o().a(activity as Context)
            // When the lookup returns null or empty, the literal "userId" is passed instead. Any
            // error only produces a warning, and initialization continues.
            if (id.isNullOrEmpty()) k0.o().e("userId")
            else k0.o().e(id)
        } catch (t: Throwable) {
            wrapper.warning("Error on get Advertiser ID: ${t.localizedMessage}")
        }

        activity.application.registerActivityLifecycleCallbacks(this)

        k0.o().a(this as f.o.c.t1.i_2)
        k0.o().a(this as f.o.c.t1.j_2)
        // Banner is not listed here; BannerAgent's init block passes i0.BANNER separately.
        val types = arrayOf(i0.INTERSTITIAL, i0.REWARDED_VIDEO)
        k0.o().a(activity, appId, *types)

        // Current consent and debug values are applied right away, then later changes arrive
        // through the option listener.
        onConsentChanged(wrapper.settings.getConsent())
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)

        // Initialization is reported after a fixed delay of 2000, not from a callback.
        wrapper.onInitializeDelayed(2000)
    }

    override fun onLog(tag: f.o.c.r1.d_2.a?, message: String?, logLevel: Int) {
        // Messages are dropped while message is null, and also before initMain has set wrapper.
        if (message != null) wrapper?.log(message)
    }

    override fun onNativeDebugChanged(enabled: Boolean) {
        val ironSourceInstance = k0.o()
        ironSourceInstance.a(enabled)
        if (enabled) {
            // Route native SDK logs to this provider
            ironSourceInstance.h.c = this
            ironSourceInstance.f_4.a(f.o.c.r1.d_2.a.API,
                "setLogListener(LogListener:" + IronSourceProvider::class.java.simpleName + ")", 1)
        }
    }

    /**
     * Mute changes are intentionally ignored.
     */
    override fun onMuteAdSoundsChanged(mute: Boolean) {
    }

    override fun onConsentChanged(consent: Boolean) {
        k0.o().b(consent)
    }

    // Maps IronSource error codes to load failure messages
    private fun reportLoadError(agent: MediationAgent, error: f.o.c.r1.c_2?) {
        // A null error falls through to the else branch, which passes a null message. Codes
        // 527/506 and 600 also pass 120F and 10F respectively.
        when(error?.b) {
            509, 510, 606, 610, 1004 -> agent.onAdFailedToLoad("No Fill")
            527, 506 -> agent.onAdFailedToLoad(error.a_5, 120F)
            600 -> agent.onAdFailedToLoad(error.a_5, 10F)
            520 -> agent.onAdFailedToLoad("No Internet")
            else -> agent.onAdFailedToLoad(error?.a_5)
        }
    }

    override fun isEarlyInit() = false



    // Banner Logic

    private inner class BannerAgent(val placementId: String,
                                    appId: String, activity: Activity)
        : MediationBannerAgent(false), f.o.c.t1.b {

        override fun disposeAd() {
            super.disposeAd()
            view?.let { view ->
                destroyMainThread(view)
                k_2.a(view)
                // Clearing view makes the next requestAd create a new banner instead of reusing
                // the destroyed one.
                this.view = null
            }
        }

        override val network: AdNetwork
            get() = AdNetwork.IronSource

        override fun getVersionInfo(): String {
            return IronSourceUtils.getSDKVersion()
        }

        private var lastWidth = 0

        override fun requestAd(): String? {
            // SmartBanner and heights under 50 are rejected, because every banner below is
            // requested at height 50.
            if (size == AdSize.SmartBanner || size.height < 50)
                return "NotSupportedSize"
            // With an unchanged width and a ready ad, the load is reported from the existing view
            // and no new banner is created. lastWidth is updated only after this check, so any
            // width change forces a fresh view.
            if (lastWidth == size.width) {
                loadedSize = size
                if (isAdReady()) {
                    onAdLoaded()
                    return null
                }
            }
            lastWidth = size.width
            // Width 320 uses the predefined w.d. Any other width builds w(width, 50), e.g. 728
            // gives w(728, 50).
            val adSize = if (size.width == 320) w.d else w(size.width, 50)
            // A failure while destroying the previous view is only logged, so the new request
            // still goes ahead.
            view?.let { try { k_2.a(it) } catch (e: Throwable) {
                DebugLogger.e("IronSource banner destroy previous", e)
            } }
            val instance = k0.o()
            val context = CASWeakActivity.get()
            instance.f_4.a(f.o.c.r1.d_2.a.API, "createBanner()", 1)
            val banner: j0? = if (context == null) {
                instance.f_4.a(f.o.c.r1.d_2.a.API,"createBanner() : Activity cannot be null", 3)
                null
            } else {
                f.o.c.v1.c_2.b().c(context)
                j0(context, adSize)
            }
            banner!!.setBannerListener(this)
            // The old view is detached before the field is replaced, so it is not left attached
            // with no reference to it.
            detachView()
            view = banner
            k0.o().a(banner, placementId)
            return super.requestAd()
        }

        private var view: j0? = null

        override fun getView() = view

        override fun onBannerAdLoaded() {
            onAdLoaded()
        }

        override fun onBannerAdLoadFailed(error: f.o.c.r1.c_2?) {
            reportLoadError(this, error)
        }

        override fun onBannerAdClicked() {
            onAdClicked()
        }

        fun onBannerAdScreenPresented() {
            log("ScreenPresented")
        }

        fun onBannerAdScreenDismissed() {
            log("ScreenDismissed")
        }

        fun onBannerAdLeftApplication() {
            log("AdLeftApplication")
        }

        init {
            // Runs at construction, so it happens once, on the first and only initBanner call.
            k0.o().a(activity, appId, false, i0.BANNER)
        }
    }



    // Interstitial Logic

    private class InterstitialAgent(val id: String)
        : MediationAgent() {

        override val network: AdNetwork
            get() = AdNetwork.IronSource

        override fun getVersionInfo(): String {
            return IronSourceUtils.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            // Network connectivity is checked first, so the main-thread readiness check is skipped
            // while offline.
            return CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return k0.o().c(id)
        }

        override fun requestAd(): String? {
            k0.o().a(id, null)
            return null
        }

        override fun showAd() {
            val instance = k0.o()
            instance.f_4.a(f.o.c.r1.d_2.a.API, "showISDemandOnlyInterstitial() instanceId=$id", 1)
            try {
                // When instance.D is false, only an error is logged; neither a show nor a failure
                // is reported for this id.
                if (!instance.D) {
                    instance.f_4.a(f.o.c.r1.d_2.a.API,
                        "Interstitial was initialized in mediation mode. Use showInterstitial instead", 3)
                } else {
                    val manager = instance.T
                    if (manager == null) {
                        instance.f_4.a(f.o.c.r1.d_2.a.API, "Interstitial video was not initiated", 3)
                        // Passes this id with an error built from code 508.
                        y.b.b(id, f.o.c.r1.c_2(508, "Interstitial video was not initiated"))
                    } else {
                        manager.b(id)
                    }
                }
            } catch (e: Exception) {
                instance.f_4.a(f.o.c.r1.d_2.a.API, "showISDemandOnlyInterstitial", e)
                y.b.b(id,
                    k_2.a("showISDemandOnlyInterstitial can't be called before the Interstitial ad unit initialization completed successfully",
                        "Interstitial"))
            }
        }
    }

    override fun onInterstitialAdReady(id: String?) {
        // Callbacks with null or unknown ids are ignored.
        interAgents[id]?.onAdLoaded()
    }

    override fun onInterstitialAdLoadFailed(id: String?, error: f.o.c.r1.c_2?) {
        interAgents[id]?.let { reportLoadError(it, error) }
    }

    override fun onInterstitialAdOpened(id: String?) {
        interAgents[id]?.onAdShown()
    }

    override fun onInterstitialAdShowFailed(id: String?, error: f.o.c.r1.c_2?) {
        // A show failure logs a warning and then closes the agent, so listeners see a close rather
        // than a separate failure event.
        interAgents[id]?.let {
            it.warning("Show Failed ${error?.a_5}")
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

        override fun getVersionInfo(): String {
            return IronSourceUtils.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            return CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return k0.o().d(id)
        }

        override fun requestAd(): String? {
            k0.o().b(id, null)
            return null
        }

        override fun showAd() {
            k0.o().f(id)
        }
    }

    override fun onRewardedVideoAdLoadSuccess(id: String?) {
        rewardedAgents[id]?.onAdLoaded()
    }

    override fun onRewardedVideoAdLoadFailed(id: String?, error: f.o.c.r1.c_2?) {
        rewardedAgents[id]?.let { reportLoadError(it, error) }
    }

    override fun onRewardedVideoAdOpened(id: String?) {
        rewardedAgents[id]?.onAdShown()
    }

    override fun onRewardedVideoAdRewarded(id: String?) {
        rewardedAgents[id]?.onAdCompleted()
    }

    override fun onRewardedVideoAdShowFailed(id: String?, error: f.o.c.r1.c_2?) {
        rewardedAgents[id]?.let {
            it.warning("Show Failed ${error?.a_5}")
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
            // Activities whose local class name starts with "com.ironsource.sdk." are skipped, so
            // only the app's own activities are forwarded. Exceptions are logged and never
            // rethrown from this lifecycle callback.
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                k0.o().b(activity)
            }
        } catch (e: Throwable) {
            DebugLogger.e("IronSource", e)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            // Same prefix filter as in onActivityResumed, so resume and pause are forwarded for
            // the same set of activities.
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                k0.o().a(activity)
            }
        } catch (e: Throwable) {
            DebugLogger.e("IronSource", e)
        }
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

}
