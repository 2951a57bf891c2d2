/*
 * Caches device-related preferences in one shared object: getInstance creates it once, and the
 * constructor loads all five values and registers a listener that reloads them on any preference
 * change. Stored camera ids are strings, and setCameraMode writes only "1" or "2"; three setters
 * persist their value under the same key the load reads.
 */
package app.settings;

import app.motion.Logger;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.drarivan.motiondetector.R;

public class DeviceSettings {
    private static DeviceSettings instance;
    private final Context context;
    private boolean motionHistoryEnabled;
    private boolean motionRectanglesEnabled;
    private boolean notificationOn;
    private String cameraId;
    private String shakeSensitivity;
    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug("DeviceSettings", "in onSharedPreferenceChanged, sharedPreferences: " + sharedPreferences + ", key:" + key);
            DeviceSettings.this.loadSettings();
        }
    };

    private DeviceSettings(Context context) {
        this.context = context.getApplicationContext();
        loadSettings();
        // The listener is registered only after the first load.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this.listener);
    }

    public static DeviceSettings getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceSettings(context);
        }
        return instance;
    }

    private void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.motionHistoryEnabled = preferences.getBoolean(this.context.getString(R.string.pref_device_analyse_nsd), true);
        this.motionRectanglesEnabled = preferences.getBoolean(this.context.getString(R.string.pref_device_analyse_loc), true);
        this.notificationOn = preferences.getBoolean(this.context.getString(R.string.pref_device_wifi_nsd), false);
        this.cameraId = preferences.getString(this.context.getString(R.string.pref_device_camera_key), "1");
        this.shakeSensitivity = preferences.getString(this.context.getString(R.string.pref_device_shake_key), "i");
    }

    public boolean getMotionRectanglesEnabled() {
        return this.motionRectanglesEnabled;
    }

    public boolean isMotionHistoryEnabled() {
        return this.motionHistoryEnabled;
    }

    /**
     * Returned exactly as stored; no setter here changes it, so it changes only through a
     * preference write elsewhere and the reload that follows.
     */
    public String getShakeSensitivity() {
        return this.shakeSensitivity;
    }

    public boolean isCameraIdOne() {
        // Compares ignoring case, so any stored value other than "1", including "2", gives false.
        return this.cameraId.equalsIgnoreCase("1");
    }

    /**
     * No setter here writes this flag; it follows the stored value on each reload.
     */
    public boolean isNotificationOn() {
        return this.notificationOn;
    }

    // Stores camera "1" when true, camera "2" otherwise.
    public void setCameraMode(boolean useCameraOne) {
        // Only the camera id key is written; shakeSensitivity stays unchanged.
        this.cameraId = useCameraOne ? "1" : "2";
        Logger.debug("DeviceSettings", "mCamera set to : " + this.cameraId);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        // apply writes in the background, and the listener then reloads all five fields from the
        // stored values.
        editor.putString(this.context.getString(R.string.pref_device_camera_key), this.cameraId);
        editor.apply();
    }

    /**
     * The cached value changes at once; the write under pref_device_analyse_loc also triggers a
     * full reload.
     */
    public void setMotionRectanglesEnabled(boolean on) {
        this.motionRectanglesEnabled = on;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean(this.context.getString(R.string.pref_device_analyse_loc), on);
        editor.apply();
    }

    public void setMotionHistoryEnabled(boolean on) {
        this.motionHistoryEnabled = on;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean(this.context.getString(R.string.pref_device_analyse_nsd), on);
        editor.apply();
    }
}
