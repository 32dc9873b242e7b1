package com.mivotor.hiddenobjects.ui.gameplay

import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.cleversolutions.ads.android.CAS
import com.mivotor.hiddenobjects.BaseApplication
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
    private val main get() = shadowOf(Looper.getMainLooper())
    private val nav get() = Navigation.findNavController(activity, R.id.navHost)
    private val game get() = fragment.game
    private val renderer get() = game.gameView.javaClass.getDeclaredField("level").apply { isAccessible = true }
        .get(game.gameView) as app.game.render.GameRenderer
    private val vibrated get() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds

    @Before
    fun setUp() {
        // the app doesn't initialise WorkManager on this branch (ReschedulePush needs it); CAS keeps its manager
        // in a static, which would outlive the test's activity
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        CAS::class.java.getDeclaredField("manager").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { nav.currentDestination?.id == R.id.storySelectFragment }
    }

    @After
    fun tearDown() {
        if (::fragment.isInitialized) surface(false)
    }

    /** Runs the main looper on while worker threads (database, game loop) work, until [done] */
    private fun until(done: () -> Boolean) {
        repeat(1000) {
            if (done()) return
            Thread.sleep(5)
            main.idleFor(Duration.ofMillis(10))
        }
        fail("timed out")
    }

    private fun open(levelId: Long, onboarded: Boolean = true) {
        app.getSharedPreferences("analytics", Context.MODE_PRIVATE).edit().putBoolean("onboardingShown", onboarded).apply()
        nav.navigate(R.id.gamePlayFragment, bundleOf("levelId" to levelId))
        main.idle()
        fragment = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
            .primaryNavigationFragment as GamePlayFragment
        if (onboarded) started(levelId)
    }

    private fun started(levelId: Long) {
        until { game.currentLevel?.id == levelId }
        surface(true)
        until { game.viewport.screenWidth > 0 }
    }

    /** The window manager's part: the game view's surface, which starts and stops the game loop */
    private fun surface(shown: Boolean) = (game.gameView.holder as AppHost.HostHolder).sync(game.gameView, shown)

    /** A touch on the game view at level point [x], [y] */
    private fun tap(x: Float, y: Float) {
        val p = floatArrayOf(x, y).also { game.viewport.screenMatrix.mapPoints(it) }
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0))
    }

    /** A touch inside hidden object [i] */
    private fun find(i: Int) = renderer.objects[i].poly.bounds.let { tap(it.exactCenterX(), it.bottom - 2f) }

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
            click(dialog.window!!.decorView, R.id.btnNext)
        }
        assertFalse(dialog.isShowing)
        started(1)

        main.idleFor(Duration.ofSeconds(1))
        assertEquals("2:59", fragment.requireView().findViewById<TextView>(R.id.tvTimeLeft).text.toString())
        assertEquals(3f, fragment.requireView().findViewById<ScaleRatingBar>(R.id.ratingBar).rating)

        find(0)
        assertFalse(renderer.objects[0].isHidden)
        assertEquals(50L, vibrated)
        until { game.currentProgress == 1 }

        val left = game.timer.millisLeft
        tap(5f, 5f)
        assertEquals(left - 15_000, game.timer.millisLeft)
        assertTrue(renderer.hint.visible)
        assertEquals(500L, vibrated)
        main.idleFor(Duration.ofSeconds(1))
        assertEquals("2:43", fragment.requireView().findViewById<TextView>(R.id.tvTimeLeft).text.toString())

        activity.onBackPressed()
        main.idle()
        assertEquals(R.id.storySelectFragment, nav.currentDestination?.id)
    }
}
