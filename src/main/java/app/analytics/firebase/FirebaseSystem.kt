/*
 * Sends analytics events, the user id and user properties to Firebase Analytics. init() must run
 * before track, setUserId, setUserProperty or setLongProperty, because analytics is lateinit and
 * reading it earlier throws UninitializedPropertyAccessException. track turns the event's property
 * values into a Bundle through BundleMapper, then logs it under the event name.
 */
package app.analytics.firebase

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import app.analytics.AnalyticEvent
import app.analytics.AnalyticsTracker
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * [AnalyticsTracker] implementation for Firebase Analytics.
 */
class FirebaseSystem(
private val ctx: Context) : AnalyticsTracker<FirebaseAnalytics> {

    override val priority: Int
        get() = 5

    private lateinit var analytics: FirebaseAnalytics

    @SuppressLint("MissingPermission")
    override fun init() {
        analytics = FirebaseAnalytics.getInstance(ctx)
    }

    override fun track(event: AnalyticEvent) {
        analytics.logEvent(
            event.event,
            BundleMapper(event.properties.values)
        )
    }

    override fun setUserId(userId: String) {
        analytics.setUserId(userId)
    }

    override fun setStringProperty(key: String, value: String) {
    }

    override fun setUserProperty(key: String, value: String) {
        analytics.setUserProperty(key, value)
    }

    override fun setUserLongProperty(key: String, value: Long) {
    }

    override fun setIntProperty(key: String, value: Int) {
    }

    override fun setBooleanProperty(key: String, value: Boolean) {
    }

    /**
     * Firebase gets the Long as its decimal string through setUserProperty, so 42L is stored as
     * "42".
     */
    override fun setLongProperty(key: String, value: Long) {
        setUserProperty(key, value.toString())
    }

    /**
     * Implements the function type, so callers use it like a function, as track does with
     * BundleMapper(...).
     */
    object BundleMapper : (Map<String, Any>) -> Bundle {

        override fun invoke(map: Map<String, Any>) = Bundle().apply {
            map.entries.forEach {
                // Values of any other type are skipped silently. For example, a List value leaves
                // no key in the Bundle.
                when (val value = it.value) {
                    is String ->  putString(it.key, value)
                    is Int -> putInt(it.key, value)
                    is Boolean -> putBoolean(it.key, value)
                    is Long -> putLong(it.key, value)
                    is Float -> putFloat(it.key, value)
                    is Double -> putDouble(it.key, value)
                    else -> Unit
                }
            }
        }
    }
}
