// Stand-in for Google Play Billing (com.android.billingclient), which only a device with the Play Store serves: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
