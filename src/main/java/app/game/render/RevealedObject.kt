/*
 * Represents one findable object. The builder cuts the object's polygon and its header polygon out
 * of the full answer image into two masked bitmaps. onTouch maps a screen tap back into level
 * coordinates and tests it against the polygon; a hit calls show. show unhides the object and
 * starts a fade that update advances one step per call. draw paints the object image through the
 * fading paint and the header image at full opacity, both in level space through screenMatrix.
 */
package app.game.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import app.game.Polygon
import device.vibration.VibrationHelper
import engine.render.Viewport

/**
 * Instances are built only through Builder, which does the cropping first.
 */
class RevealedObject private constructor(builder: Builder) : PaintHolder() {
    val viewport = builder.viewport
    val poly = builder.objPoly
    val image = builder.image
    val headerPoly = builder.headerPoly
    val headerImage = builder.headerImage

    val vibrateManager = builder.vibrateManager

    /**
     * Only show changes this, and nothing in this class sets it back to true.
     */
    var isHidden = true
        private set
    /**
     * -1 means no fade is running; show sets it to 0 so update begins stepping the alpha.
     */
    private var animationTickCounter = -1

    private val tickDuration = 15

    class Builder(val viewport: Viewport, val objPoly: Polygon, fullAnswerImage: Bitmap, val headerPoly: Polygon, val vibrateManager: VibrationHelper) {
        /**
         * Both crops run eagerly when the Builder is created, so build only wraps finished
         * bitmaps.
         */
        val image = cropToPoly(fullAnswerImage, objPoly)
        val headerImage = cropToPoly(fullAnswerImage, headerPoly)

        fun build() = RevealedObject(this)

        /**
         * Copies the polygon's bounding box and then masks it to the polygon, so pixels outside
         * the polygon stay transparent. Points are shifted into crop-local coordinates: with
         * bounds at left 100, top 50, the point (130, 80) becomes (30, 30).
         */
        private fun cropToPoly(src: Bitmap, poly: Polygon): Bitmap {
            val bounds = poly.bounds
            val left = bounds.left
            val top = bounds.top
            // Throws if the bounds reach outside the source bitmap.
            val res = Bitmap.createBitmap(src, left, top, bounds.width(), bounds.height())

            val answerObjectImage = Bitmap.createBitmap(bounds.width(), bounds.height(), src.config)
            val canvas = Canvas(answerObjectImage)
            val paint = Paint().apply { isAntiAlias = true }
            val path = Path().apply {
                moveTo(poly.points.first().x.toFloat() - left, poly.points.first().y.toFloat() - top)
                for (p in poly.points)
                    lineTo(p.x.toFloat() - left, p.y.toFloat() - top)
            }
            // The default opaque paint fills the polygon, and that filled shape acts as the alpha
            // mask.
            canvas.drawPath(path, paint)

            // SRC_IN draws the source only where the destination already has alpha, which cuts the
            // crop to the polygon shape.
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            canvas.drawBitmap(res, 0f, 0f, paint)

            return answerObjectImage
        }
    }

    fun draw(canvas: Canvas) {
        if (!isHidden) {
            canvas.save()
            // After concat, poly.bounds is in level coordinates, and each image is scaled to fill
            // its polygon's bounds.
            canvas.concat(viewport.screenMatrix)
            canvas.drawBitmap(image, null, poly.bounds, paint)
            // The header uses no paint, so it appears at full opacity at once while the object
            // itself fades in.
            canvas.drawBitmap(headerImage, null, headerPoly.bounds, null)
            canvas.restore()
        }
    }

    fun onTouch(x: Float, y: Float): Boolean {
        val p = floatArrayOf(x, y)
        // Inverting the screen matrix turns the screen tap into level coordinates, the space the
        // polygon is defined in.
        Matrix(). let { viewport.screenMatrix.invert(it) ; it.mapPoints(p) }
        val inside = poly.containsPoint(p[0], p[1])
        // A tap inside an already revealed object returns false, so the caller treats it as a
        // miss.
        return if (isHidden && inside) {
            show()
            true
        } else {
            false
        }
    }

    fun show() {
        isHidden = false
        animationTickCounter = 0
        // A short 50 ms pulse, unlike the 500 ms one GameRenderer uses for a miss.
        vibrateManager.vibrate(50)
    }

    fun update() {
        // Counter values 0 to 15 give alpha 0, 17, ..., 255; tick 5 gives 255*5/15 = 85. After
        // tick 15 the counter reaches 16 and the fade stops at full opacity.
        if (animationTickCounter in 0..tickDuration) {
            paint.alpha = (255 * animationTickCounter) / tickDuration
            animationTickCounter++
        }
    }
}
