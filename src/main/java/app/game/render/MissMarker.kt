/*
 * Holds a marker's bitmap, the matrix that places it, and its fade counters. draw paints the
 * bitmap through matrix with the inherited paint, and only while visible is true.
 */
package app.game.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

/**
 * Draws with the inherited paint, whose alpha starts at 0.
 */
class MissMarker(val bmp: Bitmap) : PaintHolder() {
    var visible = false
    /**
     * -1 means no fade is running. A wrong touch resets it to 0.
     */
    var fadeFrame = -1
    val duration = 30

    val matrix = Matrix()

    fun draw(canvas: Canvas) {
        if (visible) {
            canvas.drawBitmap(bmp, matrix, paint)
        }
    }
}
