/*
 * When the onboarding dialog is dismissed, this sends an onboarding_closed event first and then
 * runs the supplied callback.
 */
package app.gameplay

import android.content.DialogInterface
import com.mivotor.hiddenobjects.ui.gameplay.GamePlayFragment

class OnboardingDismissListener(
    private val fragment: GamePlayFragment,
    private val dismissCallback: () -> Unit
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        fragment.analyticsCore.sendEvent("onboarding_closed")
        dismissCallback()
    }
}
