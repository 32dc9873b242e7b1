/*
 * Connects the AppLovin SDK to the mediation layer. The provider takes the SDK key from the
 * wrapper and applies the consent, age-restriction, mute and verbose-logging settings. It then
 * creates the SDK instance and tells the stored wrapper it succeeded once AppLovin calls
 * onSdkInitialized. Later setting changes reach AppLovin through the option and filter listeners
 * registered in initMain. The banner, interstitial and rewarded inner agents each load ads for a
 * zone read from MediationInfo through the shared sdk field, and they send load failures to
 * failedToReceiveAd, which turns AppLovin error codes into messages.
 */
package com.cleversolutions.internal.adapters

import android.webkit.WebView
import android.widget.RelativeLayout
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinErrorCodes
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import java.util.concurrent.Callable

/**
 * Acts as the mediation provider and as the listener for settings changes and for SDK
 * initialization, all through one object.
 */
internal class AppLovinProvider : MediationProvider, AdsSettings.OptionsListener,
    AdsSettings.FilterListener, AppLovinSdk.SdkInitializationListener {

    /**
     * Stays null until initMain runs with a non-empty key, so the agents and the mute/debug
     * handlers depend on initMain having run first.
     */
    private var sdk: AppLovinSdk? = null
    /**
     * Stored before the key check so that onSdkInitialized can report back to the same wrapper.
     */
    private var listener: MediationWrapper? = null

    override fun isEarlyInit(): Boolean = false

    /**
     * Reads the version by reflection, so Class.forName throws ClassNotFoundException when the
     * AppLovin SDK is not on the classpath.
     */
    override fun getVersionAndVerify(): String {
        return Class.forName("com.applovin.sdk.AppLovinSdk")
            .getField("VERSION").get(null) as String
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // The zone comes from the banner_zoneID entry, with the given string returned when the
        // entry is absent.
        return BannerAgent(info.getString("banner_zoneID", "YOUR_BANNER_ZONE_ID"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.getString("inter_zoneID", "YOUR_INTERSTITIAL_ZONE_ID"))
    }

    override fun initMain(wrapper: MediationWrapper) {
        val sdkKey = wrapper.findAppIDForNetwork(AdNetwork.AppLovin)
        listener = wrapper
        // A null or empty key fails at once, without registering listeners or creating the SDK
        // instance.
        if (sdkKey.isNullOrEmpty()) {
            wrapper.onInitialized(false, "SDK Key Not found")
        } else {
            // Needs a live CASWeakActivity instance; the !! throws if there is none.
            val context = CASWeakActivity.instance!!.context
            wrapper.settings.optionChangedEvent.add(this)
            wrapper.settings.filterChangedEvent.add(this)
            // The privacy flags are set before the SDK instance is created and initialized below.
            AppLovinPrivacySettings.setHasUserConsent(wrapper.settings.consent, context)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(
                wrapper.settings.isTaggedForChildren,
                context
            )
            val settings = AppLovinSdkSettings().apply {
                isMuted = wrapper.settings.mutedAdSounds
                setVerboseLogging(wrapper.settings.debugMode)
            }
            // initializeSdk reports completion to onSdkInitialized on this provider.
            sdk = AppLovinSdk.getInstance(sdkKey, settings, context).apply {
                initializeSdk(this@AppLovinProvider)
            }
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return RewardedAgent(info.getString("reward_zoneID", "YOUR_REWARDED_ZONE_ID"))
    }

    override fun onConsentChanged(consent: Boolean) {
        AppLovinPrivacySettings.setHasUserConsent(consent, CASWeakActivity.instance!!.context)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        // Safe calls mean a change arriving before initMain creates the SDK is dropped here;
        // initMain reads the current settings when it builds the SDK settings.
        sdk?.settings?.isMuted = muted
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        sdk?.settings?.setVerboseLogging(debug)
    }

    override fun onRatingFilterChanged(rating: ContentRating) {
    }

    /**
     * Reports success whatever the configuration holds, including null.
     */
    override fun onSdkInitialized(config: AppLovinSdkConfiguration?) {
        listener?.onInitialized(true)
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        AppLovinPrivacySettings.setIsAgeRestrictedUser(forChildren, CASWeakActivity.instance!!.context)
    }

    /**
     * Runs only when the wrapper has no AppLovin id yet, so an existing id wins over the SDK_KEY
     * entry. If findAppIDForNetwork returns "" and SDK_KEY is "abc", the wrapper is given "abc".
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        val appID = wrapper.findAppIDForNetwork(AdNetwork.AppLovin)
        if (appID.isNullOrEmpty()) {
            val sdkKey = info.getString(
                "SDK_KEY",
                "YOUR_APPLOVIN_SDK_KEY"
            )
            wrapper.setAppIdForNetwork(AdNetwork.AppLovin, sdkKey)
        }
    }

    /**
     * The first three codes pass 120f, NO_FILL passes 60f, and the rest use the one-argument
     * overload. An unmatched code such as 999 gives "UNSPECIFIED_ERROR 999".
     */
    fun failedToReceiveAd(agent: MediationAgent, errorCode: Int) {
        if (errorCode == AppLovinErrorCodes.INVALID_URL) {
            agent.onAdFailedToLoad("Invalid URL", 120f)
        } else if (errorCode == AppLovinErrorCodes.SDK_DISABLED) {
            agent.onAdFailedToLoad("SDK Disabled", 120f)
        } else if (errorCode == AppLovinErrorCodes.INVALID_ZONE) {
            agent.onAdFailedToLoad("Invalid Zone", 120f)
        } else if (errorCode == AppLovinErrorCodes.NO_FILL) {
            agent.onAdFailedToLoad("No Fill", 60f)
        } else if (errorCode == AppLovinErrorCodes.NO_NETWORK) {
            agent.onAdFailedToLoad("No net")
        } else if (errorCode == AppLovinErrorCodes.FETCH_AD_TIMEOUT) {
            agent.onAdFailedToLoad("Fetch ad timeout")
        } else {
            agent.onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode")
        }
    }

    /**
     * Implements Callable so that CallHandler.awaitMain can build the AppLovinAdView through
     * call().
     */
    internal inner class BannerAgent(val zone: String) : MediationBannerAgent(true),
        AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener,
            Callable<AppLovinAdView> {

        override val network = AdNetwork.AppLovin
        override val versionInfo: String
            get() = AppLovinSdk.VERSION

        /**
         * Created on the first request, reused on later requests, and cleared by disposeAd.
         */
        override var view: AppLovinAdView? = null

        // Stretches the inner WebView to 320dp and drops its top/left/start alignment
        private fun fixWebViewLayout() {
            view?.let {
                for (i in 0 until it.childCount) {
                    val child = it.getChildAt(i)
                    if (child is WebView) {
                        val params = child.layoutParams
                        if (params is RelativeLayout.LayoutParams) {
                            params.width = (320 * it.resources.displayMetrics.density).toInt()
                            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                            params.removeRule(RelativeLayout.ALIGN_PARENT_START)
                        }
                    }
                }
            }
        }

        /**
         * Clears the view after destroying it so the next requestAd builds a new one.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun adReceived(ad: AppLovinAd?) {
            onAdLoaded()
        }

        override fun failedToReceiveAd(error: Int) {
            this@AppLovinProvider.failedToReceiveAd(this, error)
        }

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        override fun adDisplayed(ad: AppLovinAd?) {}

        override fun adHidden(ad: AppLovinAd?) {}

        /**
         * Always builds a view of AppLovinAdSize.BANNER, whatever size was requested.
         */
        override fun call(): AppLovinAdView {
            return AppLovinAdView(sdk, AppLovinAdSize.BANNER, zone, CASWeakActivity.instance!!.context)
        }

        override fun requestAd(): String? {
            // SmartBanner is refused, and the returned string reports why.
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            loadedSize = size
            // An ad that is already ready is reported as loaded at once, and no new load is
            // started.
            if (isAdReady()) {
                onAdLoaded()
            } else {
                // The click and load listeners are attached only when the view is first created.
                val view = view ?: CallHandler.awaitMain(30, this).also {
                    view = it
                    it.setAdClickListener(this@BannerAgent)
                    it.setAdLoadListener(this@BannerAgent)
                }
                // The result comes back through adReceived or failedToReceiveAd.
                view.loadNextAd()
                return super.requestAd()
            }
            return null
        }

        override fun showAd() {
            // Resumes only after the base show step, and hideAd pauses before the base hide step.
            super.showAd()
            view!!.resume()
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        /**
         * Only AppLovinAdView targets get destroy(); every other target goes through the base
         * handling alone.
         */
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is AppLovinAdView) target.destroy()
        }
    }

    /**
     * Holds the load, display and click callbacks shared by interstitial and rewarded ads. view
     * keeps the last ad that loaded.
     */
    internal abstract inner class FullscreenAgent(
        val zone: String
    ) : MediationAgent(), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

        override val network = AdNetwork.AppLovin
        override val versionInfo: String
            get() = AppLovinSdk.VERSION

        var view: AppLovinAd? = null

        override fun adReceived(ad: AppLovinAd?) {
            // The ad is stored before onAdLoaded so that a showAd triggered by that event can
            // render it.
            view = ad
            onAdLoaded()
        }

        override fun failedToReceiveAd(error: Int) {
            this@AppLovinProvider.failedToReceiveAd(this, error)
        }

        override fun adDisplayed(ad: AppLovinAd?) {
            onAdShown()
        }

        override fun adHidden(ad: AppLovinAd?) {
            onAdClosed()
        }

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }
    }

    internal inner class InterstitialAgent(zoneID: String) : FullscreenAgent(zoneID) {

        var dialog: AppLovinInterstitialAdDialog? = null

        override fun requestAd(): String? {
            // The loaded ad arrives in adReceived, which stores it in view for showAd.
            sdk!!.adService.loadNextAdForZoneId(zone, this)
            return null
        }

        override fun showAd() {
            // The dialog is created once, with this agent as its display and click listener, and
            // is reused for later shows.
            val dialog = dialog ?: AppLovinInterstitialAd.create(sdk, CASWeakActivity.instance!!.context).also {
                dialog = it
                it.setAdDisplayListener(this@InterstitialAgent)
                it.setAdClickListener(this@InterstitialAgent)
            }
            // Renders whatever ad adReceived stored last.
            dialog.showAndRender(view)
        }
    }

    internal inner class RewardedAgent(zoneID: String) : FullscreenAgent(zoneID),
        AppLovinAdVideoPlaybackListener {

        /**
         * Stays null until the first requestAd creates it.
         */
        var rewardedAd: AppLovinIncentivizedInterstitial? = null

        override fun isAdReadyMainThread(): Boolean
            = rewardedAd?.isAdReadyToDisplay == true

        /**
         * Reports false before any request; otherwise it defers to checkAdReadyMainThread, while
         * isAdReadyMainThread reads isAdReadyToDisplay.
         */
        override fun isAdReady(): Boolean
            = rewardedAd != null && checkAdReadyMainThread()

        override fun requestAd(): String? {
            // One incentivized interstitial per agent is reused across requests, and each preload
            // reports to this agent's load callbacks.
            val ad = rewardedAd ?: AppLovinIncentivizedInterstitial.create(zone, sdk).also {
                rewardedAd = it
            }
            ad.preload(this)
            return null
        }

        override fun showAd() {
            // The agent itself is passed in the listener positions, so the playback, display and
            // click callbacks come back here.
            rewardedAd!!.show(CASWeakActivity.instance!!.context, null, this, this, this)
        }

        override fun videoPlaybackBegan(ad: AppLovinAd?) {}

        override fun videoPlaybackEnded(ad: AppLovinAd?, percent: Double, fullyWatched: Boolean) {
            // Completion is signalled only for a full watch; a partial view still sends the close
            // event from adHidden.
            if (fullyWatched) onAdCompleted()
        }
    }
}
