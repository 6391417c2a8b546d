package com.android.billingclient.api;

/** Stand-in for Google Play Billing: a local catalogue, no store; see BillingClient. */
public final class SkuDetails {
    private final String sku;
    private final String type;
    private final long priceAmountMicros;

    SkuDetails(String sku, String type, long priceAmountMicros) {
        this.sku = sku;
        this.type = type;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() { return sku; }

    public String getType() { return type; }

    public long getPriceAmountMicros() { return priceAmountMicros; }

    /**
     * Always formats micros as US dollars, for example 4990000 gives "$4.99". Play Billing instead
     * returns the store's localized price text.
     */
    public String getPrice() { return String.format(java.util.Locale.US, "$%.2f", priceAmountMicros / 1e6); }
}
