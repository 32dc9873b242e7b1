/*
 * Connects the Audience Network SDK to a mediation layer: the provider starts the SDK, then
 * creates one agent per ad format, and each agent wraps a single SDK ad object. initMain keeps the
 * wrapper, and onInitialized later reports the SDK's asynchronous init result to it. Each agent
 * turns SDK listener callbacks into the base class's loaded, failed, clicked, shown, closed and
 * completed events. Agents build their SDK ads against CASWeakActivity and pass old ads to
 * destroyMainThread before dropping their reference.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSettings
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BuildConfig
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

internal class FacebookProvider : MediationProvider,
    AudienceNetworkAds.InitListener {

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
    }

    /**
     * The version is read by reflection, so if the SDK is absent from the classpath, Class.forName
     * throws instead of returning a value; get(null) works because VERSION_NAME is a static field.
     */
    override fun getVersionAndVerify(): String {
        val sdkClass = Class.forName("com.facebook.ads.BuildConfig")
        val versionField = sdkClass.getField("VERSION_NAME")
        return versionField.get(null) as String
    }

    /**
     * Stays null until initMain runs, so a callback arriving before then reports nothing.
     */
    private var listener: MediationWrapper? = null

    override fun initMain(wrapper: MediationWrapper) {
        listener = wrapper
        // The !! throws a NullPointerException when no CASWeakActivity instance exists yet.
        val context = CASWeakActivity.instance!!.context
        // Test and debug settings must be applied before initialize() so the SDK starts in demo
        // mode.
        if (wrapper.manager.isDemoAdMode) {
            AdSettings.setTestMode(true)
            AdSettings.setDebugBuild(true)
            AdSettings.turnOnSDKDebugger(context)
        }
        AudienceNetworkAds.buildInitSettings(context).withInitListener(this).initialize()
    }

    override fun onInitialized(result: AudienceNetworkAds.InitResult?) {
        // A null result counts as a failure, and "Internal error" is used when the SDK gives no
        // message.
        if (result != null && result.isSuccess) {
            listener?.onInitialized(true)
        } else listener?.onInitialized(false, result?.message ?: "Internal error")
    }

    override fun isEarlyInit(): Boolean = false

    /**
     * Each format reads its own placement key and falls back to the given default when the key is
     * absent.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent
            = BannerAgent(info.getString("banner_PlacementID", "YOUR_PLACEMENT_ID"))

    override fun initInterstitial(info: MediationInfo): MediationAgent
            = InterstitialAgent(info.getString("inter_PlacementID", "YOUR_PLACEMENT_ID"))

    override fun initRewarded(info: MediationInfo): MediationAgent
            = RewardedAgent(info.getString("reward_PlacementID", "YOUR_PLACEMENT_ID"))

    /**
     * Keeps one AdView that requestAd reuses while the requested size stays the same.
     */
    class BannerAgent(val placement: String) : MediationBannerAgent(canSetView = true),
        AdListener {
        override var view: AdView? = null

        override val versionInfo: String get() {
            return BuildConfig.VERSION_NAME
        }

        override val network: AdNetwork get() = AdNetwork.Facebook

        // Impressions are not forwarded; the empty body only satisfies the listener interface.
        override fun onLoggingImpression(ad: Ad?) {
        }

        override fun onError(ad: Ad, adError: AdError?) {
            onAdFailedToLoad(adError?.errorMessage)
        }

        override fun onAdLoaded(ad: Ad) {
            onAdLoaded()
        }

        override fun onAdClicked(ad: Ad) {
            onAdClicked()
        }

        override fun requestAd(): String? {
            // SmartBanner is rejected with an error string, and no SDK load starts.
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            // A size change drops the current view, so the ready check below sees no view and a
            // view of the new size is built.
            if (size != loadedSize) disposeAd()
            loadedSize = size
            // With a second request at the same size and a valid view, onAdLoaded fires at once
            // and null is returned with no new SDK load.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The AdView is reused across requests of the same size; its height is the Facebook
            // size that fits the requested height.
            val view = view ?: AdView(
                    CASWeakActivity.get(), placement, when {
                        // For example, a height of 250 maps to RECTANGLE_HEIGHT_250, 100 maps to
                        // BANNER_HEIGHT_90, and 60 maps to BANNER_HEIGHT_50.
                        size.height >= 250 -> com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250
                        size.height >= 90 -> com.facebook.ads.AdSize.BANNER_HEIGHT_90
                        else -> com.facebook.ads.AdSize.BANNER_HEIGHT_50
                    }
            ).also {
                view = it
            }
            // The listener is attached through each load config, so onAdLoaded and onError come
            // back to this agent.
            view.loadAd(view.buildLoadAdConfig().withAdListener(this).build())
            return super.requestAd()
        }

        // The checks short-circuit in order, so a null view returns false before the main-thread
        // check runs.
        override fun isAdReady(): Boolean = super.isAdReady() && view != null && checkAdReadyMainThread()

        // An invalidated view counts as not ready even though the reference still exists.
        override fun isAdReadyMainThread(): Boolean = view?.isAdInvalidated?.not() ?: false

        // The target is typed Any; only an AdView is destroyed here, and any other type goes to
        // the base class alone.
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? AdView)?.destroy()
        }

        // Clearing the reference after destroying it makes the next requestAd build a fresh
        // AdView.
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }
    }

    class InterstitialAgent(val placement: String) : MediationAgent(),
        InterstitialAdListener {
        var view: InterstitialAd? = null

        override val versionInfo: String get() {
            return BuildConfig.VERSION_NAME
        }

        override val network: AdNetwork get() = AdNetwork.Facebook

        override fun onLoggingImpression(ad: Ad?) {
        }

        override fun onError(ad: Ad, adError: AdError?) {
            onAdFailedToLoad(adError?.errorMessage)
        }

        override fun onAdLoaded(ad: Ad) {
            onAdLoaded()
        }

        override fun onAdClicked(ad: Ad) {
            onAdClicked()
        }

        override fun onInterstitialDismissed(ad: Ad) {
            onAdClosed()
        }

        override fun onInterstitialDisplayed(ad: Ad) {
            onAdShown()
        }

        override fun requestAd(): String? {
            // Each request builds a new ad object and replaces the reference; the previous one is
            // destroyed.
            destroyMainThread(view)
            // Returning null means the load has started; its outcome arrives later through
            // onAdLoaded or onError.
            view = InterstitialAd(CASWeakActivity.get(), placement).also {
                it.loadAd(it.buildLoadAdConfig().withAdListener(this).build())
            }
            return null
        }

        override fun showAd() {
            // Precondition: a view must exist. After disposeAd, or before any request, the !!
            // throws.
            view!!.show()
        }

        override fun isAdReady(): Boolean = view != null && checkAdReadyMainThread()

        /**
         * Readiness needs both a finished load and a view that is not invalidated.
         */
        override fun isAdReadyMainThread(): Boolean = view?.run { isAdLoaded && !isAdInvalidated } ?: false

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? InterstitialAd)?.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }
    }

    /**
     * Follows the same lifecycle as the interstitial agent, plus a separate completion event.
     */
    class RewardedAgent(val placement: String) : MediationAgent(),
        RewardedVideoAdListener {
        var view: RewardedVideoAd? = null

        override val versionInfo: String get() {
            return BuildConfig.VERSION_NAME
        }

        override val network: AdNetwork get() = AdNetwork.Facebook

        override fun onLoggingImpression(ad: Ad?) {
        }

        override fun onError(ad: Ad, adError: AdError?) {
            onAdFailedToLoad(adError?.errorMessage)
        }

        override fun onAdLoaded(ad: Ad) {
            onAdLoaded()
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onRewardedVideoClosed() {
            onAdClosed()
        }

        /**
         * Completion is reported apart from closing, so onAdCompleted and onAdClosed reach the
         * base class as distinct events.
         */
        override fun onRewardedVideoCompleted() {
            onAdCompleted()
        }

        override fun requestAd(): String? {
            // The previous rewarded ad is destroyed before a new one replaces the reference, so
            // only one SDK object is held at a time.
            destroyMainThread(view)
            view = RewardedVideoAd(CASWeakActivity.get(), placement).also {
                it.loadAd(it.buildLoadAdConfig().withAdListener(this).build())
            }
            return null
        }

        override fun showAd() {
            // Throws if no ad has been requested or the agent was disposed; check isAdReady first.
            view!!.show()
        }

        override fun isAdReady(): Boolean = view != null && checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean = view?.run { isAdLoaded && !isAdInvalidated } ?: false

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? RewardedVideoAd)?.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            // Clearing the reference makes isAdReady return false until the next requestAd.
            view = null
        }
    }
}
