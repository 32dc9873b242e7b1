/*
 * Adapts the Chartboost SDK to the mediation provider contract by turning Chartboost's
 * location-keyed callbacks into load, show, click and close events on agents. prepareSettings must
 * store the app id and signature before initMain runs. initMain starts the SDK and makes this
 * object the global delegate, and didInitialize later reports readiness to the wrapper.
 * Interstitial and rewarded agents sit in two maps keyed by location, because the delegate
 * callbacks carry only a location. Each BannerAgent instead builds its own ChartboostBanner on the
 * main thread and listens to it directly.
 */
package com.cleversolutions.internal.adapters

import android.view.Gravity
import android.widget.FrameLayout
import com.chartboost.sdk.Banner.BannerSize
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostBanner
import com.chartboost.sdk.ChartboostBannerListener
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Events.ChartboostCacheError
import com.chartboost.sdk.Events.ChartboostCacheEvent
import com.chartboost.sdk.Events.ChartboostClickError
import com.chartboost.sdk.Events.ChartboostClickEvent
import com.chartboost.sdk.Events.ChartboostShowError
import com.chartboost.sdk.Events.ChartboostShowEvent
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean

internal class ChartboostProvider : ChartboostDelegate(), MediationProvider, AdsSettings.OptionsListener {

    /**
     * Each map holds at most one agent per location, and initInterstitial and initRewarded throw
     * on a second one. A null or unknown location in a callback finds no agent, so that event is
     * dropped.
     */
    private val interAgents = mutableMapOf<String, InterstitialAgent>()
    private val rewardAgents = mutableMapOf<String, RewardedAgent>()

    private var listener: MediationWrapper? = null

    override fun isEarlyInit(): Boolean {
        return true
    }

    /**
     * Both values stay empty until prepareSettings fills them, and initMain refuses to start the
     * SDK while either one is empty.
     */
    private var appId = ""
    private var appSignature = ""

    /**
     * Falls back to "Default" both when the field is missing and when reading it throws, so an
     * agent always gets a location string.
     */
    private fun getLocation(info: MediationInfo, field: String): String {
        return try {
            info.getString(field, "Default")
        } catch (ignored: Throwable) {
            "Default"
        }
    }

    override fun didCacheInterstitial(location: String?) {
        interAgents[location]?.onAdLoaded()
    }

    override fun willDisplayInterstitial(location: String?) {}

    override fun didCacheRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdLoaded()
    }

    override fun willDisplayVideo(location: String?) {}

    override fun didCompleteInterstitial(location: String?) {}

    override fun didClickInterstitial(location: String?) {
        interAgents[location]?.onAdClicked()
    }

    override fun didClickRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdClicked()
    }

    /**
     * A close and a dismiss for the same location are both forwarded as onAdClosed.
     */
    override fun didCloseInterstitial(location: String?) {
        interAgents[location]?.onAdClosed()
    }

    override fun didCloseRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdClosed()
    }

    /**
     * The reward amount is not used; only the completion itself is forwarded.
     */
    override fun didCompleteRewardedVideo(location: String?, reward: Int) {
        rewardAgents[location]?.onAdCompleted()
    }

    override fun didDismissInterstitial(location: String?) {
        interAgents[location]?.onAdClosed()
    }

    override fun didDismissRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdClosed()
    }

    override fun didDisplayInterstitial(location: String?) {
        interAgents[location]?.onAdShown()
    }

    override fun didDisplayRewardedVideo(location: String?) {
        rewardAgents[location]?.onAdShown()
    }

    /**
     * NO_AD_FOUND is reported as "No Fill", any other error by its enum name, and a null error as
     * null.
     */
    override fun didFailToLoadInterstitial(location: String?, error: CBError.CBImpressionError?) {
        interAgents[location]?.onAdFailedToLoad(
            if (error == CBError.CBImpressionError.NO_AD_FOUND) "No Fill" else error?.name
        )
    }

    override fun didFailToLoadRewardedVideo(location: String?, error: CBError.CBImpressionError?) {
        rewardAgents[location]?.onAdFailedToLoad(
            if (error == CBError.CBImpressionError.NO_AD_FOUND) "No Fill" else error?.name
        )
    }

    /**
     * Auto-caching is switched off again, as initMain also does, so ads are cached only through
     * the agents' own requests. The wrapper is told here through onInitializeDelayed, because
     * initMain never reports success itself.
     */
    override fun didInitialize() {
        Chartboost.setAutoCacheAds(false)
        listener?.onInitializeDelayed()
    }

    /**
     * The version is read through reflection, so a missing Chartboost class throws here.
     */
    override fun getVersionAndVerify(): String {
        val chartboostClass = Class.forName("com.chartboost.sdk.Chartboost")
        val getSDKVersionFn = chartboostClass.getMethod("getSDKVersion")
        return getSDKVersionFn.invoke(null) as String
    }

    /**
     * Banner agents are not put in a map, so several banners may share one location without error.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val location = getLocation(info, "BannerLoc")
        return BannerAgent(location)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val location = getLocation(info, "InterLoc")
        if (interAgents.containsKey(location)) throw Exception("Location $location already exist")
        return InterstitialAgent(location).also {
            interAgents[location] = it
        }
    }

    /**
     * The wrapper is kept before the id check, so didInitialize can still reach it. Consent is
     * applied before startWithAppId so the SDK starts with it already set.
     * CASWeakActivity.instance must be non-null, or the !! throws.
     */
    override fun initMain(wrapper: MediationWrapper) {
        listener = wrapper
        if (appId.isEmpty() || appSignature.isEmpty()) {
            wrapper.onInitialized(false, "App ID not found")
            return
        }

        wrapper.settings.optionChangedEvent.add(this)
        onConsentChanged(wrapper.settings.consent)

        val context = CASWeakActivity.instance!!.context
        Chartboost.startWithAppId(context, appId, appSignature)
        Chartboost.setDelegate(this)

        // Both the Chartboost and the CAS SDK versions are passed along with the generic mediation
        // type.
        Chartboost.setMediation(Chartboost.CBMediation.CBMediationOther, Chartboost.getSDKVersion(), CAS.getSDKVersion())

        Chartboost.setAutoCacheAds(false)
        onNativeDebugChanged(wrapper.settings.debugMode)

        // A framework is set only when both the plugin name and version are present and the name
        // is exactly "Unity". Any other platform sets nothing.
        wrapper.settings.pluginPlatformName?.let { pluginPlatform ->
            wrapper.settings.pluginPlatformVersion?.let { pluginPlatformVersion ->
                when (pluginPlatform) {
                    "Unity" -> Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, pluginPlatformVersion)
                }
            }
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val location = getLocation(info, "RewardedLoc")
        if (rewardAgents.containsKey(location)) throw Exception("Location $location already exist")
        return RewardedAgent(location).also {
            rewardAgents[location] = it
        }
    }

    /**
     * true maps to YES_BEHAVIORAL and false to NO_BEHAVIORAL. This also needs a live
     * CASWeakActivity instance.
     */
    override fun onConsentChanged(consent: Boolean) {
        Chartboost.setPIDataUseConsent(
            CASWeakActivity.instance!!.context,
            if (consent) Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL else Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL
        )
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onNativeDebugChanged(debug: Boolean) {
        Chartboost.setLoggingLevel(if (debug) CBLogging.Level.ALL else CBLogging.Level.NONE)
    }

    /**
     * The values are read only while either one is empty, so later calls do not overwrite a
     * complete pair. Missing keys store non-empty placeholder strings, which initMain then
     * accepts.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        if (appId.isEmpty() || appSignature.isEmpty()) {
            appId = info.getString("AppID", "YOUR_CHARTBOOST_APP_ID")
            appSignature = info.getString("AppSignature", "YOUR_CHARTBOOST_APP_SIGNATURE")
        }
    }

    class InterstitialAgent(val location: String) : MediationAgent() {

        override val network: AdNetwork
            get() = AdNetwork.Chartboost

        override val versionInfo: String
            get() = Chartboost.getSDKVersion()

        /**
         * Defers to the base helper checkAdReadyMainThread, which is paired with
         * isAdReadyMainThread below.
         */
        override fun isAdReady(): Boolean {
            return checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return Chartboost.hasInterstitial(location)
        }

        /**
         * If Chartboost already holds an interstitial for this location, success is reported at
         * once. Otherwise caching starts, and the result comes back through the provider's
         * didCacheInterstitial or didFailToLoadInterstitial. The null return, unlike the banner's
         * message string, carries no error.
         */
        override fun requestAd(): String? {
            if (isAdReady()) {
                onAdLoaded()
            } else {
                Chartboost.cacheInterstitial(location)
            }
            return null
        }

        override fun showAd() {
            Chartboost.showInterstitial(location)
        }
    }

    class RewardedAgent(val location: String) : MediationAgent() {

        override val network: AdNetwork
            get() = AdNetwork.Chartboost

        override val versionInfo: String
            get() = Chartboost.getSDKVersion()

        override fun isAdReady(): Boolean {
            return checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return Chartboost.hasRewardedVideo(location)
        }

        /**
         * Works like the interstitial request, with results arriving through didCacheRewardedVideo
         * or didFailToLoadRewardedVideo.
         */
        override fun requestAd(): String? {
            if (isAdReady()) {
                onAdLoaded()
            } else {
                Chartboost.cacheRewardedVideo(location)
            }
            return null
        }

        override fun showAd() {
            Chartboost.showRewardedVideo(location)
        }
    }

    /**
     * Acts as a Callable so that CallHandler.awaitMain can build the banner on the main thread. It
     * is also the banner's own listener for cache, click and show events.
     */
    class BannerAgent(val location: String) : MediationBannerAgent(true), Callable<ChartboostBanner>, ChartboostBannerListener {

        private var banner: ChartboostBanner? = null
        override val view: FrameLayout = FrameLayout(CASWeakActivity.instance!!.context)
        /**
         * Only the first cache result of a banner is reported. requestAd also reads this flag:
         * true means the current banner has already answered, so a new one may be built.
         * onDestroyMainThread resets it.
         */
        private val cacheReported = AtomicBoolean(false)
        /**
         * Set by a successful load and cleared by showAd, so show() is called once per load.
         */
        private var loaded = false

        override fun onAdCached(cacheEvent: ChartboostCacheEvent?, error: ChartboostCacheError?) {
            if (cacheReported.getAndSet(true)) return
            if (error == null) {
                onAdLoaded()
            } else if (error.code == 6) {
                // code 6: no ad available for this location
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(error.toString())
            }
        }

        override fun onAdClicked(clickEvent: ChartboostClickEvent?, error: ChartboostClickError?) {
            if (error == null) {
                onAdClicked()
            } else {
                warning("Click failed: $error")
            }
        }

        override fun onAdLoaded() {
            loaded = true
            super.onAdLoaded()
        }

        /**
         * Only an error with a non-zero code while the view is visible counts. shouldRetry is
         * cleared on it before it is reported as a load failure.
         */
        override fun onAdShown(showEvent: ChartboostShowEvent?, error: ChartboostShowError?) {
            if (error != null && error.code != 0 && isVisible) {
                error.shouldRetry = false
                onAdFailedToLoad("Show failed: $error")
            }
        }

        /**
         * Only a ChartboostBanner target is detached and removed from the container. Afterwards
         * the base class is handed the container view, not the target.
         */
        override fun onDestroyMainThread(target: Any) {
            if (target is ChartboostBanner) {
                target.detachBanner()
                view.removeView(target)
            }
            cacheReported.set(false)
            super.onDestroyMainThread(view)
        }

        /**
         * Example: on the first request banner is null, so one is built. A second request made
         * before that banner's cache callback reports "No Fill". A request made after the callback
         * builds a fresh banner.
         */
        override fun requestAd(): String? {
            if (size == AdSize.SmartBanner) return "Not Supported Size"
            // A size change drops the current banner, so a banner of the new size is built below.
            if (size != loadedSize) disposeAd()
            loadedSize = size

            if (isAdReady()) {
                onAdLoaded()
                return null
            } else if (banner == null || cacheReported.get()) {
                // awaitMain runs call() on the main thread with a 30L timeout and returns the new
                // banner.
                banner = CallHandler.awaitMain(30L, this)
            } else {
                onAdFailedToLoad("No Fill")
            }
            return super.requestAd()
        }

        /**
         * The banner!! relies on requestAd having built a banner before the load succeeded.
         */
        override fun showAd() {
            super.showAd()
            if (loaded) {
                loaded = false
                banner!!.show()
            }
        }

        override val network: AdNetwork
            get() = AdNetwork.Chartboost

        override val versionInfo: String
            get() = Chartboost.getSDKVersion()

        /**
         * A cached state from the base class counts only while a banner object exists.
         */
        override fun isAdCached(): Boolean {
            return banner != null && super.isAdCached()
        }

        /**
         * Any previous banner is destroyed first, so the container holds at most one
         * ChartboostBanner.
         */
        override fun call(): ChartboostBanner {
            destroyMainThread(banner)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            val chartboostBanner = ChartboostBanner(
                CASWeakActivity.instance!!.context, location, when {
                    // Heights map to sizes as follows: 250 or more gives MEDIUM, 90 to 249 gives
                    // LEADERBOARD, and smaller heights such as 50 give STANDARD.
                    loadedSize.height >= 250 -> BannerSize.MEDIUM
                    loadedSize.height >= 90 -> BannerSize.LEADERBOARD
                    else -> BannerSize.STANDARD
                }, this
            )
            // With refresh off, a new ad arrives only through another requestAd.
            chartboostBanner.setAutomaticallyRefreshesContent(false)
            view.addView(chartboostBanner, params)
            chartboostBanner.cache()
            return chartboostBanner
        }

        /**
         * Clearing banner sends the next requestAd into the build branch.
         */
        override fun disposeAd() {
            destroyMainThread(banner)
            banner = null
            super.disposeAd()
        }
    }
}
