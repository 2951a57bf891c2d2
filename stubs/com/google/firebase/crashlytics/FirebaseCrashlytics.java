// Stand-in for Firebase Crashlytics (not served): crash-report notes go to the device log only;
// nothing leaves the device.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void setCustomKey(String key, boolean value) {
        log(key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        log(key + " = " + value);
    }

    public void setCustomKey(String key, String value) {
        log(key + " = " + value);
    }
}
