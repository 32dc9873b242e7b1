/*
 * Connects the Yandex mobile ads SDK to the CAS mediation interfaces. The provider applies consent
 * and logging settings, subscribes to later option changes and builds one agent per ad format.
 * Each agent keeps a single SDK ad object in its view field and creates a new one on every
 * requestAd. It turns SDK callbacks into the MediationAgent lifecycle calls and releases the old
 * object through destroyMainThread, whose onDestroyMainThread override calls destroy on the
 * matching SDK type. Agents take their context from CASWeakActivity.instance, so creating an ad
 * while that is null throws a NullPointerException.
 */
package com.cleversolutions.internal.adapters

import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import android.webkit.WebView
import android.widget.RelativeLayout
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
import com.yandex.mobile.ads.AdEventListener
import com.yandex.mobile.ads.AdRequest
import com.yandex.mobile.ads.AdRequestError
import com.yandex.mobile.ads.AdView
import com.yandex.mobile.ads.InterstitialAd
import com.yandex.mobile.ads.InterstitialEventListener
import com.yandex.mobile.ads.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.AdSize as YandexAdSize

internal class YandexProvider : MediationProvider, AdsSettings.OptionsListener {

    init {
        Log.v("YandexAds", "Create CAS Yandex Ads provider version ${MobileAds.getLibraryVersion()}")
    }

    override fun getVersionAndVerify(): String {
        // The version is read by reflection, so if the SDK class is not on the classpath
        // Class.forName throws instead of returning a string.
        return Class.forName("com.yandex.mobile.ads.MobileAds")
                .getMethod("getLibraryVersion").invoke(null) as String
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun onConsentChanged(consent: Boolean) {
        MobileAds.setUserConsent(consent)
    }

    /**
     * The mute option is not passed on to the SDK.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        MobileAds.enableLogging(debug)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
    }

    override fun initMain(wrapper: MediationWrapper) {
        val settings = wrapper.settings
        // Logging is only switched on here; turning it off later depends on onNativeDebugChanged
        // being called through the options listener.
        if (settings.debugMode) onNativeDebugChanged(true)
        onConsentChanged(wrapper.settings.consent)
        // Registering this provider makes later settings changes reach the OptionsListener
        // overrides above.
        settings.optionChangedEvent.add(this)
        // Initialization is reported as successful without waiting on any SDK callback.
        wrapper.onInitialized(true)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // With no banner_id in the info, the demo banner block is used.
        return BannerAgent(info.getString("banner_id", "R-M-DEMO-320x50-app_install"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Demo mode picks the interstitial block from the current orientation, for example the
        // 480x320 block in landscape. Otherwise inter_id is read, with an empty string as the
        // default.
        val id = if (info.isDemo) {
            CASWeakActivity.instance!!.context.resources.configuration.let {
                if (it.orientation == Configuration.ORIENTATION_LANDSCAPE) "R-M-DEMO-480x320"
                else "R-M-DEMO-320x480"
            }
        } else info.getString("inter_id", "")
        return InterstitialAgent(id)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return RewardedAgent(info.getString("reward_id", "R-M-DEMO-rewarded-client-side-rtb"))
    }

    private class BannerAgent(val placement: String) : MediationBannerAgent(true),
            AdEventListener {

        override val network: AdNetwork
            get() = AdNetwork.Yandex
        override val versionInfo: String
            get() = MobileAds.getLibraryVersion()
        public override var view: AdView? = null

        override fun requestAd(): String? {
            // SmartBanner is refused by returning a non-null string without building any view.
            if (size == AdSize.SmartBanner) {
                return "NotSupportedSize"
            }
            // An ad that is already ready is reported as loaded again without a new SDK request.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The previous view is destroyed before a new one is built, so at most one AdView is
            // held.
            disposeAd()
            loadedSize = size
            val newView = AdView(CASWeakActivity.instance!!.context)
            newView.blockId = placement
            // Only an exact 320x50 uses the predefined size; any other size, such as 300x250,
            // becomes flexibleSize(300, 250).
            if (size.width == 320 && size.height == 50) {
                newView.adSize = YandexAdSize.BANNER_320x50
            } else {
                newView.adSize = YandexAdSize.flexibleSize(size.width, size.height)
            }
            newView.setAdEventListener(this)
            newView.setBackgroundColor(Color.TRANSPARENT)
            // Auto refresh is off, so every new banner has to come through requestAd.
            newView.setAutoRefreshEnabled(false)
            newView.loadAd(AdRequest.builder().build())
            view = newView
            return super.requestAd()
        }

        override fun onAdLoaded() {
            // Drop the centering rule from the ad web view
            view?.apply {
                // Only the first WebView child is changed. The params are assigned back so that
                // the view picks up the removed rule.
                for (index in 0 until childCount) {
                    val item = getChildAt(index)
                    if (item is WebView) {
                        val params = item.layoutParams

                        if (params is RelativeLayout .LayoutParams) {
                            params.removeRule(RelativeLayout .CENTER_IN_PARENT)
                            item.layoutParams = params
                        }
                        break
                    }
                }
            }
            super.onAdLoaded()
        }

        override fun onAdShown() {
            // The SDK view is resumed after the base class handles showing and paused before the
            // base class hides it.
            super.onAdShown()
            view?.resume()
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // The base class runs first, then destroy is called only when the target really is an
            // AdView.
            if (target is AdView) target.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            // The field is cleared after destruction so later calls never reach a destroyed view.
            destroyMainThread(view)
            view = null
        }

        /**
         * Close and open events are ignored; leaving the application is counted as a click.
         */
        override fun onAdClosed() {
        }

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            // Code 4 is reported as no fill
            if (adRequestError.code == 4) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(adRequestError.description)
            }
        }

        override fun onAdLeftApplication() {
            onAdClicked()
        }

        override fun onAdOpened() {
        }
    }

    private class InterstitialAgent(val placement: String) : MediationAgent(),
            InterstitialEventListener {

        override val network: AdNetwork
            get() = AdNetwork.Yandex
        override val versionInfo: String
            get() = MobileAds.getLibraryVersion()
        var view: InterstitialAd? = null

        override fun isAdReadyMainThread(): Boolean {
            // Returns false when no ad object exists yet.
            return view?.isLoaded ?: false
        }

        override fun isAdReady(): Boolean {
            // The checks short-circuit: with no view or no network connection, the SDK object is
            // never queried.
            return view != null && CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun requestAd(): String? {
            // A previous ad, failed or never shown, is destroyed before it is replaced.
            destroyMainThread(view)
            val newView = InterstitialAd(CASWeakActivity.instance!!.context)
            newView.blockId = placement
            newView.setInterstitialEventListener(this)
            // The load result arrives later through the listener callbacks below, which is why
            // requestAd returns null straight away.
            newView.loadAd(AdRequest.builder().build())
            view = newView
            return null
        }

        override fun showAd() {
            // Throws if called before requestAd or after disposeAd, because view is then null.
            view!!.show()
        }

        override fun onAdOpened() {
        }

        override fun onAdLeftApplication() {
            onAdClicked()
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is InterstitialAd) target.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun onInterstitialShown() {
            onAdShown()
        }

        override fun onInterstitialFailedToLoad(error: AdRequestError?) {
            // A null error is reported as "Unknown error"; code 4 becomes "No Fill" as for
            // banners.
            if (error != null) {
                if (error.code == 4) {
                    onAdFailedToLoad("No Fill")
                } else {
                    onAdFailedToLoad(error.description)
                }
            } else {
                onAdFailedToLoad("Unknown error")
            }
        }

        override fun onInterstitialLoaded() {
            onAdLoaded()
        }

        /**
         * Dismissal, not opening, is what closes the ad for mediation.
         */
        override fun onInterstitialDismissed() {
            onAdClosed()
        }
    }

    private class RewardedAgent(val placement: String) : MediationAgent() {

        override val network: AdNetwork
            get() = AdNetwork.Yandex
        override val versionInfo: String
            get() = MobileAds.getLibraryVersion()
        var view: RewardedAd? = null

        override fun isAdReadyMainThread(): Boolean {
            return view?.isLoaded ?: false
        }

        override fun isAdReady(): Boolean {
            return view != null && CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun requestAd(): String? {
            destroyMainThread(view)
            val newView = RewardedAd(CASWeakActivity.instance!!.context)
            newView.blockId = placement
            // The listener's method names clash with the agent's own, so each forward is qualified
            // with this@RewardedAgent. An unqualified onAdLoaded would call the listener itself
            // again.
            newView.setRewardedAdEventListener(object : RewardedAdEventListener{
                override fun onAdLoaded() = this@RewardedAgent.onAdLoaded()

                override fun onAdFailedToLoad(adRequestError: AdRequestError?) {
                    if (adRequestError != null) {
                        if (adRequestError.code == 4) {
                            this@RewardedAgent.onAdFailedToLoad("No Fill")
                        } else {
                            this@RewardedAgent.onAdFailedToLoad(adRequestError.description)
                        }
                    } else {
                        this@RewardedAgent.onAdFailedToLoad("Unknown error")
                    }
                }

                override fun onAdShown() = this@RewardedAgent.onAdShown()
                override fun onAdDismissed() = this@RewardedAgent.onAdClosed()
                // Any reward counts as completion; the Reward's contents are not used.
                // onAdCompleted and onAdClicked resolve to the agent because the listener has no
                // members with those names.
                override fun onRewarded(reward: Reward) = onAdCompleted()
                override fun onAdLeftApplication() = onAdClicked()
                // The SDK's closed and opened events are ignored; onAdDismissed above reports the
                // close.
                override fun onAdClosed() {
                }

                override fun onAdOpened() {
                }
            })
            // As for interstitials, loading finishes through the listener, so requestAd returns
            // null.
            newView.loadAd(AdRequest.builder().build())
            view = newView
            return null
        }

        override fun showAd() {
            // Throws when no rewarded ad has been requested or it has already been disposed.
            view!!.show()
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // Only RewardedAd targets are destroyed here; other targets are left to the base
            // class.
            if (target is RewardedAd) target.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            // Destroying first and then clearing the field keeps isAdReady false until the next
            // requestAd.
            destroyMainThread(view)
            view = null
        }
    }

}
