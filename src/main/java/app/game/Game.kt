package app.game

import android.content.Context
import app.game.render.GameCallback
import app.gameplay.Timings
import app.model.Level
import app.timer.PausableCountDownTimer
import device.vibration.VibrationHelper
import engine.render.Viewport

/**
 * Holds the state of a running level and connects the [GameView] with the level timer.
 */
class Game(
    val gameView: GameView,
    val context: Context,
    val viewport: Viewport,
    val vibrateManager: VibrationHelper,
) : GameCallback {

    var clicksCount = 0
    var hintsUsed = 0
    var currentProgress = 0

    var currentLevel: Level? = null
    var userCurrentLevelTime = 0L

    var gameWatcher: GameWatcher? = null
    var wasTimerPaused: Boolean = false

    val timer: PausableCountDownTimer by lazy { createTimer() }

    companion object {
        const val MISS_PENALTY_MILLIS = 15000
    }

    /**
     * Clears queued messages with code 1 and flags the timer cancelled. onTimerFinish calls this
     * before notifying the watcher.
     */
    fun cancelTimer() {
        timer.handler.removeMessages(1)
        timer.cancelled = true
    }

    /**
     * Each granted hint counts as a hint used and reveals one more hidden object.
     */
    fun useHint() {
        hintsUsed++

        // Reveal another random hidden object
        gameView.spotlightRandomObject()
    }

    /**
     * Created lazily on first access to timer, so Timings is read then and not at construction.
     */
    private fun createTimer(): PausableCountDownTimer = object : PausableCountDownTimer(
        Timings.timerDuration(),
        Timings.tickInterval()
    ) {
        override fun onTick(millisUntilFinished: Long) {
            userCurrentLevelTime = millisUntilFinished
            gameWatcher?.onTimerTick(millisUntilFinished)
        }

        // Cancels first so the watcher is notified only after the timer is flagged cancelled.
        override fun onTimerFinish() {
            cancelTimer()
            gameWatcher?.onTimerFinish()
        }
    }
}
