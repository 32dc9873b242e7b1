/*
 * Wraps an in-app billing processor for one lifetime product and acts as that processor's callback
 * handler. On construction it creates the processor with itself as the handler, initializes it and
 * loads owned purchases. Purchase callbacks are checked by order ID prefix. Accepted purchases are
 * recorded in analytics and passed to the listeners. Rejected ones are logged as an analytics
 * event and reported through the error listener. Callers must assign the listener properties to
 * receive any of these results.
 */
package app.billing

import android.app.Activity
import android.content.Context
import app.analytics.AnalyticsCore
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails

class BillingRepository(private val appContext: Context, private val analyticsCore: AnalyticsCore) : BillingProcessor.IBillingHandler {

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // A null details payload is ignored, so no listener fires for it.
        if (details != null) {
            val orderId = details.purchaseInfo.purchaseData.orderId
            // Orders that do not carry the Google Play "GPA." prefix are treated as fake purchases
            if (orderId.startsWith("GPA.", true)) {
                // The product and its purchase token are recorded in analytics before any listener
                // is notified.
                analyticsCore.markInAppBought(productId, details.purchaseInfo.purchaseData.purchaseToken)

                onProductPurchaseListener?.invoke(productId, details)
                // Only true is ever passed here; no path in this class reports false.
                onPurchaseStateChangeListener?.invoke(true)
            } else {
                analyticsCore.sendEvent("fake_purchase") {
                    setProperty("orderId", details.purchaseInfo.purchaseData.orderId)
                    setProperty("purchaseToked", details.purchaseInfo.purchaseData.purchaseToken)
                }
                // Rejected orders reach callers only through the error listener, with code 102.
                onBillingErrorListener?.invoke(102, Throwable("Seems like it is fake purchase"))
            }
        }
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        // Library errors pass through unchanged and are dropped if no listener is set.
        onBillingErrorListener?.invoke(errorCode, error)
    }

    /**
     * The restore and initialization callbacks are ignored.
     */
    override fun onPurchaseHistoryRestored() = Unit
    override fun onBillingInitialized() = Unit

    /**
     * This property is initialized before the init block runs, because Kotlin runs property
     * initializers and init blocks in declaration order.
     */
    val billingProcessor: BillingProcessor? =
            BillingProcessor(appContext, "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                    this)

    init {
        billingProcessor?.initialize()
        billingProcessor?.loadOwnedPurchasesFromGoogle()
    }

    fun purchase(activity: Activity) {
        // isLifetimePurchased uses the same product ID string, so both must change together.
        billingProcessor?.purchase(activity, "lifetime_0.99")
    }

    fun isLifetimePurchased(): Boolean? {
        // The result is nullable only because of the safe call on billingProcessor.
        return billingProcessor?.isPurchased("lifetime_0.99")
    }

    /**
     * The listeners start as null, so callbacks that arrive before assignment are silently
     * dropped.
     */
    var onProductPurchaseListener: ((productId: String, details: TransactionDetails?) -> Unit)? = null

    var onBillingErrorListener: ((errorCode: Int, error: Throwable?) -> Unit)? = null

    var onPurchaseStateChangeListener: ((isPurchased: Boolean) -> Unit)? = null

    companion object {

    }
}
