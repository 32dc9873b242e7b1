/*
 * Runs the first attribution steps while the tlm_attributed flag is false, then passes the flag on
 * unchanged. It opens an Install Referrer connection whose result InstallReferrerListener handles,
 * and it calls core.getGPSInfo and core.setUserId. When a gaid preference is stored, it posts
 * device details to the first-open endpoint through SubscriptionRequestTask, which sets the flag
 * after a successful response.
 */
package app.analytics

import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import io.reactivex.functions.Function
import org.json.JSONObject

internal class AttributionCheckHandler(val core: AnalyticsCore) : Function<Boolean, Boolean> {

  override fun apply(wasAttributed: Boolean): Boolean {
    // Nothing is started once the flag is true, so these steps repeat only until
    // SubscriptionRequestTask stores tlm_attributed.
    if (!wasAttributed) {
      // Start connection to Install Referrer Client and handle result
      val referrerClient = InstallReferrerClient.newBuilder(core.context)
          .build()
      referrerClient.startConnection(InstallReferrerListener(core, referrerClient))

      // Send server request and handle result
      core.getGPSInfo(core.context)
      core.setUserId(core.userId)
      val gaid = core.prefs.getString("gaid", "")
      // A blank or missing gaid skips the server request, but the referrer connection started
      // above still goes ahead.
      if (!gaid.isNullOrBlank()) {
        val serverUrl = core.tlmFirstOpenEndpointLazy.value
        val appVersion =
            core.context.packageManager.getPackageInfo(core.context.packageName, 0)
                .versionName
        val isLimitedAdTracking = core.prefs.getBoolean("is_limited_ad_tracking_enabled", false)
        val androidVersion = Build.VERSION.RELEASE

        val body = JSONObject()
        with(body) {
          put("userId", gaid)
          put("appVersion", appVersion)
          put("osVersion", androidVersion)
          put("limitAdTracking", isLimitedAdTracking)
          put("sdkVersion", appVersion)
        }

        val requestTask = SubscriptionRequestTask(core, serverUrl, body)
        // The request is handed to runAsync instead of running inline here.
        core.runAsync(requestTask)
      }
    }
    // The input is returned unchanged so that later stages see the original flag.
    return wasAttributed
  }
}
