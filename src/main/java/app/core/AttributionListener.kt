/*
 * Copies Adjust attribution changes into the app's analytics. On each change it stores the Adjust
 * device id as a user property, but only when that id is non-blank. It then sends one event
 * carrying every attribution field. Finally it stores the tracker name, campaign and network as
 * user properties.
 */
package app.core

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.OnAttributionChangedListener
import com.mivotor.hiddenobjects.BaseApplication

class AttributionListener(private val application: BaseApplication) :
    OnAttributionChangedListener {
    override fun onAttributionChanged(attribution: AdjustAttribution) {
        val adid = Adjust.getAdid()
        // A null or blank id is skipped, so no empty "adid" value is written.
        if (!adid.isNullOrBlank()) application.analyticsCore.setUserProperty("adid", adid)
        application.analyticsCore.sendEvent("adjust_attribution_changed") {
            setProperty("trackerName", attribution.trackerName)
            setProperty("adgroup", attribution.adgroup)
            setProperty("adid", attribution.adid)
            setProperty("campaign", attribution.campaign)
            setProperty("clickLabel", attribution.clickLabel)
            setProperty("creative", attribution.creative)
            setProperty("network", attribution.network)
            setProperty("trackerToken", attribution.trackerToken)
        }

        // A missing field is stored as the text "null", so each of these properties still gets a
        // value.
        application.analyticsCore.setUserProperty("adjust_trackerName", attribution.trackerName ?: "null")
        application.analyticsCore.setUserProperty("adjust_campaign", attribution.campaign ?: "null")
        application.analyticsCore.setUserProperty("adjust_network", attribution.network ?: "null")
    }
}
