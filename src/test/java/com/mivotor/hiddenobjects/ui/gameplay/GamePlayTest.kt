/*
 * Plays levels through MainActivity and its navigation. setUp gives WorkManager a test delegate,
 * clears CAS's static manager, launches the activity and waits for story select; open then
 * navigates to the game screen and, once the level has loaded, shows the game view's surface so
 * the game loop runs. tap maps a level point to the screen through the viewport's matrix and sends
 * a touch, while find aims at the centre of a hidden object read from the renderer by reflection.
 * until alternates real sleeps with steps of the main clock, because the database and the game
 * loop run on other threads. tearDown hides the surface again, which stops the loop.
 */
package com.mivotor.hiddenobjects.ui.gameplay

import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.gameplay.GamePlayViewModel
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.FirstStart
import com.mivotor.hiddenobjects.MainActivity
import com.willy.ratingbar.ScaleRatingBar
import host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import puzzle.hidden.objects.game.R
import java.time.Duration

/** Gameplay through MainActivity and its navigation, from story select to a level */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.HostSurfaceView::class])
class GamePlayTest {
    private val app = RuntimeEnvironment.getApplication() as BaseApplication
    private lateinit var activity: MainActivity
    private lateinit var fragment: GamePlayFragment
    /**
     * These getters are read again on each use, because the activity, the fragment and the game
     * change between steps.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    private val nav get() = Navigation.findNavController(activity, R.id.navHost)
    private val game get() = fragment.game
    /**
     * The renderer lives in the game view's private level field.
     */
    private val renderer get() = game.gameView.javaClass.getDeclaredField("level").apply { isAccessible = true }
        .get(game.gameView) as app.game.render.GameRenderer
    /**
     * Duration of the last vibration, as the shadow Vibrator records it.
     */
    private val vibrated get() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds

    @After
    fun awaitFirstStart() = FirstStart.await()

    @Before
    fun setUp() {
        // a WorkManager for the test (startLevel's ReschedulePush enqueues through it); CAS keeps its manager in a
        // static, which would outlive the test's activity
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        CAS::class.java.getDeclaredField("manager").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { nav.currentDestination?.id == R.id.storySelectFragment }
    }

    @After
    fun tearDown() {
        // Stops the game loop, but only if the test opened the game screen.
        if (::fragment.isInitialized) surface(false)
        WorkManagerImpl.setDelegate(null)
    }

    /** Runs the main looper on while worker threads (database, game loop) work, until [done] */
    private fun until(done: () -> Boolean) {
        // Up to 1000 rounds, each with 5 ms of sleep and 10 ms of clock, before the test fails.
        repeat(1000) {
            if (done()) return
            Thread.sleep(5)
            main.idleFor(Duration.ofMillis(10))
        }
        fail("timed out")
    }

    private fun open(levelId: Long, onboarded: Boolean = true) {
        // Written before navigating, so the screen sees it when created; false makes the screen
        // show the onboarding dialog first.
        app.getSharedPreferences("analytics", Context.MODE_PRIVATE).edit().putBoolean("onboardingShown", onboarded).apply()
        nav.navigate(R.id.gamePlayFragment, bundleOf("levelId" to levelId))
        main.idle()
        fragment = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
            .primaryNavigationFragment as GamePlayFragment
        // Without onboarding the level starts only after the dialog, so the test calls started
        // itself.
        if (onboarded) started(levelId)
    }

    private fun started(levelId: Long) {
        // The level loads off the main thread, and the surface is shown only once that level is
        // current.
        until { game.currentLevel?.id == levelId }
        surface(true)
        // The viewport takes its screen size from the surface, and tap needs it for its matrix.
        until { game.viewport.screenWidth > 0 }
    }

    /** The window manager's part: the game view's surface, which starts and stops the game loop */
    private fun surface(shown: Boolean) = (game.gameView.holder as AppHost.HostHolder).sync(game.gameView, shown)

    /** A touch on the game view at level point [x], [y] */
    private fun tap(x: Float, y: Float) {
        // mapPoints rewrites the array in place, from level point to screen pixel.
        val p = floatArrayOf(x, y).also { game.viewport.screenMatrix.mapPoints(it) }
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0))
    }

    /** A touch inside hidden object [i]: its points' centre */
    private fun find(i: Int) = renderer.objects[i].poly.points.let { p -> tap(p.map { it.x }.average().toFloat(), p.map { it.y }.average().toFloat()) }

    private fun findAll() = renderer.objects.indices.forEach { find(it) }

    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun savedLevel(id: Long) =
        Single.fromCallable { app.appComponent.gameDao.get().loadLevel(id) }.subscribeOn(Schedulers.io()).blockingGet()!!

    private fun click(root: View, id: Int) {
        main.idleFor(Duration.ofSeconds(1))   // the buttons ignore a click within a second of the last one
        assertTrue(root.findViewById<View>(id).performClick())
        main.idle()
    }

    @Test
    fun levelPlaysAfterOnboarding() {
        open(1, onboarded = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val pager = dialog.findViewById<ViewPager>(R.id.viewPager)!!
        for (page in 0..2) {
            assertEquals(page, pager.currentItem)
            // Three Next clicks pass the three pages and close the dialog.
            click(dialog.window!!.decorView, R.id.btnNext)
        }
        assertFalse(dialog.isShowing)
        started(1)

        // the HUD shows whole seconds left at each tick (the waits above took a few ms of the clock too)
        fun secondsLeft() = fragment.requireView().findViewById<TextView>(R.id.tvTimeLeft).text.split(":")
            .let { it[0].toInt() * 60 + it[1].toInt() }
        main.idleFor(Duration.ofSeconds(1))
        val shown = secondsLeft()
        // The timer starts at 180 s; the second idled here, plus a few ms of waits, leaves 178 or
        // 179 on display.
        assertTrue("$shown", shown in 178..179)
        assertEquals(3f, fragment.requireView().findViewById<ScaleRatingBar>(R.id.ratingBar).rating)

        find(0)
        assertFalse(renderer.objects[0].isHidden)
        // A find gives a 50 ms vibration.
        assertEquals(50L, vibrated)
        until { game.currentProgress == 1 }

        val left = game.timer.millisLeft
        tap(5f, 5f)
        // A miss costs exactly 15 000 ms.
        assertEquals(left - 15_000, game.timer.millisLeft)
        assertTrue(renderer.missMarker.visible)
        // A miss gives a 500 ms vibration.
        assertEquals(500L, vibrated)
        main.idleFor(Duration.ofSeconds(1))
        // One more second plus the 15 s penalty: the display drops 16 or 17 seconds from shown.
        assertTrue("${secondsLeft()}", shown - secondsLeft() in 16..17)

        activity.onBackPressed()
        main.idle()
        assertEquals(R.id.storySelectFragment, nav.currentDestination?.id)
    }

    @Test
    fun allFoundWinsSavesStarsAndTimeThenNextLevelOrBackAtStoryEnd() {
        open(2)
        findAll()
        until { nav.currentDestination?.id == R.id.winDialogFragment }
        // A win gives a 250 ms vibration.
        assertEquals(250L, vibrated)
        until { savedLevel(2).stars != null }
        assertEquals(3, savedLevel(2).stars)
        // All objects are found at once, so the saved time in ms must lie between 170 and 180
        // seconds.
        assertTrue(savedLevel(2).userTime!! in 170_000..180_000)

        click(dialog(), R.id.btnNextLevel)
        until { game.currentLevel?.id == 3L }
        assertEquals(R.id.gamePlayFragment, nav.currentDestination?.id)

        // level 3 is the story's last: "next" goes back
        findAll()
        until { nav.currentDestination?.id == R.id.winDialogFragment }
        click(dialog(), R.id.btnNextLevel)
        until { nav.currentDestination?.id == R.id.storySelectFragment }
    }

    @Test
    fun timeOutLosesThenRetryOrBack() {
        open(1)
        // Three minutes of clock use up the whole 180 s timer.
        main.idleFor(Duration.ofMinutes(3))
        assertEquals(R.id.loseDialogFragment, nav.currentDestination?.id)
        click(dialog(), R.id.btnRetry)
        until { game.timer.millisLeft > 0 }
        assertEquals(R.id.gamePlayFragment, nav.currentDestination?.id)

        // each miss costs 15 s: twelve of them use up the time at once
        repeat(12) { tap(5f, 5f) }
        main.idleFor(Duration.ofSeconds(1))
        assertEquals(R.id.loseDialogFragment, nav.currentDestination?.id)
        click(dialog(), R.id.btnBack)
        assertEquals(R.id.storySelectFragment, nav.currentDestination?.id)
    }

    @Test
    fun hintSpotlightsHiddenObjectAfterRewardedOrInterstitialOrForPremium() {
        val manager = CAS.getManager()!!
        open(1)
        find(0)
        // Both ad types must have loaded before the hint button is tried.
        until { manager.isAdReady(AdType.Rewarded) && manager.isAdReady(AdType.Interstitial) }
        val view = fragment.requireView()
        assertTrue(view.findViewById<View>(R.id.btnWatchReward).isEnabled)

        fun hint(used: Int) {
            tap(5f, 5f)   // a touch clears the last spotlight
            click(view, R.id.btnWatchReward)
            until { renderer.spotlightedObject != null }
            assertTrue(renderer.spotlightedObject!!.isHidden)
            assertEquals(used, game.hintsUsed)
        }
        // The first hint follows a rewarded ad; with rewarded off, the second follows an
        // interstitial; with both off, only the completed purchase allows the third.
        hint(1)
        manager.setEnabled(AdType.Rewarded, false)
        hint(2)
        manager.setEnabled(AdType.Interstitial, false)
        val billing = app.appComponent.billingRepository.get()
        billing.purchase(activity)
        billing.billingProcessor!!.completePurchase("GPA.3342-1234-5678-90123")
        hint(3)
        // Four touches: the find plus the three taps in hint.
        assertEquals(4, game.clicksCount)   // every touch on the picture
    }

    @Test
    fun aClearedViewModelNoLongerFollowsTheAdLoads() {
        val adLoads = CAS.getManager()!!.onAdLoadEvent
        // Counts the nodes of the listener list, starting from its root.
        fun listeners() = generateSequence(adLoads.root) { it.next }.count()
        val before = listeners()
        val store = ViewModelStore()   // as a game screen's activity holds it
        // Creating the view model adds one load listener to the manager.
        ViewModelProvider(store, app.appComponent.viewModelFactory.get()).get(GamePlayViewModel::class.java)
        assertEquals(before + 1, listeners())
        // Clearing the store clears the view model, which must take its listener off again.
        store.clear()
        assertEquals(before, listeners())
    }

    @Test
    fun bannerShowsWhenTheLevelLeavesRoomUnlessPremium() {
        open(1)
        val banner = fragment.requireView().findViewById<View>(R.id.bannerView)
        assertEquals(View.VISIBLE, banner.visibility)

        val billing = app.appComponent.billingRepository.get()
        billing.purchase(activity)
        billing.billingProcessor!!.completePurchase("GPA.3342-1234-5678-90123")
        // Pause and resume make the screen read the premium state again.
        fragment.onPause()
        fragment.onResume()
        assertEquals(View.GONE, banner.visibility)
    }
}
