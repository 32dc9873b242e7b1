package com.cleversolutions.ads.android

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.IntegrationValidationTask
import com.cleversolutions.internal.MediationManagerImpl

object CAS {

    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * Get current created Mediation Manager
     */
    @JvmStatic
    var manager: MediationManager? = null
        @JvmName("currentManager") get
        private set

    /**
     * The same as [manager], in the form that Kotlin callers use too
     */
    @JvmStatic
    fun getManager(): MediationManager? = manager

    /**
     * Get current SDK version
     */
    @JvmStatic
    fun getSDKVersion(): String = "1.3.5"

    /**
     * Debug Action for validate integration
     * @param activity Actual context of top activity.
     * @param applicationRating Content rating of the application
     */
    @JvmStatic
    fun validateIntegration(activity: Activity, applicationRating: ContentRating) {
        // Queued with zero delay rather than run inline, so validation finishes after this call
        // returns.
        CallHandler.post(0L, IntegrationValidationTask(activity, applicationRating))
    }

    /**
     * Initialize the MediationManager and adapters.
     * Repeated initialization with the same managerID returns the current manager,
     * another managerID creates a new manager.
     * @param activity Current activity for work
     * @param managerID ID provided in the Control panel. Default it is Package name
     * @param enabledAdTypes Flags initialization (default: 15)
     * @param demoAdMode Enable demo ads mode
     * @param onInitializationListener Listener of initialization result
     * @return current taken MediationManager
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        activity: Activity,
        managerID: String?,
        enabledAdTypes: Int = 15,
        demoAdMode: Boolean = false,
        onInitializationListener: OnInitializationListener? = null
    ): MediationManager {
        // Must come first: the manager constructor below reads the activity back through
        // CASWeakActivity.instance!!.
        CASWeakActivity.set(activity)
        // A null or empty managerID falls back to the package name, so "" and null give the same
        // manager ID.
        val appID = if (managerID.isNullOrEmpty()) {
            activity.applicationContext!!.packageName
                ?: throw Exception("The managerID and activity.packageName cannot be simultaneously empty")
        } else managerID

        var initManager = manager
        if (initManager != null) {
            // With a matching ID the existing manager is returned as is; enabledAdTypes and
            // demoAdMode of this call are ignored.
            if (appID == initManager.managerID) {
                DebugLogger.d("Initialize no need MediationManager with AppID $appID already")
                // Already initialized networks are reported to the new listener at once
                if (onInitializationListener != null && initManager is MediationManagerImpl) {
                    initManager.getNetworks().apply {
                        // The listener is not kept here, so with an empty network list it gets no
                        // callback from this call.
                        if (isNotEmpty())
                            onInitializationListener.onInitialization(true, null)
                    }
                }
                return initManager
            }
            // Nothing is called on the previous manager; it is only replaced in the manager
            // property.
            DebugLogger.d("Initialize new MediationManager with new AppID $appID. Previous AppID ${initManager.managerID}")
        }

        // The cast holds because settings is always built as AdsSettingsImpl.
        initManager = MediationManagerImpl(
            CASWeakActivity.instance!!.context,
            appID,
            enabledAdTypes,
            settings as AdsSettingsImpl,
            demoAdMode,
            onInitializationListener
        )
        manager = initManager
        return initManager
    }

    /**
     * Initialize the MediationManager and adapters.
     * @param activity Current activity for work
     * @param appID ID provided in the Control panel. Default it is Package name
     * @param settings Not used, the shared [CAS.settings] are applied
     * @param adTypeFlags Flags initialization
     * @return current taken MediationManager
     */
    @JvmStatic
    fun initialize(
        activity: Activity,
        appID: String?,
        settings: AdsSettings?,
        adTypeFlags: Int
    ): MediationManager {
        // The settings argument is ignored; demo mode is off and no listener is set.
        return initialize(activity, appID, adTypeFlags, false, null)
    }

    /**
     * Manually show ads when MANUAL ads config is enabled.
     * For successful show Ad must be ready or loaded.
     * @param type Format for auto selected Ad agent.
     * @param callback Ad Callback listener
     * @param network Specified network for call
     */
    @JvmStatic
    fun show(
        type: AdType,
        callback: AdCallback?,
        network: AdNetwork?
    ) {
        // Does nothing until initialize has set a manager.
        manager?.show(type, callback, network)
    }
}
