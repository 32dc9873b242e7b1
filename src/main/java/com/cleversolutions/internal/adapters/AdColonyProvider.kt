package com.cleversolutions.internal.adapters

import android.os.Bundle

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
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

import f.b.a.a1
import f.b.a.j0
import f.b.a.m2
import f.b.a.y2

import h.z.x

import java.util.LinkedHashMap
import java.util.concurrent.RejectedExecutionException

/**
 * Registers for option changes and reward callbacks so consent updates and rewards reach this
 * provider.
 */
class AdColonyProvider : MediationProvider, AdsSettings.OptionsListener, AdColonyRewardListener {

    private val demoApp = AdColonyParams(
        "YOUR_APP_ID",
        "YOUR_ZONE_ID_1",
        "YOUR_ZONE_ID_2",
        "YOUR_ZONE_ID_3"
    )

    private val allZones = HashSet<String>()
    private var appId = ""
    /**
     * Maps each reward zone to its agent so onReward can find the agent for the rewarded zone.
     */
    private val rewardedAgents = LinkedHashMap<String, InterstitialAgent>()

    private fun createAppOptions(consent: Boolean, testMode: Boolean): AdColonyAppOptions {
        val options = AdColonyAppOptions()
        // The demo application always runs in test mode
        x.a(options.d, "test_mode", testMode || appId == demoApp.appId)
        // The flag is added only when required; otherwise the key is left unset.
        if (a1.e("gdpr_required")) x.a(options.d, "gdpr_required", true)
        // Consent is passed as "1" or "0" rather than a boolean.
        x.a(options.d, "consent_string", if (consent) "1" else "0")
        x.a(options.d, "keep_screen_on", true)
        return options
    }

    override fun isEarlyInit(): Boolean = false

    override fun getVersionAndVerify(): String {
        // Throws if the SDK class is missing or has no package, which fails verification.
        return Class.forName("f.b.a.a").`package`!!.implementationVersion as String
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) = Unit

    override fun onNativeDebugChanged(debug: Boolean) = Unit

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // Values missing from the config fall back to the demo IDs.
        info.parse(AdColonyParams::class.java, demoApp).apply {
            // Empty zone IDs are skipped, so allZones holds only configured zones.
            if (banner_Id.isNotEmpty()) allZones.add(banner_Id)
            if (inter_Id.isNotEmpty()) allZones.add(inter_Id)
            if (reward_Id.isNotEmpty()) allZones.add(reward_Id)
            // Only the first app ID is kept; later calls add their zones but never replace it.
            if (this@AdColonyProvider.appId.isEmpty()) this@AdColonyProvider.appId = appId
        }
    }

    override fun initMain(wrapper: MediationWrapper) {
        // The SDK cannot be configured without an app ID and at least one zone.
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not found")
            return
        }
        if (allZones.isEmpty()) {
            wrapper.onInitialized(false, "Have no zones")
            return
        }

        val activity = CASWeakActivity.get()
        // Subscribes before configuring so consent changes arriving during setup are not missed.
        wrapper.settings.optionChangedEvent.add(this)

        AdColony.a(
            activity.application,
            createAppOptions(wrapper.settings.consent, wrapper.manager.isDemoAdMode),
            appId,
            *allZones.toTypedArray()
        )

        // The reward listener can only be registered once the SDK is configured
        if (!x.e_3) {
            val level = m2.g
            y2.a(
                0,
                level.a,
                "Ignoring call to AdColony.setRewardListener() as AdColony has not" + " yet been configured.",
                level.b
            )
        } else {
            x.c().o = this
        }

        wrapper.onInitializeDelayed()
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return BannerAgent(info.getString("banner_Id", demoApp.banner_Id))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.getString("inter_Id", demoApp.inter_Id), false)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Only one rewarded agent may exist per zone, since rewards are routed by zone ID alone.
        val intitialRewardsID = info.getString("reward_Id", demoApp.reward_Id)
        if (rewardedAgents.containsKey(intitialRewardsID))
            throw Exception("Placement already exist")
        val agent = InterstitialAgent(intitialRewardsID, true)
        rewardedAgents[intitialRewardsID] = agent
        return agent
    }

    override fun onConsentChanged(consent: Boolean) {
        // Reuses the current app options when present, so only the consent string changes;
        // otherwise builds new options with test mode off.
        val options = AdColony.d()
            ?.apply { x.a(d, "consent_string", if (consent) "1" else "0") }
            ?: createAppOptions(consent, false)

        if (!x.e_3) {
            val level = m2.g
            y2.a(
                0,
                level.a,
                "Ignoring call to AdColony.setAppOptions() as AdColony has not yet" + " been configured.",
                level.b
            )
        } else {
            x.c().q = options
            options.c()
            try {
                // A rejected update is dropped, so the new options may not be applied.
                AdColony.a_5.execute(f.b.a.c_2(options))
            } catch (e: RejectedExecutionException) {
                // Ignore
            }
        }
    }

    override fun onReward(ad: AdColonyReward?) {
        // Rewards without the flag set, or for zones with no registered agent, are ignored.
        if (ad != null && ad.b) {
            rewardedAgents[ad.a]?.onAdCompleted()
        }
    }

    class BannerAgent(val zone: String) : MediationBannerAgent(true) {
        override var view: f.b.a.g_2? = null

        private val listener = BannerListener(this)

        override fun onRefreshed() {
            // Each refresh drops the current banner so the next request loads a new one.
            disposeAd()
        }

        override fun getNetwork(): AdNetwork = AdNetwork.AdColony

        override fun getVersionInfo(): String = AdColony.getSDKVersion()

        override fun requestAd(): String? {
            val adSize = size
            // Smart banners are rejected because the request needs a fixed width and height.
            if (adSize == AdSize.SmartBanner) {
                return "Not Supported Size"
            }

            // A banner that is already loaded is reported again instead of being requested a
            // second time.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // Records the size before the request so the filled view matches it.
            loadedSize = size
            if (!AdColony.a(
                    zone,
                    listener,
                    f.b.a.f_2(adSize.width, adSize.height)
                )
            ) onAdFailedToLoad("Failed request")
            return super.requestAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            // The view is destroyed on the main thread because it is a UI object.
            destroyMainThread(view)
            view = null
        }

        override fun onDestroyMainThread(target: Any) {
            if (target is f.b.a.g_2) target.e()
            super.onDestroyMainThread(target)
        }
    }

    class BannerListener(val agent: BannerAgent) : f.b.a.h_2() {
        override fun onClicked(ad: f.b.a.g_2?) {
            agent.log("On Ad Clicked event")
        }

        override fun onClosed(ad: f.b.a.g_2?) {
            // Every listener callback checks the zone, so events for other zones are ignored.
            if (agent.zone == ad?.zoneId) agent.onAdClosed()
        }

        override fun onLeftApplication(ad: f.b.a.g_2?) {
            if (agent.zone == ad?.zoneId) agent.onAdClicked()
        }

        override fun onOpened(ad: f.b.a.g_2?) {
            if (agent.zone == ad?.zoneId) agent.onAdShown()
        }

        override fun onRequestFilled(ad: f.b.a.g_2?) {
            if (agent.zone == ad?.zoneId) {
                // Detaches the old view before replacing it with the newly filled one.
                agent.detachView()
                agent.view = ad
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: f.b.a.q?) {
            if (agent.zone == zone?.c()) {
                agent.view = null
                agent.onAdFailedToLoad("No Fill")
            }
        }
    }

    class InterstitialListener(val agent: InterstitialAgent) : f.b.a.n_2() {
        override fun onClicked(ad: f.b.a.m_2?) {
            agent.log("On Ad Clicked event")
        }

        override fun onClosed(ad: f.b.a.m_2?) {
            if (agent.zone == ad?.g) agent.onAdClosed()
        }

        override fun onExpiring(ad: f.b.a.m_2?) {
            if (agent.zone == ad?.g) {
                agent.view = null
                agent.onAdFailedToLoad("Content expiring", 0.5f)
            }
        }

        override fun onLeftApplication(ad: f.b.a.m_2?) {
            if (agent.zone == ad?.g) agent.onAdClicked()
        }

        override fun onOpened(ad: f.b.a.m_2?) {
            if (agent.zone == ad?.g) agent.onAdShown()
        }

        override fun onRequestFilled(ad: f.b.a.m_2?) {
            if (agent.zone == ad?.g) {
                agent.view = ad
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: f.b.a.q?) {
            if (agent.zone == zone?.c()) {
                agent.view = null
                agent.onAdFailedToLoad("No Fill")
            }
        }
    }

    class InterstitialAgent(val zone: String, val isRewarded: Boolean) : MediationAgent() {
        var view: f.b.a.m_2? = null

        private val listener = InterstitialListener(this)

        override fun getNetwork(): AdNetwork = AdNetwork.AdColony

        override fun getVersionInfo(): String = AdColony.getSDKVersion()

        /**
         * Cached only while a loaded ad is held.
         */
        override fun isAdCached(): Boolean = view != null && super.isAdCached()

        /**
         * No network means not ready, even when an ad is cached.
         */
        override fun isAdReady(): Boolean = super.isAdReady() && CallHandler.isNetworkConnected()

        override fun requestAd(): String? {
            val zoneInfo = AdColony.a(zone)
            if (zoneInfo == null) {
                onAdFailedToLoad("Invalid zone is Null")
            } else {
                var enabled = zoneInfo.f_4
                // The zone is treated as disabled while the SDK is unavailable
                if (!x.f() || x.c().D || x.c().E) {
                    zoneInfo.a()
                    enabled = false
                }
                if (!enabled) {
                    onAdFailedToLoad("Invalid zone is disabled", 5f)
                } else if (isRewarded && !zoneInfo.g) {
                    onAdFailedToLoad("Zone is not configured to receive rewards.", 180f)
                } else {
                    var requested = false
                    if (!x.e_3) {
                        val level = m2.g
                        y2.a(
                            0,
                            level.a,
                            "Ignoring call to AdColony.requestInterstitial as AdColony has not" + " yet been configured.",
                            level.b
                        )
                        listener.onRequestNotFilled(f.b.a.q(zone))
                    } else {
                        if (j0.a(1, Bundle().apply { putString("zone_id", zone) })) {
                            // If the zone is missing from the SDK's zone map, a new zone object
                            // for this ID is reported as not filled instead.
                            val notFilledZone = x.c().v[zone] ?: f.b.a.q(zone).also {
                                val level = m2.d
                                y2.a(0, level.a, "Zone info for $zone doesn't exist in hashmap", level.b)
                            }
                            listener.onRequestNotFilled(notFilledZone)
                        } else {
                            try {
                                AdColony.a_5.execute(f.b.a.d_2(listener, zone))
                                requested = true
                            } catch (e: RejectedExecutionException) {
                                // When the executor rejects the task, the request is made directly
                                // on the calling thread.
                                AdColony.a(listener, zone)
                            }
                        }
                    }
                    if (!requested) onAdFailedToLoad("Failed request")
                }
            }
            // Always returns null; every outcome is reported through the load callbacks instead.
            return null
        }

        override fun showAd() {
            // Throws if no ad is loaded, and also when the show call returns false.
            if (!view!!.b()) {
                throw Exception("Show failed. Look at AdColony console for details.")
            }
        }

        override fun disposeAd() {
            view?.let { x.c().e().b.remove(it.e) }
            view = null
            super.disposeAd()
        }
    }
}
