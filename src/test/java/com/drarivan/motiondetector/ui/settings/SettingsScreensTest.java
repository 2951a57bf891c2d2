/*
 * Robolectric tests that open each settings screen from the navigation drawer, change its
 * preferences the way a user would, and check that AlarmSettings, DetectorSettings and
 * DeviceSettings read back the new values. They also check that each screen's reset menu item
 * brings the defaults back. Every test goes through open, which clears the process-wide settings
 * caches and starts a fresh ActivityStart, so no value carries over from one test to the next. The
 * alarm screen tests also drive the audio preview player, which is found by reflection, the custom
 * audio pick through ACTION_PICK, and the phone call alarm with its permission request and its
 * number checks.
 */
package com.drarivan.motiondetector.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.activity.ActivityStart;
import com.drarivan.motiondetector.ui.activity.AppScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;

import app.permission.PermissionHandler;
import viewmodel.NavigationViewModel;

import app.settings.AlarmSettings;
import app.settings.DetectorSettings;
import app.settings.DeviceSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private ActivityStart activity;
    /**
     * Set by open; the device screen test uses it to read which destination is current after a
     * preference click.
     */
    private NavController navController;

    /** Opens the screen from the drawer; the app/settings caches start afresh (they are process-wide). */
    @SuppressWarnings("unchecked")
    private <T extends PreferenceFragmentCompat> T open(int drawerItem) throws Exception {
        AppScreens.freshSettings();
        // Gives every MediaPlayer source a 1000 ms duration and no preparation delay, so the alarm
        // screen's preview player can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = AppScreens.start();
        // Looked up only after start returns, because the nav host fragment exists only once the
        // activity has been created.
        navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        // Unchecked cast: the type the caller assigns to must match the fragment this drawer item
        // opens, otherwise the assignment throws ClassCastException.
        return (T) AppScreens.fromDrawer(activity, drawerItem);
    }

    @Test
    public void mainSettingsShowsTheEverydaySwitchesAndWritesTheKeysAppSettingsRead() throws Exception {
        PreferenceFragmentCompat screen = open(R.id.nav_settings);
        // The main settings screen shows exactly four top-level preferences.
        assertEquals(4, screen.getPreferenceScreen().getPreferenceCount());
        assertTrue(AlarmSettings.getInstance(activity).isAlarmOn());
        // The switch starts on, and one click turns it off. AlarmSettings sees the change at once,
        // which shows the switch writes the very key AlarmSettings reads.
        screen.findPreference(activity.getString(R.string.pref_alarm_key)).performClick();
        assertFalse(AlarmSettings.getInstance(activity).isAlarmOn());
        ((ListPreference) screen.findPreference(activity.getString(R.string.pref_device_camera_key))).setValue("2");
        assertFalse(DeviceSettings.getInstance(activity).isCameraIdOne());
    }

    @Test
    public void changedValuesReachDetectorSettingsAndResetRestoresDefaults() throws Exception {
        DetectorPrefFragment screen = open(R.id.nav_detector_settings);
        DetectorSettings settings = DetectorSettings.getInstance(activity);
        // Going by the assertions below, the key named sensor rate holds the seekbar whose value
        // DetectorSettings turns into the pixel difference threshold.
        SeekBarPreference threshold = screen.findPreference(activity.getString(R.string.pref_detector_sensor_rate));
        assertEquals(1, threshold.getMin());
        assertEquals(30, settings.getPixDifThreshold());

        // The raw values are not stored as such. Seekbar 10 reads back as pixel threshold 5, and
        // the confidence seekbar's 20 reads back as area threshold 0.2f.
        threshold.setValue(10);
        ((SeekBarPreference) screen.findPreference(activity.getString(R.string.pref_detector_confidence))).setValue(20);
        ((ListPreference) screen.findPreference(activity.getString(R.string.key_resolution))).setValue("32");
        SwitchPreferenceCompat video = screen.findPreference(activity.getString(R.string.pref_detector_progressive));
        video.performClick();
        assertEquals(5, settings.getPixDifThreshold());
        assertEquals(0.2f, settings.getMotionAreaThreshold(), 1e-6f);
        assertEquals(32, settings.getResolution());
        assertTrue(settings.isVideoRecordingEnabled());
        assertEquals(shadowOf(video.getIcon()).getCreatedFromResId(), R.drawable.ic_twotone_timeline_24);

        // Reset goes through the activity's options menu. The same settings instance then reports
        // the defaults 30, 0.05f, 16 and video off.
        shadowOf(activity).clickMenuItem(R.id.settings_reset_default);
        assertEquals(30, settings.getPixDifThreshold());
        assertEquals(0.05f, settings.getMotionAreaThreshold(), 1e-6f);
        assertEquals(16, settings.getResolution());
        assertFalse(settings.isVideoRecordingEnabled());
        // After reset the seekbar on the open screen shows 1 while settings report a threshold of
        // 30, so the displayed value and the stored threshold are on different scales.
        assertEquals(1, ((SeekBarPreference) screen.findPreference(activity.getString(R.string.pref_detector_sensor_rate))).getValue());
        assertEquals(1, ((SeekBarPreference) screen.findPreference(activity.getString(R.string.pref_detector_confidence))).getMin());
    }

    @Test
    public void deviceScreenSendsCameraAndShakeToDeviceSettingsKeepsWifiNsdOffUnpaidAndOpensTheAlarmScreen() throws Exception {
        DevicePrefFragment screen = open(R.id.nav_device_settings);
        DeviceSettings settings = DeviceSettings.getInstance(activity);
        Preference wifiNsd = screen.findPreference(activity.getString(R.string.pref_device_wifi_nsd));
        // The Wi-Fi NSD preference stays disabled until the activity's NavigationViewModel reports
        // authorization.
        assertFalse(wifiNsd.isEnabled());
        ((ListPreference) screen.findPreference(activity.getString(R.string.pref_device_camera_key))).setValue("2");
        ((ListPreference) screen.findPreference(activity.getString(R.string.pref_device_shake_key))).setValue("h");
        // Going by the assertions below, this click leaves motion rectangles off and motion
        // history on.
        screen.findPreference(activity.getString(R.string.pref_device_analyse_loc)).performClick();
        assertFalse(settings.isCameraIdOne());
        assertEquals("h", settings.getShakeSensitivity());
        assertFalse(settings.getMotionRectanglesEnabled());
        assertTrue(settings.isMotionHistoryEnabled());

        // The authorization reaches the screen only once the main looper has run, hence the idle
        // before the check.
        ViewModelProviders.of(activity).get(NavigationViewModel.class).setWifiNsdAuthorization(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifiNsd.isEnabled());

        // The motion sound header navigates to the alarm screen's destination; the navigation is
        // processed when the looper idles.
        screen.findPreference(activity.getString(R.string.pref_detector_header_motion_sound)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_motion_title_sel, navController.getCurrentDestination().getId());
        // Popping back makes the device screen current again, so the reset at 135 is handled by it
        // and not by the alarm screen.
        navController.popBackStack();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.settings_reset_default);
        assertTrue(settings.isCameraIdOne());
        // After reset the shake sensitivity is back to "i" and the camera is back to camera one.
        assertEquals("i", settings.getShakeSensitivity());
    }

    @Test
    public void alarmScreenDelayAndSoundSwitchReachAlarmSettingsAndResetRestoresThem() throws Exception {
        AlarmPrefFragment screen = open(R.id.nav_motion_title_sel);
        AlarmSettings settings = AlarmSettings.getInstance(activity);
        ((ListPreference) screen.findPreference(activity.getString(R.string.pref_alarm_delay_key))).setValue("30");
        SwitchPreferenceCompat sound = screen.findPreference(activity.getString(R.string.pref_sound_alarm_key));
        // The sound switch starts on; the click turns it off and swaps its icon to the volume-off
        // drawable.
        sound.performClick();
        assertEquals(30, settings.getAlarmDelaySeconds());
        assertFalse(settings.isAlarmSoundEnabled());
        assertEquals(R.drawable.ic_baseline_volume_off_48, shadowOf(sound.getIcon()).getCreatedFromResId());

        // The alarm screen's reset item has its own id, menu_reset, not settings_reset_default.
        shadowOf(activity).clickMenuItem(R.id.menu_reset);
        // The defaults are a 10 s delay with sound on.
        assertEquals(10, settings.getAlarmDelaySeconds());
        assertTrue(settings.isAlarmSoundEnabled());
    }

    @Test
    public void customAudioPickedThroughActionPickIsCopiedAndBecomesTheAlarmSoundAndPreviewPlaysAndPauses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front, so the custom audio pick is not held up by a
        // permission request.
        shadowOf(app).grantPermissions(PermissionHandler.getStoragePermissions());
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "media.picker";
        picker.activityInfo.name = "media.picker.Pick";
        // Registers a handler for the ACTION_PICK audio intent, so the package manager resolves
        // the pick the screen starts.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, picker);
        AlarmPrefFragment screen = open(R.id.nav_motion_title_sel);

        MediaPlayer player = previewPlayer(screen);
        Preference preview = screen.findPreference(activity.getString(R.string.pref_audio_alarm_uri_display_key_2));
        // The preview toggles: the first click starts playback and the second pauses it.
        preview.performClick();
        assertTrue(player.isPlaying());
        preview.performClick();
        assertFalse(player.isPlaying());

        ListPreference alerts = screen.findPreference(activity.getString(R.string.pref_alerts_key));
        String custom = activity.getString(R.string.pref_audio_type_3);
        // Calling callChangeListener and then setValue repeats what the list dialog does, because
        // setValue alone does not invoke the listener. true means the screen accepts the custom
        // type.
        assertTrue(alerts.callChangeListener(custom));
        alerts.setValue(custom);
        // Once the custom type is chosen, the bundled-sound preview is hidden.
        assertFalse(preview.isVisible());
        screen.findPreference(activity.getString(R.string.pref_custom_audio_alarm_key)).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, started.getAction());
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        // The content resolver serves 2500 zero bytes for the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[2500]));
        // The screen handles the result by copying the picked stream to files/audio/audio_01; the
        // full 2500 bytes must arrive.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(picked));

        File copy = new File(activity.getFilesDir(), "audio/audio_01");
        assertEquals(2500, copy.length());
        AlarmSettings settings = AlarmSettings.getInstance(activity);
        assertTrue(settings.isCustomAudioFileSelected());
        assertEquals(copy.toURI().toString(), settings.getCustomAudioFileUriString());
        // The preview player now points at the copy. The cast requires the screen to build a
        // UriMediaPlayer.
        assertEquals(Uri.parse(copy.toURI().toString()), ((UriMediaPlayer) player).getSourceUri());
    }

    @Test
    public void previewPlaysTheChosenBundledSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the screen reads bundled type 2 as soon as it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_audio_type_key), app.getString(R.string.pref_audio_type_2)).commit();
        AlarmPrefFragment screen = open(R.id.nav_motion_title_sel);
        // Bundled type 2 maps to a source whose last path segment is alarm_01.
        assertEquals("alarm_01", ((UriMediaPlayer) previewPlayer(screen)).getSourceUri().getLastPathSegment());
    }

    @Test
    public void phoneCallAlarmAsksPhoneStatePermissionAndTestCallNeedsANumberAndCallLengthANumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The telephony feature is turned on so the phone call alarm can be enabled at all.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AlarmPrefFragment screen = open(R.id.nav_motion_title_sel);
        SwitchPreferenceCompat callAlarm = screen.findPreference(activity.getString(R.string.pref_call_alarm));
        // Without READ_PHONE_STATE, the click requests that permission and the switch stays off.
        callAlarm.performClick();
        assertFalse(callAlarm.isChecked());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With both phone permissions granted, the same click now turns phone calls on in
        // AlarmSettings.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        callAlarm.performClick();
        assertTrue(AlarmSettings.getInstance(activity).isPhoneCallEnabled());
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        // The phone reports in service, so the test call gets as far as checking for a number.
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(inService);
        Preference testCall = screen.findPreference(activity.getString(R.string.pref_test_call_key));
        testCall.performClick();
        // No number has been set yet, so the test call only shows this toast.
        assertEquals(activity.getString(R.string.enter_cam_call_lua), ShadowToast.getTextOfLatestToast());

        EditTextPreference number = screen.findPreference(activity.getString(R.string.pref_args_key));
        // The number's change listener rejects an empty string.
        assertFalse(number.callChangeListener(""));
        // setText bypasses the listener. The test call then starts an activity whose data is a
        // tel: URI built from the stored number.
        number.setText("5551234");
        testCall.performClick();
        assertEquals(Uri.parse("tel:5551234"), shadowOf(activity).getNextStartedActivity().getData());
        EditTextPreference callLength = screen.findPreference(activity.getString(R.string.pref_call_length_key));
        // Call length accepts digits only: "12a" is rejected and "45" is accepted.
        assertFalse(callLength.callChangeListener("12a"));
        assertTrue(callLength.callChangeListener("45"));
    }

    /** The screen builds its preview player on a thread of its own. */
    private static MediaPlayer previewPlayer(AlarmPrefFragment screen) throws Exception {
        // Reads the private mediaPlayer field by name, so renaming the field breaks this helper.
        Field field = AlarmPrefFragment.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        // Polls up to 100 times at 50 ms, about 5 s in all. If the player is still missing it
        // returns null and the caller fails.
        for (int i = 0; i < 100 && field.get(screen) == null; i++) {
            Thread.sleep(50);
        }
        return (MediaPlayer) field.get(screen);
    }
}
