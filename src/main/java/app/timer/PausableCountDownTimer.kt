/*
 * Subtracts the real time elapsed since the last count on every tick, so a late message does not
 * stretch the total. start resets millisLeft and calls resume. pause counts up to now and drops
 * the pending tick. resume restarts the clock and ticks at once, which calls onTick right away.
 */
package app.timer

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock

/**
 * A count-down on the main thread that can be paused and resumed. [millisLeft] may be changed while it runs (a
 * penalty); the next tick counts on from it. Each tick is message 1 of [handler].
 */
abstract class PausableCountDownTimer(private val millisInFuture: Long, private val countDownInterval: Long) {
    var millisLeft = millisInFuture
    @Volatile
    var cancelled = false
    private var paused = false
    private var lastCountAt = 0L

    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (cancelled || paused) return
            count()
            if (millisLeft <= 0) {
                onTimerFinish()
            } else {
                onTick(millisLeft)
                // minOf caps the wait: with a 1000 ms interval and 300 ms left, the next tick
                // comes after 300 ms and finishes the count.
                sendEmptyMessageDelayed(1, minOf(countDownInterval, millisLeft))
            }
        }
    }

    private fun count() {
        val now = SystemClock.elapsedRealtime()
        millisLeft -= now - lastCountAt
        lastCountAt = now
    }

    fun start() {
        millisLeft = millisInFuture
        cancelled = false
        paused = false
        resume()
    }

    fun pause() {
        handler.removeMessages(1)
        if (!paused) count()
        paused = true
    }

    fun resume() {
        handler.removeMessages(1)
        paused = false
        lastCountAt = SystemClock.elapsedRealtime()
        handler.sendEmptyMessage(1)
    }

    open fun onTick(millisUntilFinished: Long) {}

    open fun onTimerFinish() {}
}
