/*
 * Robolectric tests of the app's analytics, each reading what the real trackers stored or logged.
 * Amplitude is read through its SQLite database, Firebase through the events list of its instance,
 * Facebook through its debug log, and attribution and purchase traffic through an AnalyticsServer
 * started per test. setUp makes RxJava io work run on the calling thread and blocks the ad id
 * service binding. nextStart builds a fresh application component to imitate a later launch over
 * the same stored preferences and databases. tearDown stops the server and clears Amplitude's
 * cached instances.
 */
package app.analytics

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import app.core.AttributionListener
import app.core.di.ApplicationModule
import com.adjust.sdk.AdjustAttribution
import com.amplitude.api.Amplitude
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.FirstStart
import com.mivotor.hiddenobjects.di.app.DaggerApplicationComponent
import host.AppHost
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.analytics.AnalyticsServer

/** The app's own analytics, as its first start leaves them; that start finds no analytics server (a test's starts later). */
@RunWith(AppHost.Device::class)   // as on a phone: the manifest's providers (Facebook's), then BaseApplication
class AnalyticsCoreTest {
    private val app = RuntimeEnvironment.getApplication() as BaseApplication
    private val core = app.analyticsCore
    /**
     * The analytics preferences, read directly to check what was stored, such as tlm_attributed,
     * uuid, referrer_url and SUBSCRIPTION_DATA.
     */
    private val prefs = app.getSharedPreferences("analytics", Context.MODE_PRIVATE)
    /**
     * Created in setUp and stopped in tearDown, so each test sees only its own received requests.
     */
    private lateinit var server: AnalyticsServer

    @Before
    fun setUp() {
        // This must come before the server starts, so the first start finds no server, as the
        // class comment assumes.
        FirstStart.await()
        // from here each async job runs in the caller's thread, so a test sees its end
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        server = AnalyticsServer.start()
        // a device without Play services (Robolectric binds any service, and Facebook would wait for it);
        // Facebook's log shows each event it takes
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
    }

    @After
    fun tearDown() {
        server.stop()
        // Undoes the trampoline io handler, so other tests get the normal scheduler.
        RxJavaPlugins.reset()
        // each test is a new install: Amplitude's per-process client and store start again with the next test's app
        for (holder in listOf("com.amplitude.api.Amplitude", "com.amplitude.api.DatabaseHelper"))
            (Class.forName(holder).getDeclaredField("instances").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** What the Amplitude SDK stored in its database (table events or identifys), once its log thread is idle
     *  (this sandbox's: a test with other Robolectric settings, such as native graphics, runs its app in another). */
    private fun amplitude(table: String): List<JSONObject> {
        // Idling the looper of every thread named logThread runs Amplitude's queued writes, so the
        // query below sees every event logged so far.
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name == "logThread" }.forEach { shadowOf(it.looper).idle() }
        // Opens Amplitude's file read-only and parses the event column of each row, in cursor
        // order, as JSON. use closes both the database and the cursor.
        return SQLiteDatabase.openDatabase(app.getDatabasePath("com.amplitude.api").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT event FROM $table", null).use { c -> List(c.count) { c.moveToNext(); JSONObject(c.getString(0)) } }
        }
    }

    /** The user properties Amplitude was sent, as "$set name=value" or "$setOnce name=value". */
    private fun userProperties() = amplitude("identifys").flatMap { identify ->
        val operations = identify.getJSONObject("user_properties")
        // Each top-level key of user_properties is an operation such as $setOnce that maps names
        // to values. Each name gives one string, so {"$set":{"a":1}} gives "$set a=1".
        operations.keys().asSequence().flatMap { op -> operations.getJSONObject(op).let { p -> p.keys().asSequence().map { "$op $it=${p.get(it)}" } } }.toList()
    }

    /** The app's next start, as a new process makes it: a new component from the app's module, whose analytics start. */
    private fun nextStart(onFirstStart: AnalyticsCore.() -> Unit = {}) =
        DaggerApplicationComponent.builder().applicationModule(ApplicationModule(app)).build().getAnalyticsCore().firstStartAction(onFirstStart)

    /**
     * single fails unless exactly one stored event has that type.
     */
    private fun amplitudeEvent(name: String) = amplitude("events").single { it.getString("event_type") == name }.getJSONObject("event_properties")

    /**
     * A non-greedy match picks the _eventName value out of each Facebook log message. Messages
     * without that field are dropped.
     */
    private fun facebookEvents() = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").mapNotNull { Regex("\"_eventName\":\"(.*?)\"").find(it.msg)?.groupValues?.get(1) }

    /**
     * Returns three lists in a fixed order, Amplitude, Firebase and Facebook, which the tests
     * compare by position. Each Amplitude entry is the event type followed by its properties JSON.
     */
    private fun events() = listOf(amplitude("events").map { it.getString("event_type") + " " + it.getJSONObject("event_properties") },
        FirebaseAnalytics.getInstance(app).events, facebookEvents())

    @Test
    fun eventLevelReachesTrackersOfThatPriority() {
        // With no level given, the event reaches all three trackers, as the first assertion shows.
        core.sendEvent("level_five") { it["k"] = 1 }
        // Level 0 reaches only the first list, Amplitude, and its property is stored as {"k":2}.
        core.sendEvent("level_zero", 0) { setProperty("k", 2) }
        assertEquals(listOf(true, true, true), events().map { e -> e.any { it.startsWith("level_five") } })
        assertEquals(listOf(true, false, false), events().map { e -> e.any { it.startsWith("level_zero") } })
        assertTrue(events()[0].contains("level_zero {\"k\":2}"))
    }

    @Test
    fun firstStartSetsCohortVersionsAndTheChosenStoryConfigOnce() {
        val cal = Calendar.getInstance()
        // The story config file the first start chose and saved; the user property must name the
        // same file.
        val chosen = app.userRepository.prefs.getString("story_config_filename", null)
        // The expected month adds 1 because Calendar.MONTH counts from 0, while the day and week
        // are used as they are.
        assertTrue(userProperties().containsAll(listOf("\$setOnce cohort_day=${cal.get(Calendar.DAY_OF_YEAR)}",
            "\$setOnce cohort_week=${cal.get(Calendar.WEEK_OF_YEAR)}", "\$setOnce cohort_month=${cal.get(Calendar.MONTH) + 1}",
            "\$setOnce identify_start_app_version=1.0", "\$setOnce identify_start_app_version_code=1",
            "\$set identify_current_app_version=1.0", "\$set identify_current_app_version_code=1",
            "\$setOnce storyConfigFile=$chosen", "\$setOnce storyConfigFileIteration=2")))
        assertEquals("1.0", prefs.getString("first_version", null))

        var calls = 0
        // A later start over the same preferences must leave the counter at 0.
        nextStart { calls++ }   // no first start
        assertEquals(0, calls)
        // The first_start event is still single after the second start.
        assertEquals(1, events()[0].count { it.startsWith("first_start ") })
    }

    @Test
    fun attributionIsStoredOnlyWhenTheServerAnswers() {
        // The first start found no server, so nothing was marked attributed and no uuid was saved.
        assertFalse(prefs.getBoolean("tlm_attributed", false))
        assertNull(prefs.getString("uuid", null))

        val gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).id
        server.addCampaign(gaid, JSONObject(mapOf("network" to "ads", "campaignName" to "spring",
            "adGroupName" to "g1", "creativeName" to "c1", "networkType" to "paid")))
        nextStart()   // it asks again
        // Exactly one install request reached the server, carrying the campaign's advertising id
        // as userId.
        val sent = server.received["/install-application"]!!.single()
        assertEquals(gaid, sent.getString("userId"))
        assertFalse(sent.getBoolean("limitAdTracking"))
        // The attributed flag and the campaign user property are stored only after the server's
        // answer.
        assertTrue(prefs.getBoolean("tlm_attributed", false))
        assertTrue(userProperties().contains("\$setOnce campaign=spring"))
        // The uuid saved from the answer also becomes Amplitude's user id.
        assertEquals(prefs.getString("uuid", null), Amplitude.getInstance().userId)
    }

    @Test
    fun installReferrerFromTheStoreIsStoredAndSent() {
        // the store's install-referrer service, as the Play Store app holds it; the real installreferrer client binds it
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // Registers the store package so the install-referrer client finds a store to bind to.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 80837300 })
        val bind = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        shadowOf(app.packageManager).addServiceIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForService(store, IntentFilter(bind))
        // The service must exist, answer the bind action and, once bound, hand over this stub,
        // whose overridden a returns the referrer bundle.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(bind).setComponent(store), store,
            object : IGetInstallReferrerService.Stub() {
                override fun a(request: Bundle) = Bundle().apply {
                    putString("install_referrer", "utm_source=ads&gclid=g-42")
                    // Times are given in seconds, and the Amplitude event carries the same digits
                    // as strings.
                    putLong("referrer_click_timestamp_seconds", 1_600_000_000)
                    putLong("install_begin_timestamp_seconds", 1_600_000_060)
                }
            })

        nextStart()   // not attributed yet, it asks the store again
        shadowOf(Looper.getMainLooper()).idle()   // the service connects
        // Both the whole referrer and its gclid parameter end up in preferences.
        assertEquals("utm_source=ads&gclid=g-42", prefs.getString("referrer_url", null))
        assertEquals("g-42", prefs.getString("gclid", null))
        val sent = amplitudeEvent("install_referrer")
        assertEquals(listOf("utm_source=ads&gclid=g-42", "1600000000", "1600000060", "g-42"),
            listOf("referrer_url", "referrer_click_time", "app_install_time", "gclid").map { sent.getString(it) })
    }

    @Test
    fun adjustAttributionIsSentAndSetAsUserProperties() {
        // Adjust refuses the app's placeholder token; past that check it hands its attribution to the app's listener
        AttributionListener(app).onAttributionChanged(AdjustAttribution().apply {
            trackerToken = "abc123"; trackerName = "Ads::spring"; network = "Ads"; campaign = "spring"
        })
        val sent = amplitudeEvent("adjust_attribution_changed")
        // Fields that were never set, such as adgroup, arrive as the text null.
        assertEquals(listOf("abc123", "Ads::spring", "Ads", "spring", "null"),
            listOf("trackerToken", "trackerName", "network", "campaign", "adgroup").map { sent.getString(it) })
        assertTrue(userProperties().containsAll(listOf("\$set adjust_trackerName=Ads::spring", "\$set adjust_campaign=spring", "\$set adjust_network=Ads")))
        assertTrue(userProperties().none { it.startsWith("\$set adid=") })   // Adjust has no adid for the app
    }

    @Test
    fun inAppRecordIsKeptUntilTheServerTakesIt() {
        // bought before the server knew this user: the record has no adid (the server's uuid), and the server refuses it
        core.markInAppBought("lifetime_0.99", "token-1")
        assertFalse(server.received["/inapp"]!!.single().has("adid"))
        assertEquals("lifetime_0.99,token-1,INAPP", prefs.getString("SUBSCRIPTION_DATA", null))

        nextStart()   // attributed first, then the record goes again, whole
        // last picks the send made by the next start, after the first send was refused.
        val sent = server.received["/inapp"]!!.last()
        assertEquals("token-1", sent.getString("purchaseId"))
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).id, sent.getString("userId"))
        assertEquals(prefs.getString("uuid", null), sent.getString("adid"))
        // Once the server takes the record, the stored copy is removed.
        assertNull(prefs.getString("SUBSCRIPTION_DATA", null))
    }

    @Test
    fun referralQueryParams() {
        // The input is URL-encoded and padded with spaces; getQuery gives it decoded and trimmed.
        val query = ReferralQuery(" utm_source%3Dplay%26gclid%3Dx9%26gclid%3Dy%26bare ")
        assertEquals("utm_source=play&gclid=x9&gclid=y&bare", query.getQuery())
        // When a key repeats, the first value wins, so gclid is x9, not y.
        assertEquals("x9", query.getParam("gclid"))
        // A key with no equals sign gives an empty string, while an absent key gives null.
        assertEquals("", query.getParam("bare"))
        assertNull(query.getParam("utm"))
    }

    @Test
    fun purchaseWithoutPlayOrderIdIsFakeAndWithItIsMarked() {
        val repo = app.appComponent.billingRepository.get()
        val errors = mutableListOf<Int>()
        var purchased: String? = null
        var state: Boolean? = null
        // Each listener records one outcome, so the test can check errors, the purchased product
        // and the purchase state separately.
        repo.onBillingErrorListener = { code, _ -> errors += code }
        repo.onProductPurchaseListener = { productId, _ -> purchased = productId }
        repo.onPurchaseStateChangeListener = { state = it }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(false, repo.isLifetimePurchased())

        repo.purchase(activity)
        // completePurchase finishes the pending purchase directly, with the given order id.
        repo.billingProcessor!!.completePurchase("12999763169054705758.1371079406387615")
        // This order id gives error 102 and a fake_purchase event on Facebook, and the product
        // listener is never called.
        assertEquals(listOf(102), errors)
        assertTrue(facebookEvents().contains("fake_purchase"))
        assertNull(purchased)

        repo.purchase(activity)
        // A Play order id completes the purchase: the listener gets the lifetime product and the
        // state turns true.
        repo.billingProcessor!!.completePurchase("GPA.3342-1234-5678-90123")
        assertEquals("lifetime_0.99", purchased)
        assertEquals(true, state)
        // single also shows that the earlier purchase sent nothing to the server.
        assertEquals("lifetime_0.99", server.received["/inapp"]!!.single().getString("productId"))
    }
}
