/*
 * Sends analytics events and user attributes to the Amplitude client. init must run before
 * anything else: it builds the client and applies the caller's config to it, and because client is
 * lateinit, any earlier call throws UninitializedPropertyAccessException. After that, track logs
 * the event name with its property map turned into a JSONObject, and each property setter sends an
 * Identify that carries one field.
 */
package app.analytics.trackers

import android.content.Context
import app.analytics.AnalyticEvent
import app.analytics.AnalyticsTracker
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.amplitude.api.Identify
import org.json.JSONObject

/**
 * Amplitude gets every event, level 0 included, with its properties; user properties go through
 * Identify, set-once for the set*Property calls.
 */
class AmplitudeTracker(
    private val context: Context,
    private val apiKey: String,
    private val config: AmplitudeClient.() -> Unit
) : AnalyticsTracker<AmplitudeClient> {

  private lateinit var client: AmplitudeClient

  override fun init() {
    // Amplitude.getInstance() returns the library's shared default instance, so the settings that
    // config applies reach every other user of that instance.
    client = Amplitude.getInstance().initialize(context, apiKey).apply(config)
  }

  override fun track(event: AnalyticEvent) {
    client.logEvent(event.event, JSONObject(event.properties.values))
  }

  override fun setUserId(userId: String) {
    client.setUserId(userId)
  }

  /**
   * set replaces any value already stored for the key, whereas the setOnce calls below keep the
   * first value sent.
   */
  override fun setUserProperty(key: String, value: String) = client.identify(Identify().set(key, value))

  override fun setUserLongProperty(key: String, value: Long) = client.identify(Identify().set(key, value))

  override fun setIntProperty(key: String, value: Int) = client.identify(Identify().setOnce(key, value))

  override fun setLongProperty(key: String, value: Long) = client.identify(Identify().setOnce(key, value))

  override fun setStringProperty(key: String, value: String) = client.identify(Identify().setOnce(key, value))

  override fun setBooleanProperty(key: String, value: Boolean) = client.identify(Identify().setOnce(key, value))

  override val priority = 0
}
