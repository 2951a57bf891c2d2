/*
 * Caches motion detector preferences in one shared object created lazily by getInstance. Each load
 * reads the default SharedPreferences again and converts two slider values into thresholds; a
 * registered listener reruns the load on any preference change. The setters update the cached
 * field and write the same key back, which in turn triggers a full reload.
 */
package app.settings;

import app.motion.Logger;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.drarivan.motiondetector.R;

public class DetectorSettings {
    /**
     * Set on the first getInstance call; the context passed to later calls is ignored.
     */
    private static DetectorSettings instance;
    private final Context context;
    private boolean motionSoundOn;
    private int pixDifThreshold;
    private int resolution;
    private boolean savePicturesOnMotion;
    private boolean shutterSoundEnabled;
    private boolean videoRecordingEnabled;
    private float motionAreaThreshold;
    /**
     * Held as a field since SharedPreferences keeps registered listeners only weakly.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug("DetectorSettings", "in onSharedPreferenceChanged, sharedPreferences: " + sharedPreferences + ", key:" + key);
            DetectorSettings.this.loadSettings();
        }
    };

    private DetectorSettings(Context context) {
        this.context = context.getApplicationContext();
        // Values are loaded before the listener is registered, so getters have data as soon as the
        // constructor returns.
        loadSettings();
        PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(this.listener);
    }

    public static DetectorSettings getInstance(Context context) {
        if (instance == null) {
            instance = new DetectorSettings(context);
        }
        return instance;
    }

    private void loadSettings() {
        // Fetched on every load instead of kept in a field.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.motionSoundOn = preferences.getBoolean(this.context.getString(R.string.pref_detector_motion_sound_key), true);
        this.shutterSoundEnabled = preferences.getBoolean(this.context.getString(R.string.pref_detector_motion_key), true);
        // Maps the slider position to a pixel difference threshold.
        this.pixDifThreshold = (int) (((preferences.getInt(this.context.getString(R.string.pref_detector_sensor_rate), this.context.getResources().getInteger(R.integer.sensor_rate_default)) * (-25.0d)) + 295.0d) / 9.0d);
        // The resolution is stored as a string; a non-integer value makes parseInt throw
        // NumberFormatException.
        this.resolution = Integer.parseInt(preferences.getString(this.context.getString(R.string.key_resolution), this.context.getString(R.string.default_resolution)));
        this.savePicturesOnMotion = preferences.getBoolean(this.context.getString(R.string.pref_detector_save_pictures_key), false);
        this.videoRecordingEnabled = preferences.getBoolean(this.context.getString(R.string.pref_detector_progressive), false);
        // The slider holds a percentage.
        this.motionAreaThreshold = preferences.getInt(this.context.getString(R.string.pref_detector_confidence), this.context.getResources().getInteger(R.integer.confidence_default)) / 100.0f;
    }

    public float getMotionAreaThreshold() {
        return this.motionAreaThreshold;
    }

    public boolean isSaveMotionPicturesEnabled() { return isSavePicturesOnMotion(); }

    public boolean isMotionSoundOn() {
        return this.motionSoundOn;
    }

    public int getPixDifThreshold() {
        return this.pixDifThreshold;
    }

    public int getResolution() {
        return this.resolution;
    }

    public boolean isSavePicturesOnMotion() {
        return this.savePicturesOnMotion;
    }

    public boolean isShutterSoundEnabled() {
        return this.shutterSoundEnabled;
    }

    public boolean isVideoRecordingEnabled() {
        return this.videoRecordingEnabled;
    }

    /**
     * Like the other setters, the cached field changes at once and apply writes in the background.
     */
    public void setMotionSoundOn(boolean on) {
        this.motionSoundOn = on;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean(this.context.getString(R.string.pref_detector_motion_sound_key), on);
        editor.apply();
    }

    public void setSaveMotionPicturesEnabled(boolean on) {
        this.savePicturesOnMotion = on;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean(this.context.getString(R.string.pref_detector_save_pictures_key), on);
        editor.apply();
    }

    public void setShutterSoundEnabled(boolean on) {
        this.shutterSoundEnabled = on;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean(this.context.getString(R.string.pref_detector_motion_key), on);
        editor.apply();
    }

    public void setVideoRecordingEnabled(boolean on) {
        this.videoRecordingEnabled = on;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean(this.context.getString(R.string.pref_detector_progressive), on);
        editor.apply();
    }

    @Override
    public String toString() {
        return "mIsMotionSoundOn: " + this.motionSoundOn + ", mPixDifThreshold: " + this.pixDifThreshold + ", mResolution: " + this.resolution + ", mIsSavePicturesOnMotion: " + this.savePicturesOnMotion + ", mMotionAreaThresholdToTrigger: " + this.motionAreaThreshold;
    }
}
