/*
 * Connects the Vungle SDK to the mediation framework. The provider reads an app ID from settings,
 * starts Vungle with itself as the init callback, and reports the outcome to the wrapper it
 * stored. Interstitial and rewarded placements share one agent class that loads and plays
 * full-screen ads; it acts on SDK callbacks only when the callback's id matches its placement. The
 * banner agent asks Vungle to load a banner, then on load builds a hidden VungleBanner view that
 * showAd makes visible. Consent from the wrapper's settings is pushed to Vungle after a successful
 * init and on each consent change.
 */
package com.cleversolutions.internal.adapters

import android.util.Log
import android.view.Gravity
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
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.BuildConfig
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

class VungleProvider : MediationProvider, InitCallback, AdsSettings.OptionsListener {

    /**
     * Set by initMain and read by the init callbacks; while it is null, onSuccess and onError
     * report nothing.
     */
    var wrapper: MediationWrapper? = null
    /**
     * Stays empty until prepareSettings fills it, and is filled only once, so later
     * prepareSettings calls keep the first value.
     */
    var appId: String = ""

    override fun isEarlyInit() = false

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        if (appId.isEmpty()) {
            // Falls back to a built-in ID when the settings have no ApplicationID entry.
            appId = info.getString("ApplicationID", "5d08f73dcf7fcd0018c2b1d2")
        }
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper

        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not Found")
        } else {
            // Passing this as the InitCallback routes the outcome to onSuccess or onError;
            // CASWeakActivity.instance must be non-null here or the !! throws.
            Vungle.init(appId, CASWeakActivity.instance!!.context, this)
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Interstitial and rewarded differ only in their settings key and default placement; both
        // use InterstitialAgent.
        return InterstitialAgent(info.getString("inter_PlacementID", "INTERSECOND-0096367"), this)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.getString("reward_PlacementID", "REWARDEDFIRST-0141133"), this)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return BannerAgent(info.getString("banner_PlacementID", "TESTBANNER-8813708"))
    }

    override fun getVersionAndVerify(): String {
        // Reads VERSION_NAME by reflection, so a missing SDK class or field throws here instead of
        // returning a value.
        return Class.forName("com.vungle.warren.BuildConfig").getField("VERSION_NAME").get(null) as String
    }

    override fun onSuccess() {
        // A local copy lets the null check smart-cast the mutable property.
        val wrapper = wrapper
        if (wrapper != null) {
            // Consent is applied before success is reported, so it is already in place for the
            // first load.
            onConsentChanged(wrapper.settings.consent)
            wrapper.onInitialized(true)
        }
    }

    override fun onError(exception: VungleException?) {
        try {
            val wrapper = wrapper
            // Only exception code 9 schedules a new initMain after 20000 ms; the failure is still
            // reported below in every case. InterstitialAgent also forwards code 9 errors here.
            if (wrapper != null && exception != null && exception.exceptionCode == 9) {
                // Retry initialization later
                CallHandler.post(20000) { initMain(wrapper) }
            }
        } catch (e: ClassCastException) {
            Log.e("CAS", "Catched ", e)
        }
        wrapper?.onInitialized(false, exception?.localizedMessage ?: "Unknown error")
    }

    override fun onConsentChanged(consent: Boolean) {
        // One boolean drives both the GDPR and the CCPA status; the second argument is the consent
        // message version.
        Vungle.updateConsentStatus(
            if (consent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT,
            "1.0"
        )
        Vungle.updateCCPAStatus(
            if (consent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT
        )
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {
    }

    /**
     * One agent per placement, serving as both load and play callback, so every SDK event for it
     * arrives through the methods below.
     */
    class InterstitialAgent(val placement: String, private val provider: VungleProvider)
        : MediationAgent(), LoadAdCallback, PlayAdCallback {

        override val network get() = AdNetwork.Vungle
        override val versionInfo get() = BuildConfig.VERSION_NAME
        override fun onAdLeftApplication(id: String?) {}
        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

        override fun isAdReadyMainThread(): Boolean {
            return Vungle.canPlayAd(placement)
        }

        override fun isAdReady(): Boolean {
            return checkAdReadyMainThread()
        }

        override fun onAdLoad(id: String?) {
            // Vungle callbacks carry the placement id; events for other placements are ignored, so
            // several agents can share the SDK.
            if (id == placement) onAdLoaded()
        }

        override fun onAdStart(id: String?) {
            if (id == placement) onAdShown()
        }

        override fun onAdClick(id: String?) {
            if (id == placement) onAdClicked()
        }

        override fun onAdEnd(id: String?) {
            if (id == placement) onAdClosed()
        }

        override fun onAdRewarded(id: String?) {
            if (id == placement) onAdCompleted()
        }

        override fun onError(id: String?, exception: VungleException?) {
            // Code 9 errors go to the provider whatever the id, which may schedule a re-init.
            // Otherwise only a matching id becomes a load failure: code 1 is reported as "No
            // Fill", and any other error as the exception message or "Unknown error".
            if (exception != null && exception.exceptionCode == 9) {
                provider.onError(exception)
            } else if (id == placement) {
                onAdFailedToLoad(
                    if (exception != null && exception.exceptionCode == 1) "No Fill"
                    else exception?.localizedMessage ?: "Unknown error"
                )
            }
        }

        override fun requestAd(): String? {
            // Loading is asynchronous; the result arrives later in onAdLoad or onError.
            Vungle.loadAd(placement, this)
            return null
        }

        override fun showAd() {
            val adConfig = AdConfig()
            // The mute flag is read from adSettings at show time, so a change made after loading
            // still applies.
            adConfig.setMuted(adSettings.mutedAdSounds)
            Vungle.playAd(placement, adConfig, this)
        }
    }

    class BannerAgent(val placementId: String) : MediationBannerAgent(true), LoadAdCallback, PlayAdCallback {
        /**
         * Null until onAdLoad builds a view, and cleared again by disposeAd.
         */
        override var view: VungleBanner? = null

        override val network get() = AdNetwork.Vungle
        override val versionInfo get() = BuildConfig.VERSION_NAME
        override fun onAdStart(id: String?) {}
        override fun onAdLeftApplication(id: String?) {}
        override fun onAdEnd(id: String?) {}
        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}
        override fun onAdRewarded(id: String?) {}

        override fun onAdLoad(id: String?) {
            if (id != placementId) return
            // Drops any previous view before it is replaced by the new one.
            detachView()
            view = Banners.getBanner(placementId, AdConfig.AdSize.BANNER, this)
            val adView = view
            if (adView != null) {
                adView.disableLifeCycleManagement(true)
                adView.renderAd()
                // The banner is rendered but kept hidden; showAd makes it visible, anchored
                // bottom-centre.
                adView.setAdVisibility(false)
                adView.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                // Success is reported only when getBanner returned a view; if it returned null, no
                // callback fires at all.
                onAdLoaded()
            }
        }

        override fun onAdClick(id: String?) {
            if (id == placementId) onAdClicked()
        }

        override fun onError(id: String?, exception: VungleException?) {
            if (id != placementId) return
            onAdFailedToLoad(
                if (exception != null && exception.exceptionCode == 1) "No Fill"
                else exception?.localizedMessage ?: "Unknown error"
            )
        }

        override fun requestAd(): String? {
            // SmartBanner is refused with the returned string; any other size still requests
            // Vungle's fixed BANNER size.
            if (size == AdSize.SmartBanner) return "NotSupportedSize"

            loadedSize = size
            // When an ad is already ready, it is reported as loaded without a new request.
            // Otherwise the old view is disposed and a fresh load starts, with loadedSize set
            // again after disposeAd.
            if (isAdReady()) onAdLoaded()
            else {
                disposeAd()
                loadedSize = size
                Banners.loadBanner(placementId, AdConfig.AdSize.BANNER, this)
                return super.requestAd()
            }
            return null
        }

        override fun showAd() {
            super.showAd()
            // Throws if showAd runs before onAdLoad has produced a view.
            view!!.setAdVisibility(true) // Show AdView
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // Only VungleBanner targets get destroyAd, after the base cleanup.
            if (target is VungleBanner) target.destroyAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            // The view is destroyed on the main thread and the field is cleared, so the next
            // onAdLoad starts fresh.
            destroyMainThread(view)
            view = null
        }

        override fun hideAd() {
            // The view is hidden before the base hide logic runs; a null view is skipped.
            view?.setAdVisibility(false)
            super.hideAd()
        }
    }
}
