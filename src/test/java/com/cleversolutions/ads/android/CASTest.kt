/*
 * Drives the CAS mediation SDK under Robolectric: each test builds a plain Activity, initializes a
 * manager with an id, lets the CallHandler thread and the main looper run through settle, then
 * asserts on callback events, load events and banner views. Every ad callback goes through the one
 * shared callback into events, which tags any event that arrives off the main thread, so an exact
 * list also checks the thread. A call to settle must follow each initialize, show or
 * setContentView, because loads pass work between the CallHandler thread and the main thread.
 * FirstStart.await runs after each test.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.chartboost.sdk.ChartboostBanner
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.platforms.CASBridge
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.MediationManagerImpl
import com.mivotor.hiddenobjects.FirstStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import kotlin.concurrent.thread

/** CAS through its network adapters and their stand-ins (Yandex first in mediation order) */
@RunWith(RobolectricTestRunner::class)
class CASTest {
    /**
     * Kept so a test can drive lifecycle steps, such as pause and resume, on the same activity.
     */
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity
    /**
     * Filled in arrival order; tests clear it before each show they check, since the assertions
     * compare whole lists.
     */
    private val events = ArrayList<String>()

    @After
    fun awaitFirstStart() = FirstStart.await()

    /** Records each event, and that it came on the main thread */
    private val callback = object : AdCallback {
        fun add(event: String) {
            // An event from another thread gets the suffix, so an exact list such as shown,
            // complete, closed fails if any callback came off the main looper.
            events.add(if (Looper.myLooper() == Looper.getMainLooper()) event else "$event off main")
        }

        override fun onShown(ad: AdStatusHandler) = add("shown")
        override fun onShowFailed(message: String) = add("failed")
        override fun onClicked() = add("clicked")
        override fun onComplete() = add("complete")
        override fun onClosed() = add("closed")
    }

    @Before
    fun setUp() {
        // setup takes the activity through create, start and resume, so ads are shown from a
        // resumed activity.
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Runs the CallHandler thread and the main thread for [millis], loads included; the main
     * thread keeps running while the CallHandler thread waits on it (as adapters' loads do).
     */
    private fun settle(millis: Long = 300) {
        val main = shadowOf(Looper.getMainLooper())
        // The clock moves in 50 ms slices: the default 300 gives six rounds, at 0, 50, and so on
        // up to 250.
        for (step in 0 until millis step 50) {
            // The CallHandler looper is idled on a thread of its own, because its tasks may block
            // until main-thread work is done; idling it here would never return.
            val background = thread { shadowOf(CallHandler.handlerThread.looper).idle() }
            // The main looper keeps draining while the background idle lasts, so any task the
            // CallHandler thread waits on can run.
            while (background.isAlive) main.idle()
            // The main clock then moves 50 ms, so delayed posts come due in the next round.
            main.idleFor(Duration.ofMillis(50))
        }
    }

    private fun initialize(id: String): Pair<MediationManager, MutableList<AdType>> {
        // Stays null until the init listener runs, so the later check fails both when init reports
        // failure and when it never reports.
        var initialized: Boolean? = null
        val manager = CAS.initialize(activity, id, 15, true) { success, _ -> initialized = success }
        val loaded = ArrayList<AdType>()
        // Every successful load is recorded, repeats included, so a test can count reloads by
        // type.
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                loaded.add(type)
            }

            // Failures leave no trace here; a test sees them only as a missing entry in loaded or
            // a false isAdReady.
            override fun onAdFailedToLoad(type: AdType, error: String?) {
            }
        })
        settle()
        assertEquals(true, initialized)
        return manager to loaded
    }

    @Test
    fun interstitialLoadsShowsAndLoadsAgain() {
        val (manager, loaded) = initialize("inter")
        // distinct and sorted keep the check free of load counts and arrival order, so the
        // expected list follows enum order.
        assertEquals(listOf(AdType.Interstitial, AdType.Rewarded), loaded.distinct().sorted())
        assertTrue(manager.isAdReady(AdType.Interstitial))
        // Counted before the show, so the reload after it shows up as exactly one more.
        val loadedBefore = loaded.count { it == AdType.Interstitial }

        manager.show(AdType.Interstitial, callback, null)
        settle()
        assertEquals(listOf("shown", "complete", "closed"), events)
        assertEquals("Yandex", manager.getLastActiveMediation(AdType.Interstitial))
        // A second settle gives the next interstitial time to load after the close.
        settle()
        assertEquals(loadedBefore + 1, loaded.count { it == AdType.Interstitial })
        assertTrue(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun showWithNothingReadyFails() {
        // With no settle, show comes right after initialize, before any load can finish.
        val manager = CAS.initialize(activity, "not-ready", 15, true)
        // One network: the SDKs' own state (e.g. an ad a former manager loaded) outlives managers
        manager.show(AdType.Interstitial, callback, AdNetwork.Yandex)
        assertEquals(listOf("failed"), events)
    }

    @Test
    fun bannerViewLoadsShowsAndRefreshesAtItsInterval() {
        initialize("banner")
        val banner = CASBannerView(activity, null as AttributeSet?)
        banner.setListener(callback)
        activity.setContentView(FrameLayout(activity).apply { addView(banner) })
        // Two settle rounds, 600 ms of clock, pass before the banner is expected to have shown.
        settle()
        settle()
        assertEquals(listOf("shown"), events)
        assertEquals(1, banner.childCount)
        val first = banner.getChildAt(0)

        // Moves the main clock by the whole refresh interval from CAS.settings, so a refresh comes
        // due; the two settles after it let the new ad load and attach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CAS.settings.bannerRefreshInterval.toLong()))
        settle()
        settle()
        assertEquals("shown", events.last())
        assertEquals(1, banner.childCount)
        // A different child instance means the ad was replaced, and a childCount of 1 means the
        // old view was removed.
        assertNotSame(first, banner.getChildAt(0))
    }

    /** As an engine plug-in calls it: formats by ordinal, callbacks, and the status as JSON */
    @Test
    fun bridgeLoadsAndShowsEachFormatAndReportsStatus() {
        val bridge = CASBridge(activity, "bridge", 7, "Unity", "2019.4", 0)
        val statuses = ArrayList<String>()
        // Each status change arrives as a JSON string, kept for the search below.
        bridge.addStatusChangedListener { statuses.add(it) }
        // 1000 ms, because the bridge does its own setup and loading without initialize.
        settle(1000)
        // Ordinals 1 and 2 are the full-screen formats, each expected to show, complete and close;
        // ordinal 0 is shown below.
        for (type in 1..2) {
            assertTrue(bridge.isAdReady(type))
            events.clear()
            bridge.show(type, callback)
            settle()
            assertEquals(listOf("shown", "complete", "closed"), events)
        }
        // Without demo mode Yandex has no interstitial block ID: another network's ad showed
        assertTrue(statuses.any { it.startsWith("{\"type\":1,\"name\":\"Yandex\",\"state\":3,\"ready\":0") })
        events.clear()
        bridge.show(0, callback)
        settle()
        settle()
        // The format at ordinal 0 reports only shown, as the banner tests do.
        assertEquals(listOf("shown"), events)
    }

    /** Each network of the table alone: its interstitial, rewarded ad and banner load and show */
    @Test
    fun everyNetworkLoadsAndShowsEachFormat() {
        val (manager, _) = initialize("networks")
        // 2500 ms, so every network in the table can finish its loads, not only the first in
        // order.
        settle(2500)
        // The banner agents in mediation order, reached through MediationManagerImpl.
        val banners = (manager as MediationManagerImpl).getMediationOrder(AdType.Banner)
        for (network in AdNetwork.values()) {
            for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
                events.clear()
                // A network is named, so only that network's ad may show.
                CAS.show(type, callback, network)
                settle()
                // Facebook's rewarded video reports no display, only its end
                val shown = if (network == AdNetwork.Facebook && type == AdType.Rewarded) listOf() else listOf("shown")
                // The message names the network and the type, so a failure shows which pair broke.
                assertEquals("$network $type", shown + listOf("complete", "closed"), events)
            }
            events.clear()
            // Every banner agent except this network's is marked ignored, so the new view can only
            // take this network's ad.
            banners.forEach { it.ignored = it.network != network }
            // A fresh view per network, bound to the manager, so each round makes a new request.
            val banner = CASBannerView(activity, manager).apply { listener = callback }
            activity.setContentView(banner)
            settle()
            assertEquals("$network banner", listOf("shown"), events)
            // The child must be that agent's own view instance.
            assertSame((banners.single { it.network == network } as MediationBannerAgent).view, banner.getChildAt(0))
        }
    }

    /** A leaderboard asked after a standard banner: Facebook, AdMob, Chartboost and ironSource build their banner at its size */
    @Test
    fun bannerLoadsAtTheManagersSize() {
        val (manager, _) = initialize("sizes")
        activity.setContentView(CASBannerView(activity, manager))
        // A standard banner loads first; then the size changes and a second view asks again at 728
        // by 90.
        settle(1500)
        manager.bannerSize = AdSize(728, 90)
        activity.setContentView(CASBannerView(activity, manager))
        settle()
        val views = (manager as MediationManagerImpl).getMediationOrder(AdType.Banner)
            .associate { it.network to (it as MediationBannerAgent).view }
        val facebook = views[AdNetwork.Facebook] as com.facebook.ads.AdView
        assertEquals(com.facebook.ads.AdSize.BANNER_HEIGHT_90, facebook.adSize)
        val admob = (views[AdNetwork.AdMob] as com.google.android.gms.ads.AdView).adSize
        assertEquals(728 to 90, admob.width to admob.height)
        // This agent's view is a FrameLayout that holds the library's banner as its first child.
        val chartboost = (views[AdNetwork.Chartboost] as FrameLayout).getChildAt(0) as ChartboostBanner
        assertEquals(com.chartboost.sdk.Banner.BannerSize.LEADERBOARD, chartboost.bannerSize)
        val ironSource = (views[AdNetwork.IronSource] as com.ironsource.mediationsdk.IronSourceBannerLayout).size
        assertEquals(728 to 90, ironSource.width to ironSource.height)
    }

    /** The app pauses as the ad's screen opens, as a phone does: no click, the second time either */
    @Test
    fun pauseAsRewardedAdOpensIsNoClick() {
        initialize("pause")
        settle(1500)
        // Two rounds, so the second show, from the reloaded ad, must behave the same way.
        repeat(2) {
            events.clear()
            CAS.show(AdType.Rewarded, callback, AdNetwork.AdMob)
            // Pause and resume come right after show and before the looper runs, as when the ad's
            // screen covers the app.
            controller.pause().resume()
            settle()
            // No clicked in the list: the pause was not counted as a click.
            assertEquals(listOf("shown", "complete", "closed"), events)
        }
    }

    @Test
    fun sameManagerIdGivesSameManager() {
        val first = CAS.initialize(activity, "same", 15, true)
        // The same id returns the same instance, and getManager then returns that instance too.
        assertSame(first, CAS.initialize(activity, "same", 15, true))
        assertSame(first, CAS.getManager())
    }
}
