/*
 * Tracks what the user has bought through the billing wrapper and turns billing events into calls
 * on a MainViewCallbacks host. The handler returned by getPurchaseUpdateHandler implements the
 * wrapper's listener. Each purchase update resets the flags, rebuilds them from the SKUs and
 * notifies the host, and each successful consumption clears the item whose purchase token matches.
 * The donation flag and the last coffee purchase time are also saved in the activity's own
 * preferences and read back in the constructor. isWithinGracePeriod tests a one-day window against
 * the coffee time and the wrapper's last purchase time.
 */
package com.drarivan.motiondetector.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import app.motion.Logger;

import billing.BillingClientWrapper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.drarivan.motiondetector.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainViewController {

    /**
     * Implemented by the host screen, which supplies the billing wrapper and receives every state
     * change this controller derives.
     */
    static public interface MainViewCallbacks {
        public BillingClientWrapper getBillingManager();
        public void onBillingReady();
        public void onPurchasesLoaded(List<Purchase> list);
        public void onSubscriptionsLoaded(List<Purchase> list);
        public void onWifiNsdChanged(boolean hasNsd);
        public void onSubscriptionChanged(boolean isActive);
        public void showError(int resID, Object obj);
        public void refreshUi();
        public void updateDonationState(boolean anyDonation, int quantity);
    }

    /**
     * Held weakly so the controller does not keep a finished activity alive. Each preference
     * access first checks that the activity is still reachable and not finishing.
     */
    private final WeakReference activityRef;
    private MainViewCallbacks callbacks;
    /**
     * Epoch milliseconds of the last coffee purchase, or 0 after a consumption clears it. It is
     * persisted under key_coffee_purchase_time.
     */
    private long lastCoffeeTime;
    private boolean monthlySubscribed;
    private boolean weeklySubscribed;
    private boolean coffeePurchased;
    private boolean wifiNsdPurchased;
    private int donationQuantity;
    /**
     * Once true, it stays true within this class: purchase updates only ever set it, and it is
     * saved so it survives restarts.
     */
    private boolean anyDonation;

    private final PurchaseUpdateHandler purchaseUpdateHandler = new PurchaseUpdateHandler();
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static long donationWindowMillis = (1000 * 60 * 60 * 24); // One day.

    public MainViewController(Activity activity, MainViewCallbacks cb) {
        callbacks = cb;
        activityRef = new WeakReference(activity);
        // Runs after activityRef is assigned because loadSavedData reaches the activity through
        // it. If the activity is gone or finishing, the fields keep their defaults of false and 0.
        loadSavedData();
    }

    private void saveLastCoffeeTime(long time) {
        Activity activity = (Activity) activityRef.get();
        if (activity !=null && !activity.isFinishing()) {
            SharedPreferences.Editor prefsEditor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
            prefsEditor.putLong("key_coffee_purchase_time", time);
            // apply writes in the background, unlike the commit calls in the keeper classes.
            prefsEditor.apply();
            Logger.debug("MainViewController","Saved saveLastCoffeeTime: time = " + time);
        }
    }

    private void loadSavedData() {
        Activity activity = (Activity) activityRef.get();
        if (activity !=null && !activity.isFinishing()) {
            SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
            anyDonation = prefs.getBoolean("key_donation_purchase_detected", false);
            lastCoffeeTime = prefs.getLong("key_coffee_purchase_time", 0);
            Logger.debug("MainViewController", "Loaded data: anyDonation = " + anyDonation);
            Logger.debug("MainViewController", "Loaded data: lastCoffeeTime = " + lastCoffeeTime);
        }
    }

    private void saveAnyDonation(boolean yesNo) {
        Activity activity = (Activity) activityRef.get();
        if (activity !=null && !activity.isFinishing()) {
            SharedPreferences.Editor prefsEditor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("key_donation_purchase_detected", yesNo);
            prefsEditor.apply();
            Logger.debug("MainViewController","Saved data: anyDonation = " + yesNo);
        }
    }

    public void setAnyDonation(boolean anyDonation) {
        this.anyDonation = anyDonation;
        // Updates memory, storage and UI in that order, so the refresh already sees the new value.
        saveAnyDonation(anyDonation);
        callbacks.refreshUi();
    }

    public boolean getAnyDonation() {
        return anyDonation;
    }

    public boolean getCoffeePurchased() {
        return coffeePurchased;
    }

    public int getDonationQuantity() {
        return donationQuantity;
    }

    public boolean getMonthlySubscribed() {
        return monthlySubscribed;
    }

    public boolean getWeeklySubscribed() {
        return weeklySubscribed;
    }

    public PurchaseUpdateHandler getPurchaseUpdateHandler() {
        return purchaseUpdateHandler;
    }

    public boolean getWifiNsdPurchased() {
        return wifiNsdPurchased;
    }

    public boolean isWithinGracePeriod() {
        // The newer of the two times is used. A coffee bought 20 hours ago gives 72,000,000 ms
        // elapsed, which is under 86,400,000, so the result is true; at 25 hours it is false. With
        // both times 0, the elapsed span is the whole current epoch time, so the result is false.
        long referenceTime = Math.max(callbacks.getBillingManager().getLastPurchaseTime(), lastCoffeeTime);
        return ((new Date().getTime() - referenceTime) < donationWindowMillis);
    }

    public void buyCoffee() {
        Logger.warn("MainViewController", "onClick(377)");
        BillingClientWrapper billingManager = callbacks.getBillingManager();

        Logger.warn("MainViewController", "billingManager: " + billingManager);
        Logger.warn("MainViewController","billingManager.getConnectionState(): " + billingManager.getConnectionState());

        // A connection state above -1 counts as usable; otherwise the call does nothing.
        if (billingManager.getConnectionState() > -1) {
            Logger.warn("MainViewController","onClick(380)");
            billingManager.launchPurchase("coffee", BillingClient.SkuType.INAPP);
        }
    }

    public void buyDonation() {
        // Same gate as buyCoffee, except that a missing billing wrapper also skips the purchase.
        if (callbacks.getBillingManager() != null && callbacks.getBillingManager().getConnectionState()
                > -1) {
            callbacks.getBillingManager().launchPurchase("donate", BillingClient.SkuType.INAPP);
        }
    }

    /**
     * Non-static so it can write the controller's fields directly. The tokens it keeps let
     * onConsumptionFinished tell which item a consumed token belonged to.
     */
    class PurchaseUpdateHandler implements BillingClientWrapper.BillingListener {
        private String donateToken;
        private String wifiNsdToken;
        private String coffeeToken;

        /**
         * Private, so the only instance is the one created for purchaseUpdateHandler.
         */
        private PurchaseUpdateHandler() {}

        @Override
        public void onBillingReady() {
            MainViewController.this.callbacks.onBillingReady();
        }

        @Override
        public void onPurchasesLoaded(List<Purchase> list) {
            // Null and empty lists are dropped without telling the host.
            if (list != null && !list.isEmpty()) {
                MainViewController.this.callbacks.onPurchasesLoaded(list);
            }
        }

        @Override
        public void onSubscriptionsLoaded(List<Purchase> list) {
            if (list != null && !list.isEmpty()) {
                MainViewController.this.callbacks.onSubscriptionsLoaded(list);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            // Nullify remembered state at first.
            Logger.debug("MainViewController", "in onPurchasesUpdated(), purchaseList: " + purchaseList);
            // Expects a non-null list, since its size is read before any check.
            Logger.debug("MainViewController","purchaseList.size(): " + purchaseList.size());
            // All derived flags start from false or 0, so an item absent from this list counts as
            // not owned. anyDonation is deliberately not reset here.
            donationQuantity = 0;
            coffeePurchased = false;
            wifiNsdPurchased = false;
            weeklySubscribed = monthlySubscribed = false;

            // Iterate through purchases and determine what was really purchased.
            if (! purchaseList.isEmpty()) {
                for (Purchase purchase : purchaseList) {

                    Logger.debug("MainViewController", "purchase: " + purchase);
                    ArrayList<String> skus = purchase.getSkus();

                    // A purchase may carry several SKUs. Each one is handled on its own, and
                    // unknown SKUs are ignored.
                    for (String sku : skus) {
                        switch(sku) {
                            case "test_subs_weekly":
                                Logger.debug("MainViewController", "We have weekly subscription.");
                                // Any state other than PURCHASED, such as pending, clears the flag
                                // and reports the subscription as inactive.
                                if (purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED) {
                                    weeklySubscribed = true;
                                    Logger.debug("MainViewController", "282");
                                    // onSubscriptionChanged fires once for each subscription SKU
                                    // seen. With both weekly and monthly present, the host gets
                                    // two calls.
                                    callbacks.onSubscriptionChanged(true);
                                } else {
                                    weeklySubscribed = false;
                                    callbacks.onSubscriptionChanged(false);
                                }
                                break;
                            case "test_subs_monthly":
                                Logger.debug("MainViewController", "We have monthly subscription.");
                                if (purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED) {
                                    monthlySubscribed = true;
                                    callbacks.onSubscriptionChanged(true);
                                } else {
                                    monthlySubscribed = false;
                                    callbacks.onSubscriptionChanged(false);
                                }
                                break;
                            case "wifi_nsd":
                                Log.d("MainViewController", "We have WifiNsd.");
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    wifiNsdPurchased = true;
                                    wifiNsdToken = purchase.getPurchaseToken();
                                    callbacks.onWifiNsdChanged(true);
                                } else {
                                    Logger.error("MainViewController", "---> This line clears WifiNsd.");
                                    wifiNsdPurchased = false;
                                    wifiNsdToken = null;
                                    callbacks.onWifiNsdChanged(false);
                                }
                                break;
                            case "coffee":
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    Logger.debug("MainViewController","We have coffee purchase: " + purchase);
                                    Logger.debug("MainViewController","We have coffee purchase date time: " +
                                            new java.util.Date(purchase.getPurchaseTime()));
                                    Logger.debug("MainViewController","purchase.getQuantity(): " +
                                            purchase.getQuantity());
                                    coffeePurchased = true;
                                    coffeeToken = purchase.getPurchaseToken();
                                    // Saving the purchase time keeps isWithinGracePeriod working
                                    // after a restart, before billing answers again.
                                    lastCoffeeTime = purchase.getPurchaseTime();
                                    saveLastCoffeeTime(lastCoffeeTime);
                                } else {
                                    Logger.debug("MainViewController","We do NOT have coffee purchase.");
                                    coffeePurchased = false;
                                    coffeeToken = null;
                                }
                                // The refresh sits outside the if, so the host redraws for both
                                // outcomes.
                                callbacks.refreshUi();
                                break;
                            case "donate":
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    Logger.debug("MainViewController","We have Donate purchase.");
                                    // The quantity comes from this purchase alone, so with several
                                    // donate purchases the last one in the list wins.
                                    donationQuantity = purchase.getQuantity();
                                    donateToken = purchase.getPurchaseToken();
                                    anyDonation = true;
                                    saveAnyDonation(true);
                                    callbacks.refreshUi();
                                } else {
                                    Logger.debug("MainViewController","We do NOT have Donate purchase.");
                                    donationQuantity = 0;
                                    donateToken = null;
                                    callbacks.refreshUi();
                                }
                                break;
                        }
                    }
                }
            } else {
                // An empty list means nothing is owned, so the host is told the subscription is
                // off.
                weeklySubscribed = monthlySubscribed = false;
                callbacks.onSubscriptionChanged(false);
            }

            // Log when there is no weekly subscription.
            if (! weeklySubscribed ) {
                Logger.warn("MainViewController","We have NO weekly subscription.");
            }

            // No donations at all?
            if (0 < donationQuantity || anyDonation) {
                callbacks.updateDonationState(true, donationQuantity);
            } else {
                callbacks.updateDonationState(false, 0);
            }

            // WifiNsd is reported as off here only for an empty list. A non-empty list without
            // wifi_nsd leaves the host's last WifiNsd state unchanged.
            if (purchaseList.isEmpty()) {
                callbacks.onWifiNsdChanged(false);
            }
        }

        @Override
        public void onConsumptionFinished(String purchaseToken, int result) {
            Logger.debug("MainViewController", "Consumption finished. Purchase token: " +
                    purchaseToken + ", result: " + result);
            // 0 is the billing library's OK response code. Any other value is passed to showError
            // along with the message resource.
            if (result == 0) {
                Log.d("MainViewController", "Consumption successful. Provisioning.");
                // The wrapper is told first, then whichever remembered token equals the consumed
                // one is cleared.
                callbacks.getBillingManager().handleConsumedPurchase(purchaseToken);
                if (donateToken != null && 0 == donateToken.compareTo(purchaseToken)) {
                    donationQuantity = 0;
                    donateToken = null;
                    callbacks.refreshUi();
                }
                if (coffeeToken != null && 0 == coffeeToken.compareTo(purchaseToken)) {
                    coffeePurchased = false;
                    // Storing 0 makes the grace period depend only on the wrapper's last purchase
                    // time.
                    lastCoffeeTime = 0;
                    saveLastCoffeeTime(lastCoffeeTime);
                    coffeeToken = null;
                    callbacks.refreshUi();
                }
                if (wifiNsdToken != null && 0 == wifiNsdToken.compareTo(purchaseToken)) {
                    wifiNsdPurchased = false;
                    callbacks.refreshUi();
                    wifiNsdToken = null;
                    Logger.error("MainViewController", "this line should not be normally visited except debug purposes.");
                }
            } else {
                callbacks.showError(R.string.sorry_consume_failed, result);
            }
            Logger.debug("MainViewController", "End consumption flow.");
        }

    }
}
