/*
 * Click handler for a purchase button shown in a dialog: it logs the click, starts the billing
 * purchase on the fragment's activity, then dismisses the dialog.
 */
package app.ui.story.select

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.util.dismissSafely
import com.mivotor.hiddenobjects.ui.select.story.StorySelectFragment

class PurchaseClickListener(
    private val owner: StorySelectFragment,
    private val dialog: AlertDialog): (View) -> Unit
{
    override fun invoke(it: View) {
        owner.analyticsCore.sendEvent("purchase_button_click")

        // Assigned before purchase() is called, so the callback is in place when that purchase
        // reports success; it replaces any listener set before.
        owner.billingRepository.onProductPurchaseListener = { productId, transactionDetails ->
            owner.analyticsCore.sendEvent("purchase successful") {
                setProperty("productId", productId)
                setProperty("orderId", transactionDetails?.purchaseInfo?.purchaseData?.orderId)
            }
        }

        owner.billingRepository.purchase(owner.requireActivity())

        dialog.dismissSafely()
    }

}
