// Stand-in for Google Play Billing's BillingClient. The Play Store's billing service can't be had off a
// device, so this plays a store with a catalog (addProduct) in this process. It answers unpaid: a billing
// flow ends with USER_CANCELED unless a test's own call has set the next flow to pay (payNextFlow) or an
// item as owned (markOwned). Results reach the listeners on the main looper, as from the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

public class BillingClient {
    private static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7,
            ITEM_NOT_OWNED = 8;

    // The store, one per process, as the Play Store is one per device.
    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>(); // every purchase, by token
    private static final Map<String, Purchase> owned = new LinkedHashMap<>(); // not yet consumed, by token
    private static boolean payNextFlow;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts an in-app product on sale in the stand-in's store. */
    public static synchronized void addProduct(String productId, String name, long priceAmountMicros, String currencyCode) {
        catalog.put(productId, new ProductDetails(productId, "inapp", name,
                new ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, currencyCode)));
    }

    /** For a test's own call only: the next billing flow pays. */
    public static synchronized void payNextFlow() {
        payNextFlow = true;
    }

    /** For a test's own call only: the user owns an unconsumed purchase of the product. */
    public static synchronized void markOwned(String productId) {
        newPurchase(productId);
    }

    private static Purchase newPurchase(String productId) {
        Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), UUID.randomUUID().toString(),
                Collections.singletonList(productId), System.currentTimeMillis());
        purchases.put(purchase.getPurchaseToken(), purchase);
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Never reports onBillingServiceDisconnected in this stub; the library calls it when its
     * connection to the Play Store is lost.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        answer(() -> {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = catalog.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) found.add(details);
            }
            return OK;
        }, result -> l.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    /**
     * Ignores the activity and shows no purchase screen in this stub; the library's launch opens
     * the Play Store's purchase flow over it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        List<Purchase> bought = new ArrayList<>();
        BillingResult result = answer(() -> {
            if (owned.values().stream().anyMatch(p -> p.getProducts().contains(productId))) return ITEM_ALREADY_OWNED;
            if (!payNextFlow) return USER_CANCELED;
            payNextFlow = false;
            bought.add(newPurchase(productId));
            return OK;
        }, r -> listener.onPurchasesUpdated(r, bought.isEmpty() ? null : bought));
        // The flow itself was launched; a user who backs out is told through onPurchasesUpdated.
        return result.getResponseCode() == USER_CANCELED ? new BillingResult(OK, "") : result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        answer(() -> {
            if ("inapp".equals(params.getProductType())) list.addAll(owned.values());
            return OK;
        }, result -> l.onQueryPurchasesResponse(result, list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        answer(() -> owned.remove(params.getPurchaseToken()) != null ? OK : ITEM_NOT_OWNED,
                result -> l.onConsumeResponse(result, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        answer(() -> {
            Purchase purchase = purchases.get(params.getPurchaseToken());
            if (purchase == null) return ITEM_NOT_OWNED;
            purchase.acknowledged = true;
            return OK;
        }, l::onAcknowledgePurchaseResponse);
    }

    /** Runs the store's part (when connected, else SERVICE_DISCONNECTED) and posts its result to the main looper. */
    private BillingResult answer(IntSupplier store, Consumer<BillingResult> callback) {
        BillingResult result;
        synchronized (BillingClient.class) {
            result = ready ? new BillingResult(store.getAsInt(), "") : new BillingResult(SERVICE_DISCONNECTED, "not connected");
        }
        main.post(() -> callback.accept(result));
        return result;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases in this stub, and ignores
         * context and params; the library's build throws IllegalArgumentException for either
         * omission.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
