// Stand-in for Google Play Billing (com.android.billingclient), which only a device with the Play Store serves: see BillingClient.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
