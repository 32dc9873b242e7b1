/*
 * Draws a ring-shaped progress indicator: a full background circle and a progress arc, both drawn
 * clockwise from a start angle with the same stroke width. Progress from 0 to 100 becomes the
 * arc's sweep angle. The bounds are a square inset by the stroke width and are recomputed when the
 * size or the width changes. An optional end color replaces the flat start color with a sweep
 * gradient centered on those bounds, so the gradient is rebuilt whenever the size or the start
 * angle changes.
 */
package com.mivotor.tlmutils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View

class CircularProgressView : View {

    private var diameter: Float = 0f
    private var angle: Float = 0f
    private var endColor: Int? = null
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val rect = RectF()
    /**
     * -90 degrees puts the start at the top, because drawArc measures 0 degrees from the right
     * side.
     */
    private var startAngle = -90f
    private val maxAngle = 360f
    private val maxProgress = 100

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        canvas.drawArc(rect, startAngle, maxAngle, false, backgroundPaint)
        canvas.drawArc(rect, startAngle, angle, false, progressPaint)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // For a 200x300 view with a stroke of 10, the diameter is 200 and the bounds run from 10
        // to 190 on both axes, anchored at the top-left corner.
        this.diameter = Math.min(width, height).toFloat()
        val border = backgroundPaint.strokeWidth
        rect.set(
                border,
                border,
                diameter - border,
                diameter - border
        )
        // The gradient's center depends on these bounds, so it is built again here.
        endColor?.let { setProgressEndColor(it) }
    }

    fun setProgress(progress: Float) {
        // No clamping is done: 25 gives 90 degrees, while 150 gives 540 degrees, which drawArc
        // renders as a full circle.
        angle = maxAngle / maxProgress * progress
        invalidate()
    }

    fun setProgressBackgroundColor(color: Int) {
        backgroundPaint.color = color
        invalidate()
    }

    fun setProgressEndColor(color: Int) {
        this.endColor = color
        // The gradient reads the start color now, so a later setProgressStartColor call does not
        // change it until it is rebuilt.
        val gradient = SweepGradient(
                rect.centerX(),
                rect.centerY(),
                progressPaint.color,
                color
        )
        val matrix = Matrix().apply {
            // This moves the gradient's seam to 10 degrees before the start angle, just behind
            // where the arc begins.
            preRotate(startAngle - 10, rect.centerX(), rect.centerY())
        }
        gradient.setLocalMatrix(matrix)
        progressPaint.shader = gradient

        invalidate()
    }

    fun setProgressStartColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun setProgressWidth(width: Float) {
        progressPaint.strokeWidth = width
        backgroundPaint.strokeWidth = width
        val border = backgroundPaint.strokeWidth
        rect.set(
                border,
                border,
                diameter - border,
                diameter - border
        )
        invalidate()
    }

    fun setRounded(rounded: Boolean) {
        progressPaint.strokeCap = if (rounded) Paint.Cap.ROUND else Paint.Cap.BUTT
        invalidate()
    }

    fun setStartAngle(startAngle: Float) {
        this.startAngle = startAngle
        // The gradient is rotated to the start angle, so it is rebuilt.
        endColor?.let { setProgressEndColor(it) }
        invalidate()
    }
}
