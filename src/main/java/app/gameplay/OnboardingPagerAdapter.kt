/*
 * Builds each onboarding page on demand as a centered TextView that shows the string of the Step
 * at that position. The page count and page order therefore follow the enum's declaration order,
 * so adding or reordering a Step changes the pager.
 */
package app.gameplay

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import puzzle.hidden.objects.game.R

/**
 * The onboarding dialog's pages, one per [Step].
 */
class OnboardingPagerAdapter : PagerAdapter() {
    enum class Step(val text: Int) {
        FIND(R.string.onboarding_find),
        MISS(R.string.onboarding_miss),
        HINT(R.string.onboarding_hint)
    }

    override fun getCount() = Step.values().size

    override fun isViewFromObject(view: View, item: Any) = view === item

    /**
     * The page view itself is the key returned to the pager. That is why isViewFromObject compares
     * by identity and destroyItem casts the key back to a View.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any = TextView(container.context).apply {
        setText(Step.values()[position].text)
        gravity = Gravity.CENTER
        textSize = 18f
        container.addView(this)
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
}
