/*
 * Robolectric tests, each on a fresh activity, that use the tlmutils views and keyboard handler as
 * an app would and check what a user would see or be told. Native graphics mode makes drawing
 * real, so draw can render a view into a bitmap whose pixels the placeholder and progress tests
 * read. The keyboard test fakes a keyboard by shrinking the display and announcing a layout pass.
 * The pager test feeds a hand-built upward swipe to dispatchTouchEvent.
 */
package com.mivotor.tlmutils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import com.mivotor.hiddenobjects.FirstStart
import com.mivotor.tlmutils.handlers.KeyboardHandler
import com.mivotor.tlmutils.handlers.KeyboardHandlerListener
import com.mivotor.tlmutils.view.CircularProgressView
import com.mivotor.tlmutils.view.PlaceholderTextView
import com.mivotor.tlmutils.view.VerticalViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** One example of each tlmutils view, used as an app would use it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class TlmutilsViewsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own activity, already
     * created, started and resumed by setup.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()

    @After
    fun awaitFirstStart() = FirstStart.await()

    /**
     * Width is exact and height at most the given value, so a wrap_content view takes its own
     * height up to it; the bitmap is the full size asked, and rows the view does not reach stay
     * transparent.
     */
    private fun draw(view: View, width: Int, height: Int): Bitmap {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    class FormFragment : Fragment() {
        val events = mutableListOf<String>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Registered on the fragment's lifecycle, so the activity's pause and resume below
            // reach the handler through the fragment.
            lifecycle.addObserver(KeyboardHandler(this, object : KeyboardHandlerListener {
                override fun onKeyboardOpened() { events += "opened" }
                override fun onKeyboardClosed() { events += "closed" }
            }))
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
            EditText(requireContext())
    }

    @Test
    fun keyboardHandlerTellsOpenAndCloseOnceEach() {
        val fragment = FormFragment()
        // commitNow runs the fragment's onCreate and onCreateView before the test goes on.
        activity.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val decor = activity.get().window.decorView
        val display = shadowOf(activity.get().windowManager.defaultDisplay)
        // Read once, before any shrink, so each keyboard height is taken from the full window.
        val fullHeight = decor.height
        fun keyboard(height: Int) { // the window's visible frame ends above the keyboard; a layout pass follows
            display.setHeight(fullHeight - height)
            decor.viewTreeObserver.dispatchOnGlobalLayout()
        }

        // The same height twice: the second pass must not tell opened again, so only changes are
        // reported.
        keyboard(fullHeight / 2)
        keyboard(fullHeight / 2)
        keyboard(0)
        assertEquals(listOf("opened", "closed"), fragment.events)

        // a pause tells an open keyboard closed; nothing is told while paused; after the resume a
        // layout pass tells it open again, once; a pause with the keyboard closed tells nothing
        keyboard(fullHeight / 2)
        activity.pause()
        keyboard(0)
        keyboard(fullHeight / 2)
        activity.resume()
        keyboard(fullHeight / 2)
        keyboard(0)
        activity.pause()
        assertEquals(listOf("opened", "closed", "opened", "closed", "opened", "closed"), fragment.events)
    }

    @Test
    fun placeholderTextViewDrawsBarsUntilItHasText() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.phLineCount, "3")
            .addAttribute(R.attr.phColor, "#ff0000")
            .addAttribute(R.attr.phIsLoading, "true")
            .addAttribute(android.R.attr.lines, "2")
            .build()
        val view = PlaceholderTextView(activity.get(), attrs)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        assertEquals(3, view.maxLines)
        // #ff0000 parses to opaque red, which is Color.RED.
        assertEquals(Color.RED, draw(view, 200, 200).getPixel(5, 5))

        view.text = "Hello"
        assertEquals(2, view.maxLines)
        // 0 is fully transparent, the value a new ARGB_8888 bitmap starts with, so nothing is
        // drawn at that point once text is set.
        assertEquals(0, draw(view, 200, 200).getPixel(5, 5))
    }

    @Test
    fun circularProgressViewFillsTheRingClockwiseFromTheTop() {
        val view = CircularProgressView(activity.get(), null)
        view.setProgressWidth(10f)
        view.setProgressBackgroundColor(Color.GRAY)
        view.setProgressStartColor(Color.RED)
        view.setProgress(25f)

        // The centre is (50, 50); both test points are 28 px off it on each axis, about 39.6 px
        // out along a diagonal, so only their angle tells them apart.
        val bitmap = draw(view, 100, 100)
        assertEquals(Color.RED, bitmap.getPixel(78, 22)) // top right: a quarter done
        assertEquals(Color.GRAY, bitmap.getPixel(22, 78)) // bottom left: still to go
    }

    @Test
    fun verticalViewPagerTurnsToTheNextPageOnASwipeUp() {
        val pager = VerticalViewPager(activity.get(), null)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, page: Any) = view === page
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                TextView(container.context).apply { text = "page $position" }.also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)
        }
        activity.get().setContentView(pager)
        // Runs the layout pass so the pager's width and height are set before the gesture is built
        // from them.
        shadowOf(Looper.getMainLooper()).idle()

        val start = SystemClock.uptimeMillis()
        val x = pager.width / 2f
        // Five events 20 ms apart: down at 80% of the height, three moves, then up at 20%, so the
        // finger travels 60% of the height upward in 80 ms.
        for ((i, y) in listOf(0.8f, 0.7f, 0.5f, 0.3f, 0.2f).withIndex()) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20L, action, x, y * pager.height, 0))
        }

        assertEquals(1, pager.currentItem)
    }
}
