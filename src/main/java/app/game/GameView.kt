/*
 * A transparent SurfaceView layered above other views that draws a GameRenderer, sends touch-downs
 * to it, and starts a GameLoop when its surface exists. Until setLevel is called, every renderer
 * step here is skipped. updateLevel advances the objects and the miss marker's fade, then counts
 * revealed objects and stores that count in the Game's progress.
 */
package app.game

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import app.game.render.GameRenderer
import app.game.render.RevealedObject
import engine.render.Viewport
import game.loop.GameLoop

class GameView(ctx: Context, private val viewport: Viewport) : SurfaceView(ctx),
    SurfaceHolder.Callback {

    private var renderThread: GameLoop? = null

    private var level: GameRenderer? = null

    init {
        holder.addCallback(this)
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSPARENT)
        id = View.generateViewId()
    }

    fun spotlightRandomObject() {
        level?.let { renderer ->
            try {
                val list = renderer.objects
                val hiddenObjects = ArrayList<RevealedObject>()
                list.forEach {
                    if (it.isHidden) {
                        hiddenObjects.add(it)
                    }
                }

                // random() throws NoSuchElementException on an empty list, which the catch
                // absorbs, so when nothing is hidden no spotlight is set and the overlay is not
                // rebuilt.
                renderer.spotlightedObject = hiddenObjects.random()
                renderer.rebuildOverlay()
            } catch (ignored: NoSuchElementException) {
                // No hidden objects left
            }
        }
    }

    fun updateLevel() {
        level?.let { renderer ->
            renderer.objects.forEach(RevealedObject::update)
            // With duration 40, frames 0–10 fade in (frame 5 gives (1275/40)*4 = 124 and frame 10
            // gives 252), frames 11–30 stay at 255, and frames 31–40 fade out (frame 40 gives
            // 255−252 = 3). Frame 41 hides the marker. A shared boundary frame such as 10 takes
            // the first matching branch.
            renderer.missMarker.let { part ->

                if (part.visible) {
                    // Fade in during the first quarter, stay opaque, fade out during the last quarter
                    when (part.fadeFrame) {
                        in 0..part.duration / 4 -> {
                            part.paint.alpha = ((part.fadeFrame * 255) / part.duration) * 4
                            part.fadeFrame++
                        }
                        in part.duration / 4..part.duration * 3 / 4 -> {
                            part.paint.alpha = 255
                            part.fadeFrame++
                        }
                        in part.duration * 3 / 4..part.duration -> {
                            part.paint.alpha =
                                (255 - (((part.fadeFrame - part.duration * 3 / 4) * 255) / part.duration) * 4).coerceAtLeast(0)
                            part.fadeFrame++
                        }
                        else -> {
                            // Past the last frame the marker is hidden and its frame counter is
                            // reset to −1.
                            part.visible = false
                            part.fadeFrame = -1
                        }
                    }
                } else {
                    part.visible = false
                }
            }

            // Measures a string of every digit plus the slash, all 11 characters, into
            // renderer.bounds.
            renderer.textPaint.getTextBounds("1234567890/", 0, 11, renderer.bounds)
            var foundCount = 0
            renderer.objects.forEachIndexed { _, obj ->
                if (!obj.isHidden) {
                    foundCount++
                }
            }
            // Progress is written only when the count changes, through the renderer's callback
            // cast to Game.
            if (foundCount != renderer.foundCount) {
                renderer.foundCount = foundCount
                (renderer.callback as Game).currentProgress = renderer.foundCount
            }
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // CLEAR wipes the previous frame to full transparency, so only what the renderer draws
        // this frame shows.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        level?.draw(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            level?.onTouch(event.x, event.y)
        }
        // Returning true for every event keeps this view receiving the rest of each gesture.
        return true
    }

    fun setLevel(level: GameRenderer) {
        this.level = level
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        // Zero-sized surfaces are not passed to the viewport.
        if (width != 0 && height != 0) {
            viewport.screenSize.onNext(width to height)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        renderThread = GameLoop(this)
        // A fresh loop is created for each new surface and started only if it is not already
        // running.
        renderThread?.apply { if (!running) start() }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        // The loop is stopped before the surface is released.
        renderThread?.stop()
        holder?.surface?.release()
    }
}
