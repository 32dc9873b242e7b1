/*
 * Adapts the AdColony SDK to the mediation framework. The provider first gathers the app ID and
 * zone IDs in prepareSettings, then configures the SDK with them in initMain, and finally creates
 * one agent per ad format. Each banner, interstitial or rewarded agent owns a listener that drops
 * SDK callbacks for other zones and forwards the rest as load, show, click and close events.
 * Rewarded agents are also stored by zone, so the single global reward listener can pass a
 * completed reward to the right agent. Consent changes reach the SDK by rewriting its app options.
 */
package com.cleversolutions.internal.adapters

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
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

import java.util.LinkedHashMap

class AdColonyProvider : MediationProvider, AdsSettings.OptionsListener, AdColonyRewardListener {

    /**
     * Fallback parameters for parse and getString when the settings lack a value. An app ID equal
     * to this one forces test mode in createAppOptions.
     */
    private val demoApp = AdColonyParams(
        "YOUR_APP_ID",
        "YOUR_ZONE_ID_1",
        "YOUR_ZONE_ID_2",
        "YOUR_ZONE_ID_3"
    )

    /**
     * Every non-empty zone ID from prepareSettings, across all formats, handed to
     * AdColony.configure. Being a set, a zone shared by two formats is listed once.
     */
    private val allZones = HashSet<String>()
    /**
     * Empty means not yet known. initMain refuses to configure the SDK while it stays empty.
     */
    private var appId = ""
    /**
     * Keyed by zone ID so onReward can find the agent. initRewarded rejects a second agent for the
     * same zone, so each key maps to exactly one agent.
     */
    private val rewardedAgents = LinkedHashMap<String, InterstitialAgent>()

    /**
     * Used by initMain, and by onConsentChanged when the SDK returns no options.
     */
    private fun createAppOptions(consent: Boolean, testMode: Boolean): AdColonyAppOptions {
        val options = AdColonyAppOptions()
        // The demo application always runs in test mode
        options.setOption("test_mode", testMode || appId == demoApp.appId)
        // GDPR applies; the consent string below says whether it is given.
        options.setOption("gdpr_required", true)
        options.setOption("consent_string", if (consent) "1" else "0")
        options.setOption("keep_screen_on", true)
        return options
    }

    override fun isEarlyInit(): Boolean = false

    override fun getVersionAndVerify(): String {
        // Throws if the SDK class is missing, which fails verification.
        return Class.forName("com.adcolony.sdk.AdColony").getMethod("getSDKVersion").invoke(null) as String
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) = Unit

    override fun onNativeDebugChanged(debug: Boolean) = Unit

    /**
     * Inside apply, the bare appId is the parsed parameter's value, so the qualified name is
     * needed to reach the provider's field. Only the first non-empty app ID is kept, and later
     * calls cannot overwrite it.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.parse(AdColonyParams::class.java, demoApp).apply {
            if (banner_Id.isNotEmpty()) allZones.add(banner_Id)
            if (inter_Id.isNotEmpty()) allZones.add(inter_Id)
            if (reward_Id.isNotEmpty()) allZones.add(reward_Id)
            if (this@AdColonyProvider.appId.isEmpty()) this@AdColonyProvider.appId = appId
        }
    }

    /**
     * Both precondition failures report through onInitialized and return before the SDK or the
     * option listener is touched. On success it registers as an option listener, so later consent
     * changes reach onConsentChanged.
     */
    override fun initMain(wrapper: MediationWrapper) {
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not found")
            return
        }
        if (allZones.isEmpty()) {
            wrapper.onInitialized(false, "Have no zones")
            return
        }

        val activity = CASWeakActivity.get()
        wrapper.settings.optionChangedEvent.add(this)

        AdColony.configure(
            activity.application,
            createAppOptions(wrapper.settings.consent, wrapper.manager.isDemoAdMode),
            appId,
            *allZones.toTypedArray()
        )

        // The reward listener can only be registered once the SDK is configured
        AdColony.setRewardListener(this)

        wrapper.onInitializeDelayed()
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return BannerAgent(info.getString("banner_Id", demoApp.banner_Id))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.getString("inter_Id", demoApp.inter_Id), false)
    }

    /**
     * Throws on a repeated zone because rewardedAgents holds one agent per zone, and a second
     * agent would never receive reward callbacks.
     */
    override fun initRewarded(info: MediationInfo): MediationAgent {
        val rewardZoneId = info.getString("reward_Id", demoApp.reward_Id)
        if (rewardedAgents.containsKey(rewardZoneId))
            throw Exception("Placement already exist")
        val agent = InterstitialAgent(rewardZoneId, true)
        rewardedAgents[rewardZoneId] = agent
        return agent
    }

    /**
     * Reuses the SDK's current options and changes only the consent string, so test_mode and the
     * other values stay as configured. If the SDK has none, it builds fresh options with testMode
     * false, though a demo app ID still turns test mode on.
     */
    override fun onConsentChanged(consent: Boolean) {
        val options = AdColony.getAppOptions()
            ?.apply { setOption("consent_string", if (consent) "1" else "0") }
            ?: createAppOptions(consent, false)

        AdColony.setAppOptions(options)
    }

    /**
     * Only successful rewards for a zone in rewardedAgents count. Interstitial agents are never
     * registered there, so rewards for their zones are ignored.
     */
    override fun onReward(ad: AdColonyReward?) {
        if (ad != null && ad.success()) {
            rewardedAgents[ad.zoneID]?.onAdCompleted()
        }
    }

    class BannerAgent(val zone: String) : MediationBannerAgent(true) {
        override var view: AdColonyAdView? = null

        private val listener = BannerListener(this)

        /**
         * Dropping the current view means the next requestAd cannot report it as ready and must
         * load a fresh one.
         */
        override fun onRefreshed() {
            disposeAd()
        }

        override val network: AdNetwork get() = AdNetwork.AdColony

        override val versionInfo: String get() = AdColony.getSDKVersion()

        /**
         * SmartBanner is rejected up front. A ready ad is reported as loaded without a new
         * request. Otherwise the size is recorded and a view is requested. The result arrives
         * later through BannerListener, and only a false return from requestAdView is reported as
         * a failure straight away.
         */
        override fun requestAd(): String? {
            val adSize = size
            if (adSize == AdSize.SmartBanner) {
                return "Not Supported Size"
            }

            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            loadedSize = size
            if (!AdColony.requestAdView(
                    zone,
                    listener,
                    AdColonyAdSize(adSize.width, adSize.height)
                )
            ) onAdFailedToLoad("Failed request")
            return super.requestAd()
        }

        /**
         * The view is handed to destroyMainThread, and the override below destroys it only when it
         * is an AdColonyAdView.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun onDestroyMainThread(target: Any) {
            if (target is AdColonyAdView) target.destroy()
            super.onDestroyMainThread(target)
        }
    }

    /**
     * Every callback except onClicked first compares zone IDs. A null ad or zone gives null, which
     * never equals the non-null agent zone, so it is ignored.
     */
    class BannerListener(val agent: BannerAgent) : AdColonyAdViewListener() {
        override fun onClicked(ad: AdColonyAdView?) {
            agent.log("On Ad Clicked event")
        }

        override fun onClosed(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) agent.onAdClosed()
        }

        override fun onLeftApplication(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) agent.onAdClicked()
        }

        override fun onOpened(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) agent.onAdShown()
        }

        /**
         * The previous view is detached before the new one is stored and reported as loaded.
         */
        override fun onRequestFilled(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                agent.detachView()
                agent.view = ad
                agent.onAdLoaded()
            }
        }

        /**
         * Clearing the view keeps isAdReady from reporting a stale banner after the failure.
         */
        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.view = null
                agent.onAdFailedToLoad("No Fill")
            }
        }
    }

    /**
     * Mirrors BannerListener for full-screen ads, and adds expiry handling.
     */
    class InterstitialListener(val agent: InterstitialAgent) : AdColonyInterstitialListener() {
        override fun onClicked(ad: AdColonyInterstitial?) {
            agent.log("On Ad Clicked event")
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) agent.onAdClosed()
        }

        /**
         * Expiring content can no longer be shown, so the cached ad is dropped and reported as a
         * load failure.
         */
        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.view = null
                agent.onAdFailedToLoad("Content expiring", 0.5f)
            }
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) agent.onAdClicked()
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) agent.onAdShown()
        }

        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.view = ad
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.view = null
                agent.onAdFailedToLoad("No Fill")
            }
        }
    }

    /**
     * Serves both interstitial and rewarded ads. isRewarded only adds the check that the zone is
     * set up for rewards.
     */
    class InterstitialAgent(val zone: String, val isRewarded: Boolean) : MediationAgent() {
        var view: AdColonyInterstitial? = null

        private val listener = InterstitialListener(this)

        override val network: AdNetwork get() = AdNetwork.AdColony

        override val versionInfo: String get() = AdColony.getSDKVersion()

        /**
         * An ad counts as cached only while the SDK object is held.
         */
        override fun isAdCached(): Boolean = view != null && super.isAdCached()

        /**
         * Readiness also requires a live network connection.
         */
        override fun isAdReady(): Boolean = super.isAdReady() && CallHandler.isNetworkConnected()

        /**
         * Always returns null. Every failure is reported right away through onAdFailedToLoad with
         * its own extra value, while success arrives later through
         * InterstitialListener.onRequestFilled.
         */
        override fun requestAd(): String? {
            val zoneInfo = AdColony.getZone(zone)
            if (zoneInfo == null) {
                onAdFailedToLoad("Invalid zone is Null")
            } else {
                // The zone is treated as disabled while the SDK is unavailable
                if (!zoneInfo.isValid) {
                    onAdFailedToLoad("Invalid zone is disabled", 5f)
                } else if (isRewarded && !zoneInfo.isRewarded) {
                    onAdFailedToLoad("Zone is not configured to receive rewards.", 180f)
                } else {
                    if (!AdColony.requestInterstitial(zone, listener)) onAdFailedToLoad("Failed request")
                }
            }
            return null
        }

        override fun showAd() {
            // A false return from the SDK is turned into an exception, so the caller sees the show
            // as failed.
            if (!view!!.show()) {
                throw Exception("Show failed. Look at AdColony console for details.")
            }
        }

        /**
         * The SDK object is destroyed and cleared before the base class disposes its own state.
         */
        override fun disposeAd() {
            view?.destroy()
            view = null
            super.disposeAd()
        }
    }
}
