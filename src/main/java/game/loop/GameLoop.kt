/*
 * Runs a render thread that, about 30 times a second, updates the level and draws it onto the
 * view's surface, sleeping for whatever remains of each frame. start launches the thread; stop
 * clears the volatile flag and waits for the current frame to finish.
 */
package game.loop

import android.graphics.Canvas
import android.os.Build
import app.game.GameView
import java.util.concurrent.TimeUnit

/**
 * Основной цикл игры.
 * Вызывает своевременную отрисовку кадров на канве.
 */
class GameLoop(private val gameView: GameView) : Runnable {

    var thread: Thread? = null
    @Volatile
    var running: Boolean = false
    val frameRate: Int = 30
    val frameDurationMs: Long = TimeUnit.SECONDS.toMillis(1) / frameRate

    override fun run() {
        // Only on this one device model, the loop waits 500 ms before drawing its first frame.
        if (Build.BRAND.equals("google", ignoreCase = true) &&
            Build.MANUFACTURER.equals("asus", ignoreCase = true) &&
            Build.MODEL.equals("Nexus 7", ignoreCase = true)) {
            try {
                Thread.sleep(500)
            } catch (ignored: InterruptedException) {
            }
        }

        while (running) {
            val frameStartMs = System.currentTimeMillis()

            gameView.updateLevel()

            val canvas: Canvas? = gameView.holder.lockCanvas()
            try {
                canvas?.let { gameView.draw(it) }
            } catch (e: Exception) {
            } finally {
                // Unlocking in finally releases the surface even when drawing throws.
                canvas?.let { gameView.holder.unlockCanvasAndPost(it) }
            }

            val drawFrameMs : Long = System.currentTimeMillis() - frameStartMs
            // With integer division, frameDurationMs is 1000 / 30 = 33, so a frame that took 20 ms
            // sleeps for 13 ms; slower frames do not sleep at all.
            if (drawFrameMs < frameDurationMs) {
                try {
                    Thread.sleep(frameDurationMs - drawFrameMs)
                } catch (ignored: InterruptedException) {
                }
            }

            val frameMs : Long = System.currentTimeMillis() - frameStartMs
            if (frameMs >= 1) {
                val renderFps : Long = 1000 / frameMs
            }
        }
    }

    fun start() {
        running = true
        thread = Thread(this).apply { start() }
    }

    fun stop() {
        synchronized(this) {
            if (running) {
                // The flag must be cleared before joining; otherwise the loop would never exit and
                // join would wait forever.
                running = false
                try {
                    thread?.join()
                } catch (e: InterruptedException) {
                    throw RuntimeException("Could not stop game thread!", e)
                }
            }
        }
    }
}
