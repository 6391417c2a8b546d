package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing: a local catalogue, no store; see BillingClient. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
