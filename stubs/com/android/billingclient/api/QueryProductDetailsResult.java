// Stand-in for Google Play Billing (com.android.billingclient), which only a device with the Play Store serves: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
