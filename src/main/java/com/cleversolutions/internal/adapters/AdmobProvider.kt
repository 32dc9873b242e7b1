/*
 * Adapts the Google Mobile Ads SDK to the mediation layer. The provider writes the wrapper's
 * settings into the SDK's global request configuration, subscribes to later option and filter
 * changes, and builds one agent per ad format. Each agent creates its SDK ad object in requestAd,
 * then passes itself as a Callable to CallHandler.awaitMain, so the load itself runs in call().
 * SDK callbacks return through AdMobListener or the rewarded callbacks, which forward load, show,
 * click and close events to the owning agent. The companion builds requests, turns error codes
 * into messages and converts ad sizes.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color
import android.os.Bundle

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.concurrent.Callable

class AdmobProvider : MediationProvider,
    AdsSettings.OptionsListener, AdsSettings.FilterListener {

    /**
     * Looks up getVersionString by reflection and invokes it with a null receiver, as a static
     * call; the cast assumes the result is a String.
     */
    override fun getVersionAndVerify(): String {
        // Throws if the MobileAds class is absent.
        return Class.forName("com.google.android.gms.ads.MobileAds").getMethod("getVersionString").invoke(null) as String
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    /**
     * Only sets the default loading mode on the info; the wrapper is not used.
     */
    override fun prepareSettings(
        info: MediationInfo,
        wrapper: MediationWrapper
    ) {
        info.loadingModeDefault = 3
    }

    override fun initMain(wrapper: MediationWrapper) {
        // Each configuration change starts from the current configuration via toBuilder, so fields
        // set elsewhere are kept. This one is written before MobileAds.initialize.
        val requestBuilder = MobileAds.getRequestConfiguration().toBuilder()
        // Only the true case is written here; the unspecified values are restored only by
        // onTaggedForChildrenChanged.
        if (wrapper.settings.isTaggedForChildren) {
            requestBuilder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            requestBuilder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        }
        // An empty list is skipped, leaving any test IDs already in the configuration untouched.
        if (wrapper.settings.testDeviceIDs.isNotEmpty()) {
            requestBuilder.setTestDeviceIds(wrapper.settings.testDeviceIDs.toList())
        }
        MobileAds.setRequestConfiguration(requestBuilder.build())

        // Subscribing routes later setting changes to onTaggedForChildrenChanged,
        // onMuteAdSoundsChanged and onRatingFilterChanged.
        wrapper.settings.optionChangedEvent.add(this)
        wrapper.settings.filterChangedEvent.add(this)
        val admobAppID = wrapper.findAppIDForNetwork(AdNetwork.AdMob)
        // Requires CASWeakActivity.instance to be set; the !! throws otherwise.
        MobileAds.initialize(CASWeakActivity.instance!!.context, admobAppID)
        // Pushes the current mute setting at startup through the same method that handles later
        // changes.
        onMuteAdSoundsChanged(wrapper.settings.mutedAdSounds)
        wrapper.onInitializeDelayed()
    }

    override fun onConsentChanged(consent: Boolean) {
    }

    /**
     * Unlike initMain, this also clears the tags: false writes the unspecified value for both the
     * child-directed and the under-age flag.
     */
    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        val requestBuilder = MobileAds.getRequestConfiguration().toBuilder()
        if (forChildren) {
            requestBuilder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            requestBuilder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        } else {
            requestBuilder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            requestBuilder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
        }
        MobileAds.setRequestConfiguration(requestBuilder.build())
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    /**
     * ContentRating.None maps to unspecified; any other rating passes its enum name as the SDK
     * rating string, so those names have to match the SDK's rating values.
     */
    override fun onRatingFilterChanged(rating: ContentRating) {
        val requestBuilder = MobileAds.getRequestConfiguration().toBuilder()
        if (rating == ContentRating.None) {
            requestBuilder.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED)
        } else {
            requestBuilder.setMaxAdContentRating(rating.name)
        }
        MobileAds.setRequestConfiguration(requestBuilder.build())
    }

    /**
     * Each init method reads its ad unit from the info under its own key; the second argument is
     * the default passed to getString.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AdMobBannerAgent(
            info.getString(
                "banner_AdUnit",
                "ca-app-pub-3940256099942544/6300978111"
            )
        )
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdMobInterstitialAgent(
            info.getString(
                "inter_AdUnit",
                "ca-app-pub-3940256099942544/8691691433"
            )
        )
    }

    /**
     * The rewarded agent is given AdMob as its network, which makes its call() build a plain
     * AdRequest.
     */
    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AdMobRewardedAgent(
            info.getString(
                "reward_AdUnit",
                "ca-app-pub-3940256099942544/5224354917"
            ), AdNetwork.AdMob
        )
    }

    /**
     * Keeps one AdView and reuses it while the requested size stays the same; the listener is
     * shared by every AdView this agent builds.
     */
    class AdMobBannerAgent(val adUnit: String) : MediationBannerAgent(false), Callable<Any?> {
        private val listener = AdMobListener(this)

        override val network: AdNetwork
            get() = AdNetwork.AdMob

        override var view: AdView? = null

        override val versionInfo: String get() = ""

        /**
         * Three paths: no view or a changed size rebuilds the AdView and loads; an unchanged view
         * that is already ready reports loaded and returns null without loading; otherwise the
         * existing view loads again. Example: loadedSize 320x50 with size 300x250 takes the
         * rebuild path.
         */
        override fun requestAd() : String? {
            if (view == null || size != loadedSize) {
                // Clears view and schedules destruction of the old AdView before loadedSize is
                // updated.
                disposeAd()
                loadedSize = size
                val adView = AdView(CASWeakActivity.instance!!.context)
                detachView()
                view = adView
                adView.setBackgroundColor(Color.TRANSPARENT)
                adView.adSize = toAdMobSize(size)
                adView.adUnitId = adUnit
            } else if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The view work in call() runs through CallHandler.awaitMain, not on the thread that
            // called requestAd.
            CallHandler.awaitMain(30, this)
            return super.requestAd()
        }

        override fun call(): Any? {
            // Pauses the view before each load; showAd resumes it. The listener is attached here
            // on every load rather than once at construction.
            view!!.pause()
            view!!.adListener = listener
            view!!.loadAd(createAdRequest(adSettings))
            return Unit
        }

        /**
         * Pausing before the base hide, and resuming after the base show, keeps the view paused
         * whenever it is hidden.
         */
        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        override fun showAd() {
            super.showAd()
            view!!.resume()
        }

        /**
         * The safe cast leaves targets that are not AdViews to the base class alone.
         */
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? AdView)?.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            // view is cleared right after destruction is scheduled, so the next requestAd always
            // takes the rebuild path.
            destroyMainThread(view)
            view = null
        }
    }


    /**
     * Builds a new InterstitialAd on every requestAd, so an earlier ad object is dropped rather
     * than reused.
     */
    class AdMobInterstitialAgent(val adUnit: String) : MediationAgent(), Callable<Any?> {
        private val listener = AdMobListener(this)

        var view: InterstitialAd? = null

        override val network: AdNetwork
            get() = AdNetwork.AdMob

        /**
         * Both the cached and the ready checks require a view.
         */
        override fun isAdCached(): Boolean {
            return view != null && super.isAdCached()
        }

        override fun isAdReady(): Boolean {
            // Adds the view check before checkAdReadyMainThread; isAdReadyMainThread reads the
            // SDK's isLoaded flag.
            return view != null && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return view != null && view!!.isLoaded
        }

        override val versionInfo: String get() = ""

        /**
         * Returns null after handing off the load; the outcome arrives later through the listener.
         */
        override fun requestAd(): String? {
            view = InterstitialAd(CASWeakActivity.instance!!.context)
            view!!.adUnitId = adUnit
            view!!.adListener = listener
            CallHandler.awaitMain(30, this)
            return null
        }

        override fun call(): Any? {
            view!!.loadAd(createAdRequest(adSettings))
            return Unit
        }

        override fun showAd() {
            view!!.show()
        }

        override fun disposeAd() {
            // Only drops the reference before the base disposal.
            view = null
            super.disposeAd()
        }
    }

    /**
     * The network comes in as a parameter, so the same class can serve AdMob or another network,
     * with call() choosing the request type.
     */
    class AdMobRewardedAgent(
        private val adUnit: String,
        override val network: AdNetwork
    ) : MediationAgent(), Callable<Any?> {
        /**
         * Load and show callbacks are created once and shared by every RewardedAd this agent
         * makes.
         */
        private val showCallback = AdMobRewardedCallback(this)
        private val loadCallback = AdMobRewardedLoadCallback(this)

        var view: RewardedAd? = null

        override fun isAdCached(): Boolean {
            return view != null && super.isAdCached()
        }

        override fun isAdReady(): Boolean {
            return view != null && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return view != null && view!!.isLoaded
        }

        override val versionInfo: String get() = ""

        override fun requestAd(): String? {
            // The ad unit is fixed when each RewardedAd is constructed, so a new object is made
            // per request.
            view = RewardedAd(CASWeakActivity.instance!!.context, adUnit)
            CallHandler.awaitMain(30, this)
            return null
        }

        override fun call(): Any? {
            // AdMob gets an AdRequest and any other network a PublisherAdRequest; both carry the
            // same consent extras.
            if (network == AdNetwork.AdMob) {
                view!!.loadAd(createAdRequest(adSettings), loadCallback)
            } else {
                view!!.loadAd(createPublisherRequest(adSettings), loadCallback)
            }
            return Unit
        }

        override fun showAd() {
            // CASWeakActivity.get() supplies the activity the ad is shown on.
            view!!.show(CASWeakActivity.get(), showCallback)
        }

        override fun disposeAd() {
            view = null
            super.disposeAd()
        }
    }

    /**
     * Maps the SDK's banner and interstitial events onto agent calls: opening counts as shown, and
     * leaving the application counts as a click.
     */
    class AdMobListener(val agent: MediationAgent) : AdListener() {

        override fun onAdFailedToLoad(errorCode: Int) {
            reportLoadError(agent, errorCode)
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }

        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }

        override fun onAdLeftApplication() {
            agent.onAdClicked()
        }
    }

    /**
     * Reports the rewarded load result to the agent, with the same error mapping as the banner and
     * interstitial listener.
     */
    class AdMobRewardedLoadCallback(val agent: MediationAgent) :
        RewardedAdLoadCallback() {

        override fun onRewardedAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            reportLoadError(agent, errorCode)
        }
    }

    /**
     * Is registered as a pause listener only while the ad is open: added on open, removed on
     * failed show or close. Pausing the app in that window is reported as a click.
     */
    class AdMobRewardedCallback(val agent: MediationAgent) :
        RewardedAdCallback(), CASWeakActivity.AppPauseListener {

        override fun onRewardedAdOpened() {
            CASWeakActivity.pauseListeners.add(this)
            agent.onAdShown()
        }

        /**
         * A failed show is reported as a close, so the agent still sees the show end.
         */
        override fun onRewardedAdFailedToShow(errorCode: Int) {
            CASWeakActivity.pauseListeners.remove(this)
            agent.onAdClosed()
        }

        override fun onUserEarnedReward(item: RewardItem) {
            // Earning the reward is what marks the ad as completed; closing alone does not.
            agent.onAdCompleted()
        }

        override fun onRewardedAdClosed() {
            CASWeakActivity.pauseListeners.remove(this)
            agent.onAdClosed()
        }

        override fun onPause() {
            agent.onAdClicked()
        }

        override fun onResume() {
        }
    }

    /**
     * Shared helpers for the agents and the listeners.
     */
    companion object AdMobHelper {

        /**
         * Both request builders apply the same consent handling and differ only in the builder and
         * request type.
         */
        fun createPublisherRequest(settings: AdsSettings): PublisherAdRequest {
            val requestBuilder = PublisherAdRequest.Builder()
            // Without consent request non-personalized ads with restricted data processing
            if (!settings.consent) {
                val extras = Bundle()
                extras.putString("npa", "1")
                extras.putInt("rdp", 1)
                requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            return requestBuilder.build()
        }

        fun createAdRequest(settings: AdsSettings): AdRequest {
            val requestBuilder = AdRequest.Builder()
            // Without consent request non-personalized ads with restricted data processing
            if (!settings.consent) {
                val extras = Bundle()
                extras.putString("npa", "1")
                extras.putInt("rdp", 1)
                requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            return requestBuilder.build()
        }

        /**
         * Known codes get short messages; any other code keeps its number, e.g. 42 becomes
         * "Unexpected error code: 42".
         */
        fun reportLoadError(agent: MediationAgent, errorCode: Int) {
            val message = when (errorCode) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal error"
                AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid request"
                AdRequest.ERROR_CODE_NETWORK_ERROR -> "Network Error"
                AdRequest.ERROR_CODE_NO_FILL -> "No Fill"
                else -> "Unexpected error code: $errorCode"
            }
            agent.onAdFailedToLoad(message)
        }

        /**
         * SmartBanner is matched before the adaptive check. Adaptive sizes pass only the width,
         * and the SDK picks the height for the current orientation. Example: a fixed 320x50 size
         * becomes AdSize(320, 50).
         */
        fun toAdMobSize(size: com.cleversolutions.ads.AdSize): AdSize {
            if (size == com.cleversolutions.ads.AdSize.SmartBanner) {
                return AdSize.SMART_BANNER
            }
            if (size.isAdaptive) {
                return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    CASWeakActivity.instance!!.context,
                    size.width
                )
            }
            // Every other size is requested with its own dimensions.
            return AdSize(size.width, size.height)
        }
    }
}
