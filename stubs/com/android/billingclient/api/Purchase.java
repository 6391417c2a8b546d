package com.android.billingclient.api;

/** Stand-in for Google Play Billing: a local catalogue, no store; see BillingClient. */
public final class Purchase {
    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() { return sku; }

    public String getPurchaseToken() { return purchaseToken; }
}
