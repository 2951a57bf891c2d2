/*
 * Connects in the constructor. When setup returns OK, it tells the listener it is ready, reloads
 * owned purchases and asks for product details. Loading owned purchases chains the in-app query
 * into the subscription query, then replaces ownedPurchases with both lists. Purchase updates
 * raise lastPurchaseTime and trigger that reload again. Consuming finds an owned purchase by
 * product id and reports the outcome through onConsumptionFinished. handleConsumedPurchase then
 * drops that purchase from the owned list by its token.
 */
package billing;

import android.app.Activity;

import app.motion.Logger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import purchase.BillingCallback;

/**
 * Connects to the billing client, loads owned purchases and the product details, starts purchase
 * flows and consumes purchases. Purchase changes go to the BillingListener, product details to
 * the activity when it is a BillingCallback.
 */
public class BillingClientWrapper implements BillingClient.PurchasesUpdatedListener {
    private static final String TAG = "BillingClientWrapper";

    /**
     * Per reload, onPurchasesLoaded gets the in-app list, then onSubscriptionsLoaded the
     * subscription list, then onPurchasesUpdated both together.
     */
    public interface BillingListener {
        void onBillingReady();

        void onPurchasesLoaded(List<Purchase> list);

        void onSubscriptionsLoaded(List<Purchase> list);

        void onPurchasesUpdated(List<Purchase> purchaseList);

        void onConsumptionFinished(String purchaseToken, int result);
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * Rebuilt whole by each finished reload; consume reads it and handleConsumedPurchase removes
     * from it.
     */
    private final List<Purchase> ownedPurchases = new ArrayList<>();
    /**
     * 0 until a purchase update arrives; Math.max keeps it from going down.
     */
    private long lastPurchaseTime;

    public BillingClientWrapper(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = new BillingClient(activity, this);
        connect();
    }

    public void connect() {
        billingClient.startConnection(new BillingClient.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Logger.debug(TAG, "onBillingSetupFinished: " + result.getResponseCode());
                // On any other code nothing is queried and the listener is not told.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onBillingReady();
                    queryPurchases();
                    queryProductDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; calling connect again starts a new connection
                // attempt.
                Logger.warn(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    public void disconnect() {
        billingClient.endConnection();
    }

    /** BillingClient.ConnectionState: 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int getConnectionState() {
        return billingClient.getConnectionState();
    }

    public void launchPurchase(String productId, String productType) {
        BillingResult result = billingClient.launchBillingFlow(activity, productId, productType);
        Logger.debug(TAG, "launchPurchase " + productId + ": " + result.getDebugMessage());
    }

    public long getLastPurchaseTime() {
        return lastPurchaseTime;
    }

    /**
     * The three consume methods map to the in-app product ids that queryProductDetails asks for.
     */
    public boolean consumeCoffee() {
        return consume("coffee");
    }

    public boolean consumeDonation() {
        return consume("donate");
    }

    public boolean consumePurchase() {
        return consume("wifi_nsd");
    }

    /** Starts consuming the owned purchase of productId; false when none is owned or not connected. */
    private boolean consume(String productId) {
        if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED) {
            return false;
        }
        // Only the first owned purchase whose SKUs contain the id is consumed per call. true means
        // the async consume started, not that it finished.
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSkus().contains(productId)) {
                billingClient.consumeAsync(purchase.getPurchaseToken(),
                        (result, token) -> listener.onConsumptionFinished(token, result.getResponseCode()));
                return true;
            }
        }
        return false;
    }

    public void handleConsumedPurchase(String purchaseToken) {
        // Iterates a copy so removing from ownedPurchases inside the loop does not throw
        // ConcurrentModificationException; every purchase with the token is removed.
        for (Purchase purchase : new ArrayList<>(ownedPurchases)) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                ownedPurchases.remove(purchase);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Results other than OK, or a null list, change nothing.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // For example, lastPurchaseTime 1000 and purchases at 900 and 1500 leave 1500.
                lastPurchaseTime = Math.max(lastPurchaseTime, purchase.getPurchaseTime());
            }
            // Reloading, not merging the update, keeps ownedPurchases as the store reports it.
            queryPurchases();
        }
    }

    /** In-app purchases and subscriptions together make the owned list handed to the listener. */
    private void queryPurchases() {
        // The subscription query starts only once in-app results arrive, so both lists exist when
        // ownedPurchases is rebuilt; result codes are not checked.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inappResult, inapp) -> {
            listener.onPurchasesLoaded(inapp);
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
                listener.onSubscriptionsLoaded(subs);
                ownedPurchases.clear();
                ownedPurchases.addAll(inapp);
                ownedPurchases.addAll(subs);
                // A copy, so the listener never holds the live list.
                listener.onPurchasesUpdated(new ArrayList<>(ownedPurchases));
            });
        });
    }

    private void queryProductDetails() {
        // Product details go only to an activity that implements BillingCallback; otherwise
        // nothing is asked.
        if (!(activity instanceof BillingCallback)) return;
        BillingCallback callback = (BillingCallback) activity;
        billingClient.queryProductDetailsAsync(Arrays.asList("coffee", "donate", "wifi_nsd"),
                BillingClient.SkuType.INAPP, (result, details) -> callback.onProductDetailsAvailable(details));
        // The two queries run independently, so their callbacks may come in either order.
        billingClient.queryProductDetailsAsync(Arrays.asList("test_subs_weekly", "test_subs_monthly"),
                BillingClient.SkuType.SUBS, (result, details) -> callback.onSubsProductDetailsAvailable(details));
    }
}
