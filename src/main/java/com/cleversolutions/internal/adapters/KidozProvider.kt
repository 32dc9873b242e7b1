/*
 * Connects the Kidoz SDK to the mediation framework. The provider reads the app ID and token,
 * starts the SDK, and reports the result back through the wrapper it stores. It also creates one
 * agent per ad format. prepareSettings must run before initMain, because appId and appToken are
 * only filled there. If initMain runs first, it fails at once. The banner agent builds its view on
 * the main thread, while the interstitial agent wraps one KidozInterstitial for either the
 * interstitial or the rewarded video type.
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
import com.cleversolutions.basement.CallHandler
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.interfaces.SDKEventListener
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView
import java.util.concurrent.Callable

class KidozProvider : MediationProvider, SDKEventListener, AdsSettings.OptionsListener {

    private var appId: String = ""
    private var appToken: String = ""

    private var mediationWrapper: MediationWrapper? = null

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // The credentials are read only while either one is empty, so once both are set, later
        // calls keep the first values.
        if (appId.isEmpty() || appToken.isEmpty()) {
            // Extract a required parameter from the MediationInfo object
            appId = info.getString("AppID", "YOUR_KIDOZ_APP_ID")
            appToken = info.getString("Token", "YOUR_KIDOZ_APP_TOKEN")
        }
    }

    override fun initMain(wrapper: MediationWrapper) {
        // The wrapper is stored before the credential check because onInitSuccess and onInitError
        // report through it later.
        mediationWrapper = wrapper

        if (appId.isNotEmpty() && appToken.isNotEmpty()) {
            val activity = CASWeakActivity.get()
            // The current debug flag is applied here because the options listener only fires on
            // later changes.
            onNativeDebugChanged(wrapper.settings.debugMode)
            // Subscribe to changes to the debug mode in the settings
            wrapper.settings.optionChangedEvent.add(this)
            // Initialize the SDK
            KidozSDK.setSDKListener(this)
            KidozSDK.initialize(activity, appId, appToken)
        } else {
            // Without credentials, the failure is reported and the SDK is never touched.
            wrapper.onInitialized(false, "App ID or Token Not Found")
        }
    }

    override fun onConsentChanged(consent: Boolean) {}

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onInitSuccess() {
        mediationWrapper?.onInitialized(true)
    }

    override fun onInitError(error: String?) {
        // A null SDK error is passed on as an empty message.
        mediationWrapper?.onInitialized(false, error ?: "")
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        KidozSDK.setLoggingEnabled(debug)
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun getVersionAndVerify(): String {
        // Resolved through reflection to verify that the SDK is present
        return Class.forName("com.kidoz.sdk.api.KidozSDK").getMethod("getSDKVersion").invoke(null) as String
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return KidozBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Interstitial and rewarded share one agent class; the type decides the listeners and the
        // readiness rule.
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
    }

    class KidozBannerAgent : MediationBannerAgent(true), KidozBannerListener, Callable<KidozBannerView> {

        override var view: KidozBannerView? = null
        /**
         * Set on each request and cleared by the first error or no-offer callback, so one request
         * reports at most one of those failures. onBannerReady leaves it set.
         */
        private var awaitingLoad = false

        override val network: AdNetwork get() {
            return AdNetwork.Kidoz
        }

        override val versionInfo: String get() {
            return KidozSDK.getSDKVersion()
        }

        override fun requestAd(): String? {
            // Check if the size of the ad is valid and not a Smart Banner.
            if (size == AdSize.SmartBanner || size.width < 320 || size.height < 50) {
                return "NotSupportedSize"
            }
            // Set the actual size of the ad.
            loadedSize = size
            awaitingLoad = true
            // The view is created once and reused across requests until disposeAd clears it.
            // call() supplies it on the main thread.
            if (view == null) {
                // Get a banner view instance from the main thread synchronously
                view = CallHandler.awaitMain(30L, this).apply {
                    // Subscribe to ad events
                    setKidozBannerListener(this@KidozBannerAgent)
                    // Attach the view to the layout without showing it
                    setLayoutWithoutShowing()
                }
            }
            view?.load()
            // If the banner is already ready right after load, success is reported at once;
            // otherwise the base class decides the result.
            return if (isAdReady()) {
                onAdLoaded()
                null
            } else {
                super.requestAd()
            }
        }

        /**
         * Runs on the main thread through CallHandler.awaitMain in requestAd.
         */
        override fun call(): KidozBannerView {
            return KidozSDK.getKidozBanner(CASWeakActivity.get())
        }

        override fun onBannerViewAdded() {}

        override fun onBannerReady() {
            onAdLoaded()
        }

        override fun onBannerError(error: String?) {
            if (awaitingLoad) {
                awaitingLoad = false
                onAdFailedToLoad(error)
            }
        }

        override fun onBannerClose() {
            // A close from the SDK is reported as a load failure, whether or not a request is
            // pending.
            onAdFailedToLoad("Internal closed", 0f)
        }

        override fun onBannerNoOffers() {
            if (awaitingLoad) {
                awaitingLoad = false
                onAdFailedToLoad("No Fill")
            }
        }

        override fun showAd() {
            super.showAd()
            // The !! throws if showAd runs before requestAd has created a view, or after disposeAd
            // has cleared it.
            view!!.show()
        }

        override fun onRefreshed() {
            // After a refresh the view is dropped, so the next requestAd builds a new one.
            disposeAd()
        }

        override fun hideAd() {
            super.hideAd()
            view?.hide()
        }

        override fun disposeAd() {
            super.disposeAd()
            // The view is handed to destroyMainThread, which leads to onDestroyMainThread.
            // Clearing the field makes the next request create a fresh view.
            destroyMainThread(view)
            view = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? KidozBannerView)?.destroy()
        }
    }

    class KidozInterstitialAgent(val kidozType: KidozInterstitial.AD_TYPE) : MediationAgent(),
        BaseInterstitial.IOnInterstitialEventListener, BaseInterstitial.IOnInterstitialRewardedEventListener {

        /**
         * Built when the agent is constructed, using the activity current at that moment. The
         * rewarded listener is attached only for REWARDED_VIDEO.
         */
        private val interstitial: KidozInterstitial = KidozInterstitial(CASWeakActivity.get(), kidozType).apply {
            setOnInterstitialEventListener(this@KidozInterstitialAgent)
            if (kidozType == KidozInterstitial.AD_TYPE.REWARDED_VIDEO) {
                setOnInterstitialRewardedEventListener(this@KidozInterstitialAgent)
            }
        }

        override val network: AdNetwork get() {
            return AdNetwork.Kidoz
        }

        override val versionInfo: String get() {
            return KidozSDK.getSDKVersion()
        }

        fun getView(): KidozInterstitial = interstitial

        override fun requestAd(): String? {
            // An ad that is already loaded is reported without calling loadAd again.
            if (isAdReady()) {
                // Set the loaded state
                onAdLoaded()
            } else {
                interstitial.loadAd()
            }
            // No failure event is received from the network at this point,
            // return null to wait for the load result.
            return null
        }

        override fun showAd() {
            interstitial.show()
        }

        override fun isAdReady(): Boolean {
            // For INTERSTITIAL, isLoaded alone decides readiness. For REWARDED_VIDEO, a loaded ad
            // with no network connection counts as not ready.
            return interstitial.isLoaded && (kidozType == KidozInterstitial.AD_TYPE.INTERSTITIAL || CallHandler.isNetworkConnected())
        }

        override fun onOpened() {
            onAdShown()
        }

        override fun onClosed() {
            onAdClosed()
        }

        override fun onReady() {
            onAdLoaded()
        }

        override fun onLoadFailed() {
            onAdFailedToLoad("Load Failed")
        }

        override fun onNoOffers() {
            onAdFailedToLoad("No Fill")
        }

        override fun onRewardedStarted() {
            // The start of a reward is only logged; completion is signalled by onRewardReceived.
            log("Rewarded Started")
        }

        override fun onRewardReceived() {
            onAdCompleted()
        }
    }
}
