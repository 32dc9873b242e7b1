package com.cleversolutions.ads.android

import android.app.Activity
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CallHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** CAS through the Yandex adapter and its stand-in */
@RunWith(RobolectricTestRunner::class)
class CASTest {
    private lateinit var activity: Activity
    private val events = ArrayList<String>()

    /** Records each event, and that it came on the main thread */
    private val callback = object : AdCallback {
        fun add(event: String) {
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
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Lets the CallHandler thread, then the main thread, run what they have, loads included */
    private fun settle() {
        shadowOf(CallHandler.handlerThread.looper).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun initialize(id: String): Pair<MediationManager, MutableList<AdType>> {
        var initialized: Boolean? = null
        val manager = CAS.initialize(activity, id, 15, true) { success, _ -> initialized = success }
        val loaded = ArrayList<AdType>()
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                loaded.add(type)
            }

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
        assertEquals(listOf(AdType.Interstitial, AdType.Rewarded), loaded.sorted())
        assertTrue(manager.isAdReady(AdType.Interstitial))

        manager.show(AdType.Interstitial, callback, null)
        settle()
        assertEquals(listOf("shown", "complete", "closed"), events)
        assertEquals("Yandex", manager.getLastActiveMediation(AdType.Interstitial))
        settle()
        assertEquals(2, loaded.count { it == AdType.Interstitial })
        assertTrue(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun rewardedCompletesBeforeClosed() {
        initialize("rewarded")
        CAS.show(AdType.Rewarded, callback, null)
        settle()
        assertEquals(listOf("shown", "complete", "closed"), events)
    }

    @Test
    fun showWithNothingReadyFails() {
        val manager = CAS.initialize(activity, "not-ready", 15, true)
        assertFalse(manager.isAdReady(AdType.Interstitial))
        manager.show(AdType.Interstitial, callback, null)
        assertEquals(listOf("failed"), events)
    }

    @Test
    fun bannerViewLoadsAndShows() {
        initialize("banner")
        val banner = CASBannerView(activity, null as AttributeSet?)
        banner.setListener(callback)
        activity.setContentView(FrameLayout(activity).apply { addView(banner) })
        settle()
        settle()
        assertEquals(listOf("shown"), events)
        assertEquals(1, banner.childCount)
    }

    @Test
    fun sameManagerIdGivesSameManager() {
        val first = CAS.initialize(activity, "same", 15, true)
        assertSame(first, CAS.initialize(activity, "same", 15, true))
        assertSame(first, CAS.getManager())
    }
}
