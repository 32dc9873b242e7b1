package app.view.click

import android.os.SystemClock
import android.view.View

/**
 * A class implementing the [View.OnClickListener] interface
 * that ignores clicks following the previous one within [interval].
 *
 * @param onSafeClick A function which will be performed automatically on click a view.
 * @param interval An interval in milliseconds is given for disabling spamming/multiply clicking.
 *                 By default, it is 1000 millis.
 */
class SafeClickListener(var interval: Int = 1000, private val onSafeClick: (View) -> Unit) : View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        // Ignored clicks do not move lastClickTime, so with interval 1000 clicks at 5000 and 5600
        // ms run once and one at 6000 runs again.
        if (SystemClock.elapsedRealtime() - lastClickTime < interval) return
        lastClickTime = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
