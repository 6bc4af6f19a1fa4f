// Stand-in for Google Play Billing (com.android.billingclient), which only a device with the Play Store serves: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final List<String> products;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String orderId, String purchaseToken, List<String> products, long purchaseTime) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.products = products;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    /** 1 is PURCHASED: the stand-in makes no pending purchases. */
    public int getPurchaseState() {
        return 1;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
