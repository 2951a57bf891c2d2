/*
 * Billing results live in MutableLiveData fields that stay private and are handed out as read-only
 * LiveData, so observers cannot change them; because a ViewModel survives configuration changes,
 * values already set remain after rotation.
 */
package app.billing;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Purchase state shared by the activity and its screens. Every value starts as not owned, so the
 * screens can read it before billing has answered.
 */
public class PurchaseViewModel extends ViewModel {
    /**
     * Every field is constructed with a value, so getValue never returns null and a new observer
     * receives the initial value at once.
     */
    private final MutableLiveData<Boolean> donation = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> donationIAP = new MutableLiveData<>(0);
    private final MutableLiveData<Boolean> coffeeIAPAvailable = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> coffeeHot = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> wifiNsdAvailable = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> weeklySubscribed = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> monthlySubscribed = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> purchased = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> trialDaysLeft = new MutableLiveData<>(0);
    private final MutableLiveData<Boolean> subscribed = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> subscriptionTrial = new MutableLiveData<>(false);

    public LiveData<Boolean> getDonation() {
        return donation;
    }

    /**
     * setValue must be called on the main thread; it notifies active observers immediately, and
     * setting an equal value still notifies them.
     */
    public void setDonation(boolean value) {
        donation.setValue(value);
    }

    public LiveData<Integer> getDonationIAP() {
        return donationIAP;
    }

    /**
     * Takes a primitive int, so null can never be stored through this setter.
     */
    public void setDonationIAP(int value) {
        donationIAP.setValue(value);
    }

    public LiveData<Boolean> getCoffeeIAPAvailable() {
        return coffeeIAPAvailable;
    }

    public void setCoffeeIAPAvailable(boolean value) {
        coffeeIAPAvailable.setValue(value);
    }

    public LiveData<Boolean> getCoffeeHot() {
        return coffeeHot;
    }

    public void setCoffeeHot(boolean value) {
        coffeeHot.setValue(value);
    }

    public void setWifiNsdAvailable(boolean value) {
        wifiNsdAvailable.setValue(value);
    }

    public void setWeeklySubscribed(boolean value) {
        weeklySubscribed.setValue(value);
    }

    public void setMonthlySubscribed(boolean value) {
        monthlySubscribed.setValue(value);
    }

    public LiveData<Boolean> getPurchased() {
        return purchased;
    }

    /**
     * Like every getter here, returns the same LiveData object on each call, so an observer
     * registered once follows all later changes.
     */
    public LiveData<Integer> getTrialDaysLeft() {
        return trialDaysLeft;
    }

    public LiveData<Boolean> getSubscribed() {
        return subscribed;
    }

    public LiveData<Boolean> getSubscriptionTrial() {
        return subscriptionTrial;
    }
}
