package com.mivotor.tlmutils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.mivotor.tlmutils.R

/**
 * Special TextView which draws rounded placeholder lines while it is loading,
 * configured through XML attributes
 */
class PlaceholderTextView : AppCompatTextView {
  /**
   * Cache placeholder paint attribute
   */
  private val myPaint = Paint()

  /**
   * Cache transparent paint attribute so we don't constantly instantiate one in .onDraw calls
   */
  private val transparentPaint = Paint()

  /**
   * Holds rect bounds of currently drawn text line
   */
  private var rect = Rect()

  /**
   * Value of the lines attribute given to TextView in xml
   */
  private var oldLineCount = -1

  /**
   * Placeholder attributes
   */
  private var phLineColor: Int = Color.GRAY
  private var phLinePadding: Float = 10f
  private var phLineCount: Int = 0
  private var phCornerRadius: Float = 0f
  private var phIsLoading: Boolean = false
  private var phShortedLinesMultiplier = 0

  /**
   * init
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    if (attrs != null) {
      val typedArray =
          context.obtainStyledAttributes(attrs, R.styleable.PlaceholderTextView)
      phLineCount = typedArray.getInteger(R.styleable.PlaceholderTextView_phLineCount,
          0)
      phLineColor =
          typedArray.getColor(R.styleable.PlaceholderTextView_phColor, Color.GRAY)
      phCornerRadius =
          typedArray.getDimension(R.styleable.PlaceholderTextView_phCornerRadius, 0F)
      phIsLoading = typedArray.getBoolean(R.styleable.PlaceholderTextView_phIsLoading,
          false)
      phShortedLinesMultiplier = typedArray.getInt(
          R.styleable.PlaceholderTextView_phShortedLinesMultiplier,
          0)
      // -1 means no android:lines was given; it is restored when loading ends.
      oldLineCount = typedArray.getInt(R.styleable.PlaceholderTextView_android_lines, -1)
      // Re-applied here because these properties are initialised only after the super constructor
      // returns.
      setIsLoading(phIsLoading)
      typedArray.recycle()
    }
    myPaint.style = Paint.Style.FILL
    transparentPaint.style = Paint.Style.FILL
    myPaint.color = phLineColor
    transparentPaint.color = Color.TRANSPARENT
    myPaint.strokeWidth = 1f
  }

  /**
   * Override onDraw and rect lines responsibly if isLoading attribute is set to true,
   * else just super.onDraw()
   *
   * @param canvas
   */
  override fun onDraw(canvas: Canvas?) {
    if (phIsLoading) {
      val height = bottom - top
      // Example: height 100, 3 lines, padding 10 gives (100 - 20) / 3 ≈ 26.7 per bar. With 0 lines
      // the loop does not run.
      val bHeight = (height - (phLinePadding * (phLineCount - 1))) / phLineCount
      for (i in 0 until phLineCount) {
        val start: Float
        val end: Float
        getLineBounds(i, rect)

        // Counts the lines that are not gaps so far; every multiplier-th visible line is short.
        // With multiplier 2, lines 2 and 5 are short, and lines 3 and 6 are gaps.
        val shortLine = phShortedLinesMultiplier > 0 && (i + 1 - ((i + 1) / (phShortedLinesMultiplier + 1))) % phShortedLinesMultiplier == 0
        val lineEnd = if (shortLine)
          (rect.left + rect.right) / 1.5f else rect.right.toFloat()

        // Every (multiplier + 1)th line is drawn transparent as a gap between groups.
        val itemPaint = if (phShortedLinesMultiplier > 0 && (i + 1) % (phShortedLinesMultiplier + 1) == 0) transparentPaint else myPaint
        start = rect.left.toFloat()
        end = lineEnd
        // Only the horizontal bounds come from the text line; the vertical position uses the
        // evenly split bar slots.
        canvas?.drawRoundRect(start, (i * phLinePadding) + (i * bHeight), end,
            (i * phLinePadding) + ((i + 1) * bHeight), phCornerRadius,
            phCornerRadius, itemPaint)
      }
    } else {
      super.onDraw(canvas)
    }
  }

  /**
   * Set if TextView is loading or not
   * Sets min/max lines to phLineCount, or default behaviour
   *
   * @param isLoading
   */
  fun setIsLoading(isLoading: Boolean) {
    phIsLoading = isLoading
    if (phIsLoading) {
      setLines(phLineCount)
    } else {
      if (oldLineCount == -1) {
        // Without android:lines, allows any number of lines with at least one.
        maxLines = Int.MAX_VALUE
        minLines = 1
      } else {
        setLines(oldLineCount)
      }
    }
  }

  /**
   * Set number of lines for placeholder instead of text length
   *
   * @param lineCount number of line placeholders
   */
  fun setLineCount(lineCount: Int) {
    phLineCount = lineCount
    // Re-applied so a new count takes effect while loading.
    setIsLoading(phIsLoading)
  }

  override fun setText(text: CharSequence?, type: TextView.BufferType?) {
    super.setText(text, type)
    // Any empty or null text turns the placeholder on, and any non-empty text turns it off.
    setIsLoading(text == null || text.isEmpty())
  }
}
