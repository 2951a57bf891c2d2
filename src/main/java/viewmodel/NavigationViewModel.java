package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Whether a purchase authorises the Wi-Fi NSD publisher; the device settings enable its switch
 * from this.
 */
public class NavigationViewModel extends ViewModel {
    private final MutableLiveData<Boolean> wifiNsdAuthorization = new MutableLiveData<>(false);

    public LiveData<Boolean> getWifiNsdAuthorization() {
        return wifiNsdAuthorization;
    }

    public void setWifiNsdAuthorization(boolean authorized) {
        wifiNsdAuthorization.setValue(authorized);
    }
}
