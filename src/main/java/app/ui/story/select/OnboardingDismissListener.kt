/*
 * Sends an onboarding_closed analytics event through the owning fragment whenever the dialog this
 * listener is attached to is dismissed.
 */
package app.ui.story.select

import android.content.DialogInterface
import com.mivotor.hiddenobjects.ui.select.story.StorySelectFragment

class OnboardingDismissListener(private val owner: StorySelectFragment): DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        owner.analyticsCore.sendEvent("onboarding_closed")
    }
}
