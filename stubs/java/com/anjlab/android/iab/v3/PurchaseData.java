// Stand-in for anjlab's PurchaseData (see BillingProcessor.java): the store's order id and token.
package com.anjlab.android.iab.v3;

public class PurchaseData {
    public String orderId;
    public String purchaseToken;

    public PurchaseData(String orderId, String purchaseToken) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }
}
