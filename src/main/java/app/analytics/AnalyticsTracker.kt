/*
 * Defines what each analytics backend provides: setup through init, event tracking, a user id,
 * typed user and event property setters, and an integer priority.
 */
package app.analytics

interface AnalyticsTracker<S> {

  fun init()

  fun track(event: AnalyticEvent)

  fun setUserId(userId: String)

  fun setUserProperty(key: String, value: String)

  fun setUserLongProperty(key: String, value: Long)

  fun setIntProperty(key: String, value: Int)

  fun setLongProperty(key: String, value: Long)

  fun setStringProperty(key: String, value: String)

  fun setBooleanProperty(key: String, value: Boolean)

  val priority: Int
}
