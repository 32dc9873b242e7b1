package app.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.HandlerThread
import app.analytics.facebook.FacebookAnalyticsTracker
import app.analytics.firebase.FirebaseSystem
import app.analytics.trackers.AmplitudeTracker
import app.billing.BillingRepository
import com.amplitude.api.Amplitude
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import puzzle.hidden.objects.game.R
import server.analytics.AnalyticsServer

/**
 * Builds AnalyticsCore as ApplicationModule.provideAnalyticsCore does. The tests run on a plain Application, so that
 * BaseApplication's own first start (on background threads, into the same prefs and SDKs) doesn't run under them.
 */
fun provideAnalyticsCore(application: Application): AnalyticsCore {
    val info = application.packageManager.getPackageInfo(application.packageName, 0)
    return AnalyticsCore(
        context = application.applicationContext,
        appVersion = info.versionName,
        appVersionCode = info.longVersionCode,
        appInDebug = false,
        trackStartSession = true,
        errorHandler = {},
        feature = application.getString(R.string.analytics_feature),
        revenueApplicationToken = application.getString(R.string.analytics_tlm_key),
        systems = listOf(
            AmplitudeTracker(application, application.getString(R.string.amplitude_api_key)) { enableForegroundTracking(application) },
            FirebaseSystem(application),
            FacebookAnalyticsTracker(application),
        ),
    )
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsCoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("analytics", Context.MODE_PRIVATE)
    private lateinit var server: AnalyticsServer

    @Before
    fun setUp() {
        // each async job runs in the caller's thread, so a test sees its end
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        server = AnalyticsServer.start()
        // each test is a new install: Amplitude's per-process client and store start again in this app
        for (holder in listOf("com.amplitude.api.Amplitude", "com.amplitude.api.DatabaseHelper"))
            (Class.forName(holder).getDeclaredField("instances").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // a device without Play services (Robolectric binds any service, and Facebook would wait for it);
        // Android creates the manifest's providers, Robolectric doesn't; Facebook's log shows each event it takes
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
    }

    @After
    fun tearDown() {
        server.stop()
        RxJavaPlugins.reset()
    }

    /** What the Amplitude SDK stored in its database (table events or identifys), once its log thread is idle
     *  (this sandbox's: a test with other Robolectric settings, such as native graphics, runs its app in another). */
    private fun amplitude(table: String): List<JSONObject> {
        Thread.getAllStackTraces().keys.filter { it.name == "logThread" && it is HandlerThread }.forEach { shadowOf((it as HandlerThread).looper).idle() }
        return SQLiteDatabase.openDatabase(app.getDatabasePath("com.amplitude.api").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT event FROM $table", null).use { c -> List(c.count) { c.moveToNext(); JSONObject(c.getString(0)) } }
        }
    }

    private fun facebookEvents() = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").mapNotNull { Regex("\"_eventName\":\"(.*?)\"").find(it.msg)?.groupValues?.get(1) }

    private fun events() = listOf(amplitude("events").map { it.getString("event_type") + " " + it.getJSONObject("event_properties") },
        FirebaseAnalytics.getInstance(app).events, facebookEvents())

    @Test
    fun eventLevelReachesTrackersOfThatPriority() {
        val core = provideAnalyticsCore(app).apply { firstStartAction {} }
        core.sendEvent("level_five") { it["k"] = 1 }
        core.sendEvent("level_zero", 0) { setProperty("k", 2) }
        assertEquals(listOf(true, true, true), events().map { e -> e.any { it.startsWith("level_five") } })
        assertEquals(listOf(true, false, false), events().map { e -> e.any { it.startsWith("level_zero") } })
        assertTrue(events()[0].contains("level_zero {\"k\":2}"))
    }

    @Test
    fun firstStartSendsFirstStartOnceAndRunsTheCallback() {
        val core = provideAnalyticsCore(app)
        var calls = 0
        core.firstStartAction { calls++ }
        core.firstStartAction { calls++ }
        assertEquals(1, events()[0].count { it.startsWith("first_start ") })
        assertEquals(1, calls)
        assertEquals("1.0", prefs.getString("first_version", null))
        assertFalse(prefs.getBoolean("first_start", true))
    }

    @Test
    fun attributionRequestStoresUuidAndFlagOnlyWhenAnswered() {
        server.stop()
        provideAnalyticsCore(app).firstStartAction {}
        assertFalse(prefs.getBoolean("tlm_attributed", false))

        server = AnalyticsServer.start()
        val gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).id
        server.addCampaign(gaid, JSONObject(mapOf("network" to "ads", "campaignName" to "spring",
            "adGroupName" to "g1", "creativeName" to "c1", "networkType" to "paid")))
        provideAnalyticsCore(app).firstStartAction {}
        val sent = server.received["/install-application"]!!.single()
        assertEquals(gaid, sent.getString("userId"))
        assertFalse(sent.getBoolean("limitAdTracking"))
        assertTrue(prefs.getBoolean("tlm_attributed", false))
        assertTrue(amplitude("identifys").any { it.getJSONObject("user_properties").toString().contains("\"campaign\":\"spring\"") })
        assertEquals(prefs.getString("uuid", null), Amplitude.getInstance().userId)
    }

    @Test
    fun inAppRecordIsPostedAndClearedOnlyOnSuccess() {
        server.stop()
        provideAnalyticsCore(app).markInAppBought("lifetime_0.99", "token-1")
        assertEquals("lifetime_0.99,token-1,INAPP", prefs.getString("SUBSCRIPTION_DATA", null))

        server = AnalyticsServer.start()
        provideAnalyticsCore(app).verifySubscription()
        val sent = server.received["/inapp"]!!.single()
        assertEquals("token-1", sent.getString("purchaseId"))
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).id, sent.getString("userId"))
        assertNull(prefs.getString("SUBSCRIPTION_DATA", null))
    }

    @Test
    fun referralQueryParams() {
        val query = ReferralQuery(" utm_source%3Dplay%26gclid%3Dx9%26gclid%3Dy%26bare ")
        assertEquals("utm_source=play&gclid=x9&gclid=y&bare", query.getQuery())
        assertEquals("x9", query.getParam("gclid"))
        assertEquals("", query.getParam("bare"))
        assertNull(query.getParam("utm"))
    }

    @Test
    fun purchaseWithoutPlayOrderIdIsFakeAndWithItIsMarked() {
        val repo = BillingRepository(app, provideAnalyticsCore(app).apply { firstStartAction {} })
        val errors = mutableListOf<Int>()
        var purchased: String? = null
        var state: Boolean? = null
        repo.onBillingErrorListener = { code, _ -> errors += code }
        repo.onProductPurchaseListener = { productId, _ -> purchased = productId }
        repo.onPurchaseStateChangeListener = { state = it }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(false, repo.isLifetimePurchased())

        repo.purchase(activity)
        repo.billingProcessor!!.completePurchase("12999763169054705758.1371079406387615")
        assertEquals(listOf(102), errors)
        assertTrue(facebookEvents().contains("fake_purchase"))
        assertNull(purchased)

        repo.purchase(activity)
        repo.billingProcessor!!.completePurchase("GPA.3342-1234-5678-90123")
        assertEquals("lifetime_0.99", purchased)
        assertEquals(true, state)
        assertEquals("lifetime_0.99", server.received["/inapp"]!!.single().getString("productId"))
    }
}
