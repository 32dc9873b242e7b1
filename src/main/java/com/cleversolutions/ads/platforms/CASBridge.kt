/*
 * Connects a plugin host to the CAS mediation SDK. The constructor applies plugin settings and
 * initializes a MediationManager. Public methods take integer ad type ids, map them through
 * CASBridgeSettings.getAdType, and forward to the manager, giving false or an empty string when
 * the id does not map. One CASBannerView is added to the activity on its first show; after that
 * its visibility is only toggled, always on the main thread. Status listeners live in a CASEvent
 * list, and the bridge subscribes to the manager only while that list is non-empty.
 */
package com.cleversolutions.ads.platforms

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.annotation.Keep

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.DebugLogger

@Keep
class CASBridge @SuppressLint("MissingPermission")
/**
 * Only demoMode == 1 becomes true for CAS.initialize; every other value becomes false.
 */
constructor(val activity: Activity,
            appID: String?,
            adTypes: Int,
            pluginName: String?,
            pluginVersion: String?,
            demoMode: Int)
    : AdStatusListener {

    private val manager: MediationManager
    private var banner: CASBannerView
    /**
     * Set to true once the banner has been added to the activity's content. It is read and written
     * only inside CallHandler.main blocks.
     */
    private var bannerAttached = false

    private val statusChangeListeners = CASEvent<CASBridgeStatusListener>()

    init {
        CAS.settings.apply {
            pluginPlatformName = pluginName
            pluginPlatformVersion = pluginVersion
            // These settings are assigned before CAS.initialize runs below.
            waitConsentToInitialize = true
        }
        manager = CAS.initialize(activity, appID, adTypes, demoMode == 1)

        banner = CASBannerView(activity, manager)
        banner.position = AdPosition.BottomCenter
    }

    /**
     * Builds one JSON object by hand. A null item gives only type and an empty name, for example
     * {"type":2,"name":""}. Otherwise a cached layer with status ordinal 0 yields "state":0 and
     * "ready":1, followed by error and version.
     */
    private fun adStatusHandlerToString(item: AdStatusHandler?, typeId: Int): String {
        if (item == null) {
            return "{\"type\":$typeId,\"name\":\"\"}"
        }
        return buildString(100) {
            append("{\"type\":")
            append(typeId)
            append(",\"name\":\"")
            append(item.identifier)
            append("\",\"state\":")
            append(item.status.ordinal)
            append(",\"ready\":")
            append(if (item.isAdCached()) 1 else 0)
            append(",\"error\":\"")
            append(item.error)
            append("\",\"version\":\"")
            append(item.versionInfo)
            append("\"}")
        }
    }

    fun isEnabled(type: Int): Boolean {
        val adType = CASBridgeSettings.getAdType(type, "isEnabled")
        return adType != null && manager.isEnabled(adType)
    }

    /**
     * Uses (0,0) as a no-op and (-1,-1) for an adaptive size that is kept if already adaptive.
     * (1,1) maps to SmartBanner and (320,50) to Standard320x50. Any other pair, for example
     * (728,90), falls back to AdSize.getDefault().
     */
    fun setBannerSize(w: Int, h: Int) {
        if (w == 0 && h == 0) return // Size not changed by Instance
        val bannerSize = manager.bannerSize
        if (w == -1 && h == -1) { // From screen Dimensions
            if (!bannerSize.isAdaptive) {
                manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
            }
            return
        }
        val size = when {
            w == 1 && h == 1 -> AdSize.SmartBanner
            w == 320 && h == 50 -> AdSize.Standard320x50
            else -> AdSize.getDefault()
        }
        // The size is reassigned only when its width or height actually differs.
        if (bannerSize.width != size.width || bannerSize.height != size.height) {
            manager.bannerSize = size
        }
    }

    fun getEnabledAdTypes(): Int {
        return manager.enabledAdTypes
    }

    fun enableAd(type: Int, enable: Boolean) {
        val adType = CASBridgeSettings.getAdType(type, "enableAd")
                ?: return
        manager.setEnabled(adType, enable)
    }

    fun show(type: Int, callback: AdCallback?) {
        // The banner is matched against the raw AdType.Banner ordinal and does not go through
        // getAdType.
        if (type == AdType.Banner.ordinal) {
            CallHandler.main {
                if (DebugLogger.isDebugEnabled()) {
                    Log.d("CAS", "CASBridge.show banner main thread")
                }
                banner.listener = callback
                if (bannerAttached) {
                    banner.visibility = View.VISIBLE
                } else {
                    // The banner is added only once, with MATCH_PARENT params. Later shows just
                    // make it visible again.
                    activity.addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT))
                    bannerAttached = true
                }
                // Keeps the banner above any views added to the content after it.
                banner.bringToFront()
            }
        } else {
            val adType = CASBridgeSettings.getAdType(type, "show")
                    ?: return
            manager.show(adType, callback)
        }
    }

    fun refreshBannerView(positionID: Int, w: Int, h: Int) {
        if (bannerPositionId != positionID) {
            bannerPositionId = positionID
        }
        setBannerSize(w, h)
    }

    /**
     * Exposes the banner position as an AdPosition ordinal. The setter rejects ids below 0 or at
     * or above the enum size. For example, with N positions, -1 and N are both logged and leave
     * the position unchanged.
     */
    var bannerPositionId: Int
        get() = banner.position.ordinal
        set(value) {
            val values = AdPosition.values()
            if (value < 0 || value > values.size - 1) {
                Log.e("CAS", "Banner change position skipped. Position ID $value are not found.")
                return
            }
            banner.position = values[value]
        }

    fun getBannerWidth(): Int {
        return manager.bannerSize.width
    }

    fun getBannerHeight(): Int {
        return manager.bannerSize.height
    }

    fun isAdReady(type: Int): Boolean {
        val adType = CASBridgeSettings.getAdType(type, "isAdReade")
        return adType != null && manager.isAdReady(adType)
    }

    fun getLastActiveMediation(type: Int): String {
        val adType = CASBridgeSettings.getAdType(type, "getLastActiveMediation")
                ?: return ""
        return manager.getLastActiveMediation(adType) ?: ""
    }

    fun getMediationOrder(type: Int): String {
        val adType = CASBridgeSettings.getAdType(type, "getMediationStatus")
                ?: return ""
        val order = manager.getMediationOrder(adType)
        // Only layer names are emitted. An empty order gives {"infos":[]}.
        return StringBuilder(100).apply {
            append("{\"infos\":[")
            order.forEachIndexed { index, item ->
                if (index > 0) append(",")
                append("{\"name\":\"")
                append(item.identifier)
                append("\"}")
            }
            append("]}")
        }.toString()
    }

    /**
     * @return JSON-String of status for each ad layer.
     */
    fun getMediationStatus(type: Int): String {
        val adType = CASBridgeSettings.getAdType(type, "getMediationStatus")
                ?: return ""
        val statuses = manager.getMediationStatus(adType)
        return StringBuilder(100).apply {
            append("{\"infos\":[")
            statuses.forEachIndexed { index, item ->
                if (index > 0) append(",")
                // Each entry is tagged with the caller's type id rather than the handler's own
                // adType.
                append(adStatusHandlerToString(item, type))
            }
            append("]}")
        }.toString()
    }

    fun toggleIgnoreModeFor(type: Int, identifier: String) {
        val adType = CASBridgeSettings.getAdType(type, "toggleIgnoreModeFor")
                ?: return
        // Takes the first layer with an equal identifier. Null entries never match.
        val handler = manager.getMediationStatus(adType).find { it?.identifier == identifier }
        if (handler != null)
            handler.toggleIgnoreMode()
        else
            Log.e("CAS", "Ad Layer toggle ignore mode skipped. " +
                    identifier + " not found for " + adType)
    }

    /**
     * This call back Status Change on single Layer.
     */
    override fun onAdStatusChanged(status: AdStatusHandler) {
        // Walks the listener nodes in order. The next node is captured before each callback, so
        // the walk goes on even if the callback changes the current node's link.
        var node = statusChangeListeners.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdStatusChanged(adStatusHandlerToString(status, status.adType.ordinal))
            } catch (e: Throwable) {
                // A throwing listener is passed to handlerException so the remaining listeners are
                // still called.
                statusChangeListeners.handlerException(e)
            }
            node = next
        }
    }

    fun addStatusChangedListener(listener: CASBridgeStatusListener) {
        // The bridge registers with the manager only when the first listener arrives, that is,
        // when root was null before the add.
        if (statusChangeListeners.root == null) manager.onStatusChanged.add(this)
        statusChangeListeners.add(listener)
    }

    fun removeStatusChangedListener(listener: CASBridgeStatusListener) {
        statusChangeListeners.remove(listener)
        // The bridge unregisters from the manager once the last listener is removed.
        if (statusChangeListeners.root == null) manager.onStatusChanged.remove(this)
    }

    fun hideBanner() {
        CallHandler.main {
            if (DebugLogger.isDebugEnabled()) {
                Log.d("CAS", "CASBanner.hideBanner main thread")
            }
            // Does nothing before the first show, since nothing has been attached yet.
            if (bannerAttached)
                banner.visibility = View.GONE
        }
    }
}
