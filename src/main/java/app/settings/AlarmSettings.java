/*
 * Caches the alarm preferences from the app's default SharedPreferences in one shared object.
 * getInstance creates it on first call; the constructor reads every value and then registers a
 * listener, and each change to any key rereads all of them, so the getters only return cached
 * fields. setAlarmSoundEnabled writes its value back, while setAlarmEnabled only changes the
 * cached field.
 */
package app.settings;

import app.motion.Logger;
import app.motion.RingtoneUriProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.drarivan.motiondetector.R;

public class AlarmSettings {
    /**
     * Created on the first getInstance call; later calls return it and ignore their context.
     */
    private static AlarmSettings instance;
    private final Context context;
    /**
     * Field initializers are replaced by loadPreferences in the constructor; alarmDelaySeconds,
     * for example, becomes 10 rather than 0 when nothing is stored.
     */
    private boolean alarmOn = true;
    private boolean alarmSoundEnabled = true;
    private boolean capturePictureOnAlarm = false;
    private boolean phoneCallEnabled = false;
    private int alarmDelaySeconds = 0;
    private boolean customSoundEnabled = false;
    private Uri alarmSoundUri = null;
    private int alarmSoundResId;
    private int alarmDurationSeconds = 10;
    private String emergencyPhoneNumber = "";
    private String customSoundPath = "";
    private SharedPreferences preferences = null;
    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to registered
     * listeners; a listener with no other reference could be collected and reloads would stop.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug("AlarmSettings", "in onSharedPreferenceChanged, sharedPreferences: " + sharedPreferences + ", key:" + key);
            AlarmSettings.this.loadPreferences();
        }
    };

    private AlarmSettings(Context context) {
        // The application context keeps the shared instance from holding on to the caller's own
        // context.
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        loadPreferences();
        this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    public static AlarmSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmSettings(context);
        }
        return instance;
    }

    private void loadPreferences() {
        Logger.debug("AlarmSettings", "AlarmSettings::load");
        this.alarmSoundEnabled = this.preferences.getBoolean(this.context.getString(R.string.pref_sound_alarm_key), true);
        this.alarmOn = this.preferences.getBoolean(this.context.getString(R.string.pref_alarm_key), true);
        this.phoneCallEnabled = this.preferences.getBoolean(this.context.getString(R.string.pref_call_alarm), false);
        this.capturePictureOnAlarm = this.preferences.getBoolean(this.context.getString(R.string.pref_alarm_picture_key), false);
        // True only when the stored alerts value equals pref_audio_type_3; with nothing stored,
        // the default pref_audio_type_1 is what gets compared.
        this.customSoundEnabled = this.preferences.getString(this.context.getString(R.string.pref_alerts_key), this.context.getString(R.string.pref_audio_type_1)).contentEquals(this.context.getString(R.string.pref_audio_type_3));
        // The delay is stored as a string, so a stored value that is not an integer makes parseInt
        // throw NumberFormatException and stops the load here.
        this.alarmDelaySeconds = Integer.parseInt(this.preferences.getString(this.context.getString(R.string.pref_alarm_delay_key), "10"));
        this.alarmDurationSeconds = this.preferences.getInt(this.context.getString(R.string.pref_alarm_duration_key), 10);
        this.emergencyPhoneNumber = this.preferences.getString(this.context.getString(R.string.pref_args_key), "");
        this.customSoundPath = this.preferences.getString(this.context.getString(R.string.pref_audio_alarm_uri_key), "");
        // The default system sound choice maps to one bundled sound, any other choice to the other.
        if (this.preferences.getString(this.context.getString(R.string.pref_audio_type_key), this.context.getString(R.string.pref_audio_type_4)).contentEquals(this.context.getString(R.string.pref_audio_type_4))) {
            this.alarmSoundResId = R.raw.alarm_04;
            this.alarmSoundUri = RingtoneUriProvider.getRingtoneUri(this.context, R.raw.alarm_04);
        } else {
            this.alarmSoundResId = R.raw.alarm_01;
            this.alarmSoundUri = RingtoneUriProvider.getRingtoneUri(this.context, R.raw.alarm_01);
        }
    }

    public boolean isAlarmOn() {
        return this.alarmOn;
    }

    public boolean isAlarmEnabled() { return isAlarmOn(); }

    public boolean isAlarmSoundEnabled() { return this.alarmSoundEnabled; }

    public boolean isCapturePictureOnAlarm() { return this.capturePictureOnAlarm; }

    public int getAlarmDelaySeconds() { return this.alarmDelaySeconds; }

    public int getAlarmDurationSeconds() { return this.alarmDurationSeconds; }

    public boolean isCustomAudioFileSelected() { return isCustomSoundSelected(); }

    public String getCustomAudioFileUriString() { return getCustomSound(); }

    public int getDefaultAlarmSoundResId() { return this.alarmSoundResId; }

    /**
     * Returns the custom sound path when a custom sound is chosen, otherwise the bundled sound's
     * URI as a string.
     */
    public String getSelectedSound() {
        if (isCustomSoundSelected()) {
            return getCustomSound();
        }
        return getAlarmSoundString();
    }

    public boolean isPhoneCallEnabled() {
        return this.phoneCallEnabled;
    }

    public String getCustomSound() {
        return this.customSoundPath;
    }

    public String getEmergencyPhoneNumber() {
        return this.emergencyPhoneNumber;
    }

    public Uri getAlarmSound() {
        return this.alarmSoundUri;
    }

    public String getAlarmSoundString() {
        return this.alarmSoundUri.toString();
    }

    public boolean isCustomSoundSelected() {
        return this.customSoundEnabled;
    }

    /**
     * Nothing is written to preferences, so the next reload, caused by a change to any key, puts
     * back the stored pref_alarm_key value.
     */
    public void setAlarmEnabled(boolean on) {
        this.alarmOn = on;
    }

    /**
     * apply writes in the background; the change also triggers the listener, which rereads every
     * field including this one.
     */
    public void setAlarmSoundEnabled(boolean on) {
        this.alarmSoundEnabled = on;
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(this.context.getString(R.string.pref_sound_alarm_key), on);
        editor.apply();
    }
}
