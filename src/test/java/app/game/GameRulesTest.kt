/*
 * Checks three gameplay rules under Robolectric by driving the main looper's clock. Game's timer
 * ticks down from 180 000 ms in one-second steps and holds its time while paused.
 * GamePlayViewModel turns the time left into stars and an m:ss label. Viewport allows the native
 * banner only when the fitted level leaves enough height under it.
 */
package app.game

import android.os.Looper
import app.gameplay.GamePlayViewModel
import app.gameplay.ViewState
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.FirstStart
import device.vibration.VibrationHelper
import engine.render.Viewport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the gameplay rests on: the level timer, stars and the banner's room */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val app = RuntimeEnvironment.getApplication() as BaseApplication
    private val viewport = Viewport(app, app.appComponent.billingRepository.get())
    private val main = shadowOf(Looper.getMainLooper())

    @After
    fun awaitFirstStart() = FirstStart.await()

    @Test
    fun timerTicksPausesAndResumes() {
        val game = Game(GameView(app, viewport), app, viewport, VibrationHelper(app))
        val ticks = ArrayList<Long>()
        game.gameWatcher = object : GameWatcher {
            override fun onTimerTick(millisUntilFinished: Long) { ticks += millisUntilFinished }
            override fun onStateChange() = Unit
            override fun onTimerFinish() = Unit
        }
        game.timer.start()
        main.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(180_000L, 179_000L), ticks)
        // The first tick comes at start with the full 180 000 ms, three minutes, and the second
        // one second later.
        assertEquals(179_000L, game.userCurrentLevelTime)

        game.timer.pause()   // while an ad shows
        main.idleFor(Duration.ofSeconds(30))
        game.timer.resume()
        main.idleFor(Duration.ofSeconds(1))
        // Thirty paused seconds add no tick. On resume the timer reports 179 000 again before
        // counting on, so pausing keeps the time left.
        assertEquals(listOf(180_000L, 179_000L, 179_000L, 178_000L), ticks)
    }

    @Test
    fun starsByWholeMinutesLeft() {
        val vm = app.appComponent.viewModelFactory.get().create(GamePlayViewModel::class.java)
        // Stars go by whole minutes left: 120 000 ms is 2 minutes and 3 stars, 60 000 to 119 999
        // ms is 1 minute and 2 stars, and 59 999 ms is 0 minutes and 1 star.
        for ((left, stars) in listOf(120_000L to 3f, 119_999L to 2f, 60_000L to 2f, 59_999L to 1f)) {
            vm.onTimerTick(left)
            main.idle()
            assertEquals(stars, (vm.viewState[1].value as ViewState.Stars).value)
        }
        assertEquals("0:59", (vm.viewState[0].value as ViewState.TimeLeft).value)
    }

    @Test
    fun bannerOnlyWithFiftyDpUnderTheFittedLevel() {
        viewport.levelWidth = 480f
        viewport.levelHeight = 320f
        fun room(width: Float, height: Float) = viewport.run {
            surfaceWidth = width
            surfaceHeight = height
            updateLayout()
            shouldDrawNativeAd()
        }
        // 480 × 320 fitted to 288 px wide scales by 0.6, to 192 px high, which leaves 208 px below
        // it.
        assertTrue(room(288f, 400f))    // fitted to the width: 192 px high
        assertFalse(room(288f, 230f))   // 38 px left under it
        // At 600/480 the level would be 400 px high, more than 340. It therefore scales by 340/320
        // to the full height and leaves nothing below.
        assertFalse(room(600f, 340f))   // fitted to the height
    }
}
