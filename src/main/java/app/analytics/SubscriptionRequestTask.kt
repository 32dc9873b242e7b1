/*
 * Posts a JSON payload to the given HTTPS endpoint and applies the answer. A response code below
 * 400 is parsed for uuid and network, and also for campaign details when attributed is true. These
 * go to core as the user id and to setOnceUserProperty, and a tlm_attribution event is sent; the
 * tlm_attributed preference is written last. Failures are reported through errorHandler, and the
 * connection is released in finally.
 */
package app.analytics

import androidx.core.content.edit
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class SubscriptionRequestTask(
    val core: AnalyticsCore,
    val url: String,
    val payload: JSONObject
) : () -> Unit {

  override fun invoke() {
    var connection: HttpsURLConnection? = null

    try {
      // The cast requires an HTTPS URL; any other scheme throws here and is reported by the catch.
      connection = URL(url).openConnection() as HttpsURLConnection
      connection.apply {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Platform", "android")
        setRequestProperty("Authorization", core.revenueApplicationToken)
        doOutput = true
      }

      val postData = payload.toString().toByteArray(charset = Charsets.UTF_8)
      // Content-Length counts UTF-8 bytes, not characters. It must be set before outputStream is
      // opened, because opening it connects and later header changes throw.
      connection.setRequestProperty("Content-Length", postData.size.toString())
      connection.outputStream.use {
        it.write(postData, 0, postData.size)
      }

      connection.connect()
      val responseCode = connection.responseCode
      // Codes from 200 to 399 count as success. onRequestSuccess runs before the body is parsed,
      // so it fires even when parsing then fails, for example on a 204 with an empty body.
      val isSuccess = responseCode < 400
      val stream = if (isSuccess) {
        core.onRequestSuccess()
        connection.inputStream
      } else {
        connection.errorStream
      }
      stream.bufferedReader(charset = Charsets.UTF_8).use { reader ->
        val responseBody = reader.readText()

        if (!isSuccess) {
          core.errorHandler(
              RuntimeException(
                  "Subscription server request failed. Url: $url, Code: $responseCode, resp: $responseBody"
              )
          )
        } else {
          // A missing uuid, attributed or network field throws before anything is stored. A
          // missing campaign field throws after the uuid is stored but before tlm_attributed is
          // set.
          val response = JSONObject(responseBody)
          val uuid = response.getString("uuid")
          val attributed = response.getBoolean("attributed")
          val network = response.getString("network")

          core.prefs.edit { putString("uuid", uuid) }
          core.setUserId(uuid)
          core.setOnceUserProperty("uuid", uuid)
          core.setOnceUserProperty("network", network)

          if (attributed) {
            val campaign = response.getString("campaignName")
            val adGroup = response.getString("adGroupName")
            val creativeName = response.getString("creativeName")
            val networkType = response.getString("networkType")

            core.setOnceUserProperty("campaign", campaign)
            core.setOnceUserProperty("adGroupName", adGroup)
            core.setOnceUserProperty("creativeName", creativeName)
            core.setOnceUserProperty("networkType", networkType)
          }

          // Send attribution as an event.
          core.sendEvent("tlm_attribution", 0) { AttributionPayloadWriter(response)(it) }

          // Setting the flag last means any earlier failure leaves it false, which
          // AttributionCheckHandler treats as not yet attributed.
          core.prefs.edit {
            putBoolean("tlm_attributed", true)
          }
        }
      }
    } catch (e: Exception) {
      // Exceptions are wrapped with a fixed message, and the cause keeps the original detail.
      core.errorHandler(RuntimeException("Subscription server failed.", e))
    } finally {
      connection?.disconnect()
    }
  }
}
