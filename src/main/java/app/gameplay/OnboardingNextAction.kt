/*
 * Click handler for the onboarding dialog's next button. It reads the pager's current page, logs
 * it as currentStep, then closes the dialog on the last step or scrolls one page right.
 */
package app.gameplay

import android.view.View
import puzzle.hidden.objects.game.R
import app.util.dismissSafely
import androidx.appcompat.app.AlertDialog
import com.mivotor.hiddenobjects.ui.gameplay.GamePlayFragment

class OnboardingNextAction(
    private val fragment: GamePlayFragment,
    private val dialog: AlertDialog
) : (View) -> Unit {
    override fun invoke(view: View) {
        // The !! throws if the dialog's layout has no view with this id.
        val viewPager = dialog.findViewById<DynamicViewPager>(R.id.viewPager)!!
        val currentItemIndex = viewPager.currentItem
        fragment.analyticsCore.sendEvent("onboarding_next_clicked") {
            setProperty("currentStep", currentItemIndex)
        }
        // On the last step the dialog is closed, otherwise the pager moves to the next page
        if (currentItemIndex == OnboardingPagerAdapter.Step.values().size - 1) {
            dialog.dismissSafely()
        } else {
            dialog.findViewById<DynamicViewPager>(R.id.viewPager)!!
                .arrowScroll(View.FOCUS_RIGHT)
        }
    }
}
