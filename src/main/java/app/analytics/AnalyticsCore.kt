/*
 * Sends analytics calls to a list of tracker systems and reports a stored purchase to a revenue
 * server. Property, event and user-id calls are skipped in debug builds. Otherwise each call is
 * handed to the trackers as separate jobs through runAsync on the io scheduler, and failures go to
 * errorHandler. firstStartAction initialises the trackers, records cohort and version properties,
 * starts the attribution and first-open chains, and ends with verifySubscription. markInAppBought
 * keeps the purchase in SharedPreferences, and the purchase is cleared only when the server
 * answers below 400, so an unsent purchase is tried again on the next verifySubscription.
 */
package app.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.adjust.sdk.Adjust
import com.adjust.sdk.GooglePlayServicesClient
import com.adjust.sdk.Util
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.Calendar
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import unnamed.UrlSupplier

/**
 * The manufacturer default is lowercased once, when the default is evaluated. The prefs default is
 * a private store named analytics, which also holds the uuid and gaid keys read by userId.
 */
class AnalyticsCore(
    internal val context: Context,
    private val systems: List<AnalyticsTracker<*>>,
    internal val appVersion: String,
    internal val appVersionCode: Long,
    private val appInDebug: Boolean = false,
    internal val revenueApplicationToken: String? = null,
    private val manufacturer: String = Build.MANUFACTURER.toLowerCase(),
    private val feature: String = "first_release",
    internal val prefs: SharedPreferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE),
    private val trackStartSession: Boolean = false,
    internal val errorHandler: (Throwable) -> Unit = {}
) {
    // Each endpoint is asked of UrlSupplier only on first use, so verifySubscription fetches only
    // the one its record type needs.
    private val subsEndpointLazy = lazy { UrlSupplier.SUBSCRIBE() as String }
    private val inAppEndpointLazy = lazy { UrlSupplier.INAPP() as String }
    internal val tlmFirstOpenEndpointLazy = lazy { UrlSupplier.INSTALL_APPLICATION() as String }
    // Holds the attribution and first-open subscriptions, and each runAsync job while it runs.
    private val disposables = CompositeDisposable()

    companion object {
        // The three keys together describe one pending purchase, and clearSubscriptionBought
        // resets them together.
        private const val PREF_REVENUE_DATA = "SUBSCRIPTION_DATA"
        private const val PREF_REVENUE_PRICE = "INAPP_PRICE"
        private const val PREF_REVENUE_CURRENCY = "INAPP_CURRENCY"
    }

    fun hasRevenueToken(): Boolean {
        return revenueApplicationToken != null
    }

    // Until the server's uuid is stored, the user is known by the advertising id.
    internal val userId: String
        get() = prefs.getString("uuid", null) ?: prefs.getString("gaid", null) ?: ""

    // A successful attribution request has no pending record to clear.
    internal fun onRequestSuccess() = Unit

    // Tracker setup happens only outside debug, but the call always ends with verifySubscription,
    // so a stored purchase is still sent in debug builds. A tracker whose init throws is reported,
    // and the loop goes on to the remaining trackers.
    fun firstStartAction(onFirstOpen: AnalyticsCore.() -> Unit) {
        if (!appInDebug) {
            systems.forEach {
                try {
                    it.init()
                } catch (t: Throwable) {
                    errorHandler(t)
                }
            }

            val cal = Calendar.getInstance()
            // The values come from the device's current local date. MONTH is zero-based, so the +1
            // gives 1 to 12; a March date yields 3. The array is destructured by position into
            // day, week and month.
            val (cohortDay, cohortWeek, cohortMonth) = arrayOf(
                cal.get(Calendar.DAY_OF_YEAR),
                cal.get(Calendar.WEEK_OF_YEAR),
                cal.get(Calendar.MONTH) + 1
            )

            // cohorts
            setOnceUserProperty("cohort_day", cohortDay)
            setOnceUserProperty("cohort_week", cohortWeek)
            setOnceUserProperty("cohort_month", cohortMonth)

            // app versioning & manufacture
            setOnceUserProperty("identify_start_app_version", appVersion)
            // Start values go through the set-once path, while current values go through
            // setUserProperty or trackUserLongProperty, which reach the trackers through different
            // methods.
            setUserProperty("identify_current_app_version", appVersion)
            setOnceUserProperty("identify_start_app_version_code", appVersionCode)
            trackUserLongProperty("identify_current_app_version_code", appVersionCode)
            setUserProperty("identify_feature", feature)
            setOnceUserProperty("manufacturer", manufacturer)

            // attribution
            val readAttribution = Single.fromCallable(AttributedFlagReader(this))
                .subscribeOn(Schedulers.io())
                .map(AttributionCheckHandler(this))
                .observeOn(Schedulers.io())
                .subscribe()
            disposables.add(readAttribution)

            // first open
            val subscription = Single.fromCallable(FirstStartFlagReader(this))
                .subscribeOn(Schedulers.io())
                .map(FirstOpenHandler(this, onFirstOpen))
                .observeOn(Schedulers.io())
                .subscribe(FirstStartFlagWriter(this))
            // FirstStartFlagWriter receives the mapped result, so the flag is written only after
            // FirstOpenHandler has run with onFirstOpen.
            disposables.add(subscription)

            if (trackStartSession) {
                // Sent at level 0, so only trackers whose priority is 0 or lower receive
                // session_start.
                sendEvent("session_start", 0)
            }
        }

        verifySubscription()
    }

    // Returns without a request when there is no token, no stored record, or a type other than
    // SUBS or INAPP. A record that does not split into exactly three parts is cleared instead of
    // sent.
    fun verifySubscription() {
        if (!hasRevenueToken()) {
            return
        }

        val data = prefs.getString(PREF_REVENUE_DATA, null) ?: return
        // The record format is productId,purchaseId,type, so p1,t9,INAPP gives type INAPP. A
        // product id containing its own comma gives four parts, and the record is cleared.
        val split = data.split(",")
        // A price of 0 means none was saved; paymentDetails is added only for a positive price
        // together with a currency.
        val price = prefs.getFloat(PREF_REVENUE_PRICE, 0F)
        val currency = prefs.getString(PREF_REVENUE_CURRENCY, null)

        if (split.size != 3) {
            clearSubscriptionBought()
            return
        }
        val type = split[2]
        val subscribeUrl = when (type) {
            "SUBS" -> subsEndpointLazy.value
            "INAPP" -> inAppEndpointLazy.value
            else -> null
        } ?: return

        // The request runs off the calling thread. Any exception, including one from reading the
        // advertising id, goes to errorHandler and leaves the record in place for a later call.
        runAsync {
            var conn: HttpsURLConnection? = null
            try {
                val gpsInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val url = URL(subscribeUrl)
                conn = url.openConnection() as HttpsURLConnection

                with(conn) {
                    requestMethod = "POST"

                    // payload specific
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")

                    // describing headers
                    setRequestProperty("Platform", "android")

                    // auth
                    setRequestProperty("Authorization", revenueApplicationToken)

                    doOutput = true

                    val requestData = JSONObject().apply {
                        // The server's uuid is sent as adid when stored; otherwise
                        // Adjust.getAdid() is used.
                        val adidPrefs = prefs.getString("uuid", Adjust.getAdid())
                        put("productId", split[0])
                        put("purchaseId", split[1])
                        put("userId", gpsInfo.id)
                        put("adid", adidPrefs)

                        if (price > 0.0F && currency != null) {
                            val payment = JSONObject().apply {
                                put("price", price)
                                put("currency", currency)
                            }
                            put("paymentDetails", payment)
                        }
                    }.toString()
                    // Kotlin encodes the string as UTF-8, so Content-Length is the byte count,
                    // which can exceed the character count.
                    val reqPayload = requestData.toByteArray()

                    setRequestProperty("Content-Length", reqPayload.size.toString())
                    outputStream.use {
                        it.write(reqPayload, 0, reqPayload.size)
                    }

                    // read response
                    connect()
                    val code = responseCode
                    // Any code below 400 counts as success and clears the record before the body
                    // is read. Codes of 400 and above keep the record for a retry.
                    val success = code < 400
                    val stream = if (success) {
                        clearSubscriptionBought()
                        inputStream
                    } else {
                        errorStream
                    }

                    // The body is read in full on both paths, but only the error body is reported.
                    stream.bufferedReader().use {
                        val resp = it.readText()
                        if (!success) {
                            errorHandler(RuntimeException("Subscription server request failed. Url: $subscribeUrl, Code: $code, resp: $resp"))
                        }
                    }
                }
            } catch (e: Exception) {
                errorHandler(RuntimeException("Subscription server failed.", e))
            } finally {
                conn?.disconnect()
            }
        }
    }

    // Null values are dropped before the debug check. Each tracker gets its own job, so one
    // failing tracker does not stop the others.
    fun setOnceUserProperty(name: String, value: String?) {
        if (value == null) {
            return
        }
        if (!appInDebug) {
            systems.forEach { system ->
                runAsync {
                    system.setStringProperty(name, value)
                }
            }
        }
    }

    // The Int, Boolean and Long overloads follow the same pattern and differ only in the tracker
    // method they call.
    fun setOnceUserProperty(name: String, value: Int?) {
        if (value == null) {
            return
        }
        if (!appInDebug) {
            systems.forEach { system ->
                runAsync {
                    system.setIntProperty(name, value)
                }
            }
        }
    }

    fun setOnceUserProperty(name: String, value: Boolean?) {
        if (value == null) {
            return
        }
        if (!appInDebug) {
            systems.forEach { system ->
                runAsync {
                    system.setBooleanProperty(name, value)
                }
            }
        }
    }

    fun setOnceUserProperty(name: String, value: Long?) {
        if (value == null) {
            return
        }
        if (!appInDebug) {
            systems.forEach { system ->
                runAsync {
                    system.setLongProperty(name, value)
                }
            }
        }
    }

    // Unlike the set-once overloads, this calls the tracker's setUserProperty, which
    // firstStartAction uses for values that can change, such as the current app version.
    fun setUserProperty(name: String, value: String?) {
        if (value == null) {
            return
        }
        if (!appInDebug) {
            systems.forEach { system ->
                runAsync {
                    system.setUserProperty(name, value)
                }
            }
        }
    }

    // The Long counterpart of setUserProperty, calling setUserLongProperty on each tracker.
    fun trackUserLongProperty(name: String, value: Long?) {
        if (value == null) {
            return
        }
        if (!appInDebug) {
            systems.forEach { system ->
                runAsync {
                    system.setUserLongProperty(name, value)
                }
            }
        }
    }

    fun getGPSInfo(context: Context?) {
        var gaid: String? = null
        // Each of up to three rounds tries the Play Services client first and then
        // Util.getPlayAdId. The loop stops at the first non-null id.
        for (i in 0..2) {
            try {
                val adInfo = GooglePlayServicesClient.getGooglePlayServicesInfo(context)
                gaid = adInfo.gpsAdid
                if (gaid != null) break
            } catch (e: Exception) {
                // retry
            }
            gaid = Util.getPlayAdId(context)
            if (gaid != null) break
        }

        // Retrieve trackingEnabled from Google Play Services
        var trackingEnabled = true
        // trackingEnabled stays true if neither source gives a value in three rounds.
        for (i in 0..2) {
            try {
                val adInfo = GooglePlayServicesClient.getGooglePlayServicesInfo(context)
                val adTrackingEnabled = adInfo.isTrackingEnabled
                if (adTrackingEnabled != null) {
                    trackingEnabled = adTrackingEnabled
                    break
                }
            } catch (e: Exception) {
                // retry
            }
            val playTrackingEnabled = Util.isPlayTrackingEnabled(context)
            if (playTrackingEnabled != null) {
                trackingEnabled = playTrackingEnabled
                break
            }
        }

        // A missing or blank id only sends ha_no_gaid at the default level 5. Otherwise the id is
        // stored where userId can fall back to it.
        if (gaid.isNullOrBlank()) {
            sendEvent("ha_no_gaid")
        } else {
            prefs.edit().apply {
                putString("gaid", gaid)
                apply()
            }
            prefs.edit().apply {
                // The flag is stored inverted, so tracking enabled true is saved as limited false.
                putBoolean("is_limited_ad_tracking_enabled", !trackingEnabled)
                apply()
            }
            setOnceUserProperty("gaid", gaid)
            setOnceUserProperty("is_limited_ad_tracking_enabled", !trackingEnabled)
        }
    }

    // The properties object is built once on the calling thread and shared by every tracker's
    // event. Only trackers whose priority is at or below systemLevel get the event; with the
    // default 5, a tracker of priority 6 is skipped.
    fun sendEvent(
        name: String,
        systemLevel: Int = 5,
        action: AnalyticsProperties.(AnalyticsProperties) -> Unit = {}
    ) {
        val props = AnalyticsProperties().apply { action(this) }

        if (!appInDebug) {
            val trackableSystems = systems.filter { it.priority <= systemLevel }
            trackableSystems.forEach { system ->
                runAsync {
                    system.track(AnalyticEvent(event = name, properties = props))
                }
            }
        }
    }

    fun setUserId(userId: String) {
        if (!appInDebug) {
            systems.forEach { system ->
                runAsync {
                    system.setUserId(userId)
                }
            }
        }
    }

    // Nothing is stored without a revenue token. commit writes the price synchronously before the
    // record is written. The Double price is narrowed to a Float, so 4.99 is kept as the nearest
    // float.
    fun markInAppBought(productId: String, purchaseId: String, price: Pair<Double, String>? = null) {
        if (price != null) {
            // saving price
            if (hasRevenueToken()) {
                prefs.edit().apply {
                    putFloat(PREF_REVENUE_PRICE, price.first.toFloat())
                    putString(PREF_REVENUE_CURRENCY, price.second)
                    commit()
                }
            }
        }

        // mark subscription
        if (hasRevenueToken()) {
            prefs.edit().apply {
                // Replaces any record not yet sent. The INAPP type selects the in-app endpoint in
                // verifySubscription.
                putString(PREF_REVENUE_DATA, "$productId,$purchaseId,INAPP")
                apply()
            }
            verifySubscription()
        }
    }

    // verifySubscription reads the null record as nothing to send, and reads the zero price as no
    // payment details.
    private fun clearSubscriptionBought() {
        prefs.edit().apply {
            putString(PREF_REVENUE_DATA, null)
            putFloat(PREF_REVENUE_PRICE, 0F)
            putString(PREF_REVENUE_CURRENCY, null)
            apply()
        }
    }

    // An error from func reaches errorHandler inside onErrorComplete and is turned into
    // completion, so the job ends through onComplete in that case.
    internal fun runAsync(func: () -> Unit) {
        // The job is held in disposables while it runs, and dropped from it when it ends.
        val job = object : DisposableCompletableObserver() {
            override fun onComplete() { disposables.delete(this) }
            override fun onError(e: Throwable) { disposables.delete(this) }
        }
        disposables.add(job)
        Completable.fromCallable(func)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .onErrorComplete {
                errorHandler(it)
                true
            }
            .subscribe(job)
    }
}
