// Stand-in for anjlab's in-app billing library (com.anjlab.android.iab.v3). Billing is a store
// service that is not rebuilt: this answers unpaid. purchase() only opens a flow, which ends when a
// test calls completePurchase, as the store would after its own dialog.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BillingProcessor {
    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final IBillingHandler handler;
    private final Set<String> owned = ConcurrentHashMap.newKeySet();
    private volatile String pendingProductId;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    /**
     * Does nothing here, so onBillingInitialized is never called; the real library binds the
     * billing service and calls it once ready.
     */
    public void initialize() {
    }

    /**
     * Always false here: nothing is loaded from the store.
     */
    public boolean loadOwnedPurchasesFromGoogle() {
        return false;
    }

    public boolean isPurchased(String productId) {
        return owned.contains(productId);
    }

    public boolean consumePurchase(String productId) {
        return owned.remove(productId);
    }

    public boolean purchase(Activity activity, String productId) {
        pendingProductId = productId;
        return true;
    }

    /** Ends the open purchase flow as bought under the store's order id; false when none is open. */
    public boolean completePurchase(String orderId) {
        String productId = pendingProductId;
        if (productId == null) return false;
        pendingProductId = null;
        owned.add(productId);
        PurchaseData data = new PurchaseData(orderId, UUID.randomUUID().toString());
        handler.onProductPurchased(productId, new TransactionDetails(new PurchaseInfo(data)));
        return true;
    }
}
