/*
 * Handles the Install Referrer connection that AttributionCheckHandler starts. On an OK response
 * it reads the referrer string and timestamps, and it parses the gclid parameter through
 * ReferralQuery. It stores referrer_url and gclid in preferences, passes all four values to
 * setOnceUserProperty, and sends them in an install_referrer event. Every other response code only
 * closes the connection.
 */
package app.analytics

import androidx.core.content.edit
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

internal class InstallReferrerListener(
    val core: AnalyticsCore,
    val referrerClient: InstallReferrerClient
) : InstallReferrerStateListener {
  /**
   * Only OK is handled. Other codes only end the connection; disconnects are ignored and not retried.
   */
  override fun onInstallReferrerSetupFinished(responseCode: Int) {
    when (responseCode) {
      InstallReferrerClient.InstallReferrerResponse.OK -> {
        try {
          val response = referrerClient.installReferrer
          val referrerUrl = response.installReferrer
          val referrerClickTime = response.referrerClickTimestampSeconds
          val appInstallTime = response.installBeginTimestampSeconds

          val referrer = ReferralQuery(referrerUrl)
          val referrerQuery = referrer.getQuery()
          val gclid = referrer.getParam("gclid")

          // The connection is closed as soon as the response is read, because everything after
          // this uses local copies.
          referrerClient.endConnection()

          core.prefs.edit { putString("referrer_url", referrerQuery) }
          core.prefs.edit { putString("gclid", gclid) }

          core.setOnceUserProperty("referrer_url", referrerQuery)
          core.setOnceUserProperty("referrer_click_time", referrerClickTime)
          core.setOnceUserProperty("app_install_time", appInstallTime)
          core.setOnceUserProperty("gclid", gclid)

          core.sendEvent("install_referrer", 0) { properties ->
            properties.setProperty("referrer_url", referrerQuery)
            properties.setProperty("referrer_click_time", referrerClickTime)
            properties.setProperty("app_install_time", appInstallTime)
            // A referrer without a gclid gives null here, and setProperty then records the string
            // "null" in the event.
            properties.setProperty("gclid", gclid)
          }
        } catch (t: Throwable) {
          // Any failure closes the connection and goes to errorHandler, including a malformed
          // percent-escape that ReferralQuery's decoding rejects.
          referrerClient.endConnection()
          core.errorHandler(t)
        }
      }

      InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
        referrerClient.endConnection()
      }
      InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
        referrerClient.endConnection()
      }
      else -> referrerClient.endConnection()
    }
  }

  override fun onInstallReferrerServiceDisconnected() {
  }
}
