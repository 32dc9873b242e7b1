/*
 * Acts on StorySelectFragment's pageToScroll. With nothing pending, run only writes null again, so
 * extra runs change nothing.
 */
package app.ui.story.select

import com.mivotor.hiddenobjects.ui.select.story.StorySelectFragment

class ScrollToPageRunnable(private val fragment: StorySelectFragment): Runnable {

    override fun run() {
        // scroll to the pending page once, then forget it
        if (fragment.pageToScroll != null) {
            fragment.animateCurrentItem()
        }

        // Reset only after animateCurrentItem returns, so pageToScroll is still set during that
        // call.
        fragment.pageToScroll = null
    }
}
