package compat;

import android.app.NotificationChannel;

/**
 * Makes notification channels; callers check for API 26+ first.
 */
public abstract class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
