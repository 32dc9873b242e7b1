/*
 * Forwards tracked events to the Facebook App Events logger by name only. Event properties, the
 * user id and every property setter are ignored, and the priority is fixed at 5.
 */
package app.analytics.facebook

import android.content.Context
import app.analytics.AnalyticEvent
import app.analytics.AnalyticsTracker
import com.facebook.appevents.AppEventsLogger

class FacebookAnalyticsTracker(
    private val applicationContext: Context
) : AnalyticsTracker<Any?> {

  /**
   * init must run before track, because logger stays uninitialized until then and reading it
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var logger: AppEventsLogger

  override fun init() {
    logger = AppEventsLogger.newLogger(applicationContext)
  }

  override fun track(event: AnalyticEvent) {
    logger.logEvent(event.event)
  }

  override fun setUserId(userId: String) {
    // no-op
  }

  override fun setUserProperty(key: String, value: String) {
    // no-op
  }

  override fun setUserLongProperty(key: String, value: Long) {
    // no-op
  }

  override fun setIntProperty(key: String, value: Int) {
    // no-op
  }

  override fun setLongProperty(key: String, value: Long) {
    // no-op
  }

  override fun setStringProperty(key: String, value: String) {
    // no-op
  }

  override fun setBooleanProperty(key: String, value: Boolean) {
    // no-op
  }

  override val priority = 5
}
