package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing: a local catalogue, no store; see BillingClient. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
