/*
 * A single shared instance reads and writes one long, in epoch milliseconds, in an app-private
 * preferences file; recordDisplay stores the current time and getLastDisplayTime returns it for
 * callers to compare with now.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Remembers when an interstitial ad was last shown, across launches.
 */
public class DisplayTimer {
    private static DisplayTimer instance;
    private final SharedPreferences preferences;

    private DisplayTimer(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("ad_display_timer", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; later calls ignore the
     * context they pass.
     */
    public static synchronized DisplayTimer getInstance(Context context) {
        if (instance == null) {
            instance = new DisplayTimer(context);
        }
        return instance;
    }

    /** 0 when no ad has been shown yet. */
    public long getLastDisplayTime() {
        return preferences.getLong("last_display_time", 0);
    }

    public void recordDisplay(Context context) {
        preferences.edit().putLong("last_display_time", new Date().getTime()).apply();
    }
}
