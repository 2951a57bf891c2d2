package app.analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Records app events in the crash reports' log while collection is enabled.
 */
public abstract class AnalyticsHelper {
    private static boolean collectionEnabled = true;

    public static void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public static void log(String message) {
        if (collectionEnabled) {
            FirebaseCrashlytics.getInstance().log(message);
        }
    }

    public static void logEvent(String event) {
        log("event: " + event);
    }
}
