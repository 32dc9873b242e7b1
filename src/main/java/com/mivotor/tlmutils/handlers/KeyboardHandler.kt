package com.mivotor.tlmutils.handlers

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports keyboard open and close to the listener by comparing the root view height with the
 * bottom of the window's visible display frame on each global layout pass.
 */
@Suppress("DEPRECATION")
open class KeyboardHandler(
    private val fragment: Fragment,
    private val listener: KeyboardHandlerListener
) : ViewTreeObserver.OnGlobalLayoutListener, LifecycleObserver {

    private lateinit var targetView: View

    // Tot ceea ce tine de Keyboard status
    //
    // Pentru a mi da seama ca tastatura a fost inchisa in timpul
    private val isKeyboardOpen = AtomicBoolean(false)

    // Stocam nav bar height, luat din global layout (targetView.rootView.height - r.bottom)
    private var navBarHeight = 0

    companion object

    private fun scanForActivity(ctx: Context): Activity? {
        return when (ctx) {
            is Activity -> ctx
            is ContextWrapper -> {
                val s = ctx.baseContext
                return scanForActivity(s)
            }
            else -> null
        }
    }

    override fun onGlobalLayout() {
        val rootView = targetView.rootView
        val rootViewHeight = rootView.height
        val r = Rect()
        val activity = scanForActivity(targetView.context)
        // No report is made when no Activity is found in the context chain.
        val window = activity?.window ?: return
        val decorView = window.decorView ?: return
        decorView.getWindowVisibleDisplayFrame(r)

        // Example: root height 2000 and frame bottom 1200 give a difference of 800, at least the
        // 400 limit, so the keyboard counts as open.
        val heightDiff = rootViewHeight - r.bottom
        // Value above which keyboard is declared as open
        val keyboardOpenHeightLimit = rootViewHeight * 0.2F

        if (heightDiff >= keyboardOpenHeightLimit) {
            // compareAndSet makes each listener call fire once per transition, not on every layout
            // pass.
            if (isKeyboardOpen.compareAndSet(false, true))
                listener.onKeyboardOpened()
        } else {
            // A difference below the limit is taken as the navigation bar height
            this.navBarHeight = heightDiff
            if (isKeyboardOpen.compareAndSet(true, false))
                listener.onKeyboardClosed()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun subscribe() {
        // Throws if the fragment has no view when it resumes.
        targetView = fragment.view!!
        targetView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun unsubscribe() {
        // subscribe() adds the listener again on resume. A keyboard still open is reported closed
        // here, and the first layout pass after the resume reports it open again.
        targetView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (isKeyboardOpen.compareAndSet(true, false))
            listener.onKeyboardClosed()
    }
}
