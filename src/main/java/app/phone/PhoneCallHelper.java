/*
 * Keeps the latest cell service state in a volatile field that the telephony listener writes and
 * hasCellService reads. The field starts as out of service, so hasCellService stays false until
 * startMonitoring registers the listener and it reports in service. Each second-named method only
 * forwards to its pair. makeCall starts an ACTION_CALL intent through the given fragment and logs
 * a warning when no activity can handle it.
 */
package app.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;

import app.motion.Logger;

/**
 * Follows the phone's cell service while monitoring and places the alarm's emergency call.
 * The settings screen calls the same members under their other names (startListening...).
 */
public class PhoneCallHelper {
    private final Activity activity;
    private final TelephonyManager telephonyManager;
    /**
     * Volatile, so a read on another thread sees the listener's latest write.
     */
    private volatile int serviceState = ServiceState.STATE_OUT_OF_SERVICE;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState state) {
            serviceState = state.getState();
            super.onServiceStateChanged(state);
        }
    };

    public PhoneCallHelper(Activity activity) {
        this.activity = activity;
        this.telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isTelephonySupported() {
        // Both are needed: a TelephonyManager can exist on a device without the telephony feature.
        return telephonyManager != null
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean isCallSupported() {
        return isTelephonySupported();
    }

    public void startMonitoring() {
        // The same listener instance must go to stopMonitoring, because LISTEN_NONE unregisters
        // only that instance.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public void startListening() {
        startMonitoring();
    }

    public void stopMonitoring() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    public void stopListening() {
        stopMonitoring();
    }

    /**
     * True once monitoring has reported the phone in service.
     */
    public boolean hasCellService() {
        return serviceState == ServiceState.STATE_IN_SERVICE;
    }

    public boolean hasActiveSubscription() {
        return hasCellService();
    }

    public void makeCall(Fragment fragment, String phoneNumber) {
        // The number goes into the tel: URI unchanged; for example, "112" becomes "tel:112".
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        try {
            fragment.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Logger.warning("PhoneCallHelper", "no activity to call " + phoneNumber);
        }
    }
}
