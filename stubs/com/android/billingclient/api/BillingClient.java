// Stand-in for Google Play Billing's BillingClient (the library is not served), with simplified
// parameters. There is no store on this host: a connection attempt answers BILLING_UNAVAILABLE, so
// the app sees no purchase and no product, and every request answers SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
    }

    public interface BillingClientStateListener {
        void onBillingSetupFinished(BillingResult result);

        void onBillingServiceDisconnected();
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult result, String purchaseToken);
    }

    private int connectionState = ConnectionState.DISCONNECTED;

    /**
     * Context and listener are ignored, so no purchase update reaches the app's listener, whereas
     * the library delivers store purchase updates to it.
     */
    public BillingClient(Context context, PurchasesUpdatedListener listener) {
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** Answers on the main thread, as the library does: there is no billing service here. */
    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        new Handler(Looper.getMainLooper()).post(() -> {
            connectionState = ConnectionState.DISCONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public BillingResult launchBillingFlow(Activity activity, String productId, String productType) {
        return result(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * These query and consume calls run their listener at once on the calling thread, before
     * returning, while the library answers asynchronously.
     */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
    }

    public void queryProductDetailsAsync(List<String> productIds, String productType,
                                         ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        listener.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), purchaseToken);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.BILLING_UNAVAILABLE
                ? "No billing service on this device" : "Billing service not connected");
    }
}
