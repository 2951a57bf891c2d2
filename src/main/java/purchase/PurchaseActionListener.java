package purchase;

/**
 * Purchase, subscription and consumption requests that screens send to the activity that owns
 * billing.
 */
public interface PurchaseActionListener {
    void onPurchaseRequested();

    void onPurchaseUnavailable();

    void onWifiNsdConsumeRequested();

    void onWeeklySubscribeRequested();

    void onMonthlySubscribeRequested();

    void onConsumeCoffeeRequested();

    void onConsumePurchaseRequested();

    void onConsumeDonationRequested();

    void onRefreshBilling();

    void onRefreshRequested();

    void onPurchaseReset();
}
