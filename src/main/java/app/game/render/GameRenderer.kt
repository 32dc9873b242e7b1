/*
 * Draws one hidden-object level and handles taps on it. Each frame, draw paints the level bitmap
 * through the viewport's screen matrix, then the revealed objects, the miss marker and a
 * found/total counter. If an object is spotlighted, it also paints a dimming overlay on top.
 * onTouch maps a tap onto the RevealedObject list; a miss costs time on the Game timer and shows
 * the marker. Completion is detected inside draw, so it fires on the first frame after every
 * object counts as found. rebuildOverlay must run after spotlightedObject is set, and onTouch
 * discards that overlay again.
 */
package app.game.render

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import app.game.Game
import app.game.Polygon
import device.vibration.VibrationHelper
import engine.render.Viewport
import engine.render.getTranslationY
import puzzle.hidden.objects.game.R
import util.FontLoader
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class GameRenderer(val viewport: Viewport, private val levelImage: Bitmap, answerLevelImage: Bitmap, hiddenObjectsRects: List<Polygon>, headerHiddenObjectsRects: List<Polygon>, val callback: GameCallback, private val context: Context, val vibrateManager: VibrationHelper) : PaintHolder() {
    /**
     * Pairs each object polygon with the header polygon at the same index, so
     * headerHiddenObjectsRects needs at least as many entries as hiddenObjectsRects or
     * construction throws.
     */
    val objects: List<RevealedObject> = hiddenObjectsRects.mapIndexed { i, r -> RevealedObject.Builder(viewport, r, answerLevelImage, headerHiddenObjectsRects[i], vibrateManager).build() }
    /**
     * When this and overlayBitmap are both non-null, draw paints the dimming overlay; any tap
     * clears both.
     */
    var spotlightedObject: RevealedObject? = null

    /**
     * Guards the completion block in draw so the timer is cancelled and the watcher notified only
     * once, even though draw runs every frame.
     */
    private var completed = AtomicBoolean(false)

    /**
     * draw compares this with objects.size to detect completion and prints it as "found/total".
     */
    var foundCount = 0
    val missMarker: MissMarker

    private var overlayBitmap: Bitmap? = null

    val textPaint: Paint
    val bounds = Rect()

    init {
        // The level size must be set before updateLayout so the layout and screenMatrix are
        // computed from this bitmap's dimensions.
        viewport.levelWidth = levelImage.width.toFloat()
        viewport.levelHeight = levelImage.height.toFloat()

        viewport.updateLayout()

        // The double-bang throws if the marker drawable resource cannot be loaded.
        val markerDrawable = ContextCompat.getDrawable(context, R.drawable.ic_15sec)!!
        val markerBitmap = markerDrawable.toBitmap()
        missMarker = MissMarker(markerBitmap)

        textPaint = Paint().apply {
            color = Color.RED
            textAlign = Paint.Align.RIGHT
            // Gives 20sp, scaled by the system font-scale setting.
            textSize = 20 * Resources.getSystem().displayMetrics.scaledDensity
            typeface = FontLoader.getFont(context, R.font.otf_averta_bold)
        }
    }

    fun draw(canvas: Canvas) {
        // Draw main level bitmap
        canvas.save()
        canvas.drawBitmap(levelImage, viewport.screenMatrix, null)
        canvas.restore()

        // Draw revealed objects
        objects.forEach{ it.draw(canvas) }

        // Draw miss marker
        missMarker.draw(canvas)

        // Draw "found" text
        canvas.drawText("$foundCount/${objects.size}",
                viewport.surfaceWidth.toFloat(),
                bounds.height() * 1.5f + viewport.screenMatrix.getTranslationY(),
                textPaint)

        // getAndSet returns the old value, so with 5 of 5 found only the first frame enters this
        // block.
        if (foundCount == objects.size && !completed.getAndSet(true)) {
            // Smart-casts callback; throws ClassCastException if the callback is not a Game.
            callback as Game
            callback.cancelTimer()
            callback.gameWatcher?.onStateChange()
        }

        // The overlay is drawn last, so it dims the level, the objects, the marker and the counter
        // alike.
        if (spotlightedObject != null && overlayBitmap != null) {
            canvas.save()

            // Draw overlay
            canvas.drawBitmap(overlayBitmap!!, Matrix(), null)

            canvas.restore()
        }
    }

    /**
     * Needs spotlightedObject to be set. Builds a screen-sized mask: black at alpha 170, leaving an
     * oval hole around the object and leaving the padding strips uncovered.
     */
    fun rebuildOverlay() {
        val matrixValues = FloatArray(9)
        // Index 2 of the 3x3 values is the x translation, used as the width of the left padding
        // strip.
        viewport.screenMatrix.getValues(matrixValues)

        val levelX = matrixValues[2]
        val xPaddingWidth = levelX
        val yPaddingWidth = viewport.screenMatrix.getTranslationY()

        val width = viewport.screenWidth
        val height = viewport.screenHeight

        // The bitmap is screen-sized and drawn later with an identity matrix, so it is laid out in
        // screen pixels.
        overlayBitmap = Bitmap.createBitmap(width.roundToInt(), height.roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(overlayBitmap!!)
        val paint = Paint().apply {
            isAntiAlias = true
            color = Color.TRANSPARENT
            style = Paint.Style.FILL
        }

        canvas.drawPaint(paint)


        val clipPath = Path()

        // The polygon's bounds are in level coordinates; mapRect turns them into screen pixels so
        // the oval fits the object on screen.
        val objectRect = RectF(spotlightedObject!!.poly.bounds)
        viewport.screenMatrix.mapRect(objectRect)

        clipPath.addOval(objectRect, Path.Direction.CW)

        // DIFFERENCE removes the oval from the drawable area, so the black fill leaves a
        // transparent hole around the object.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE)

        val other = Path()

        // Collects the left, right, top and bottom padding strips, which a second DIFFERENCE clip
        // will keep undimmed.
        other.addRect(RectF(0f, 0f, levelX, height), Path.Direction.CW)
        other.addRect(RectF(width, 0f, width - xPaddingWidth, height), Path.Direction.CW)
        other.addRect(RectF(0f, 0f, width - xPaddingWidth, yPaddingWidth), Path.Direction.CW)

        // The bottom strip's height depends on whether a native ad is shown: with an ad,
        // paddingBottom is added to the vertical padding.
        if (viewport.shouldDrawNativeAd()) {
            other.addRect(RectF(levelX, height, width - xPaddingWidth, height - viewport.paddingBottom - yPaddingWidth), Path.Direction.CW)
        } else {
            other.addRect(RectF(levelX, height - yPaddingWidth, width - xPaddingWidth, height), Path.Direction.CW)
        }

        canvas.clipPath(other, Region.Op.DIFFERENCE)

        paint.color = Color.BLACK
        // An alpha of 170 out of 255 covers about two thirds, so the level stays faintly visible
        // under the dim.
        paint.alpha = 170

        canvas.drawRect(RectF(0f, 0f, width, height), paint)

        // DST_IN keeps the destination scaled by the source alpha. Drawing the level through it
        // therefore keeps the dim only where the level image has opaque pixels, within the active
        // clips.
        val paint1 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }

        canvas.drawBitmap(overlayBitmap!!, Matrix(), paint1)
        canvas.drawBitmap(levelImage, viewport.screenMatrix, paint1)

        paint1.xfermode = null
    }

    /**
     * Returns true only if this tap revealed a previously hidden object. Every tap increments the
     * click count, whether it hits or misses.
     */
    fun onTouch(x: Float, y: Float): Boolean {
        val game = callback as Game
        game.clicksCount++
        if (spotlightedObject != null) {
            spotlightedObject = null
            // Recycling frees the old mask right away; rebuildOverlay has to run again before
            // another spotlight can show.
            overlayBitmap?.recycle()
            overlayBitmap = null
        }
        // any stops at the first object that reveals, so where hidden objects overlap only the
        // earlier one in the list opens. Tapping an already revealed object counts as a miss.
        val touchedObject = objects.any { it.onTouch(x, y) }
        if (!touchedObject) {
            // Wrong object
            game.vibrateManager.vibrate(500)

            // 15 second time penalty
            game.timer.millisLeft -= Game.MISS_PENALTY_MILLIS

            // Show miss marker above the touch point
            val offsetX = missMarker.bmp.width / 2
            // Centers the marker horizontally and puts its bottom edge on the touch point: a 60x80
            // marker tapped at (300, 500) is placed at (270, 420).
            val offsetY = missMarker.bmp.height
            missMarker.matrix.setTranslate(x - offsetX, y - offsetY)
            missMarker.visible = true
            // Resetting the fade frame restarts the marker's fade even if it is already visible
            // from an earlier miss.
            missMarker.fadeFrame = 0
        }
        return touchedObject
    }
}
