// Stand-in for Google Play Billing (com.android.billingclient), which only a device with the Play Store serves: see BillingClient.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String name;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String name, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.productType = productType;
        this.name = name;
        this.oneTimePurchaseOfferDetails = offer;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return name;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            // Gives code and two decimals, 1_990_000 micros in USD as "USD 1.99"; the library's
            // text comes localized from the Play Store.
            return String.format(java.util.Locale.US, "%s %.2f", priceCurrencyCode, priceAmountMicros / 1_000_000.0);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
