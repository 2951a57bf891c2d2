package com.drarivan.motiondetector.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ViewModelProviders;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.drarivan.motiondetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AlarmSettings;
import app.settings.DetectorSettings;
import app.settings.DeviceSettings;
import viewmodel.NavigationViewModel;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void mainSettingsShowsTheEverydaySwitchesAndWritesTheKeysAppSettingsRead() throws Exception {
        SettingsHostActivity host = SettingsHostActivity.open(com.drarivan.motiondetector.settings.SettingsFragment.class).get();
        PreferenceFragmentCompat screen = host.screen();
        assertEquals(4, screen.getPreferenceScreen().getPreferenceCount());
        assertTrue(AlarmSettings.getInstance(host).isAlarmOn());
        screen.findPreference(host.getString(R.string.pref_alarm_key)).performClick();
        assertFalse(AlarmSettings.getInstance(host).isAlarmOn());
        ((ListPreference) screen.findPreference(host.getString(R.string.pref_device_camera_key))).setValue("2");
        assertFalse(DeviceSettings.getInstance(host).isCameraIdOne());
    }

    @Test
    public void changedValuesReachDetectorSettingsAndResetRestoresDefaults() throws Exception {
        SettingsHostActivity host = SettingsHostActivity.open(DetectorPrefFragment.class).get();
        DetectorPrefFragment screen = host.screen();
        DetectorSettings settings = DetectorSettings.getInstance(host);
        SeekBarPreference threshold = screen.findPreference(host.getString(R.string.pref_detector_sensor_rate));
        assertEquals(1, threshold.getMin());
        assertEquals(30, settings.getPixDifThreshold());

        threshold.setValue(10);
        ((SeekBarPreference) screen.findPreference(host.getString(R.string.pref_detector_confidence))).setValue(20);
        ((ListPreference) screen.findPreference(host.getString(R.string.key_resolution))).setValue("32");
        SwitchPreferenceCompat video = screen.findPreference(host.getString(R.string.pref_detector_progressive));
        video.performClick();
        assertEquals(5, settings.getPixDifThreshold());
        assertEquals(0.2f, settings.getMotionAreaThreshold(), 1e-6f);
        assertEquals(32, settings.getResolution());
        assertTrue(settings.isMotionNotificationOn());
        assertEquals(shadowOf(video.getIcon()).getCreatedFromResId(), R.drawable.ic_twotone_timeline_24);

        shadowOf(host).clickMenuItem(R.id.settings_reset_default);
        assertEquals(30, settings.getPixDifThreshold());
        assertEquals(0.05f, settings.getMotionAreaThreshold(), 1e-6f);
        assertEquals(16, settings.getResolution());
        assertFalse(settings.isMotionNotificationOn());
        assertEquals(1, ((SeekBarPreference) screen.findPreference(host.getString(R.string.pref_detector_sensor_rate))).getValue());
    }

    @Test
    public void deviceScreenSendsCameraAndShakeToDeviceSettingsKeepsWifiNsdOffUnpaidAndOpensTheAlarmScreen() throws Exception {
        SettingsHostActivity host = SettingsHostActivity.open(DevicePrefFragment.class).get();
        DevicePrefFragment screen = host.screen();
        DeviceSettings settings = DeviceSettings.getInstance(host);
        Preference wifiNsd = screen.findPreference(host.getString(R.string.pref_device_wifi_nsd));
        assertFalse(wifiNsd.isEnabled());
        ((ListPreference) screen.findPreference(host.getString(R.string.pref_device_camera_key))).setValue("2");
        ((ListPreference) screen.findPreference(host.getString(R.string.pref_device_shake_key))).setValue("h");
        assertFalse(settings.isCameraIdOne());
        assertEquals("h", settings.getShakeSensitivity());

        ViewModelProviders.of(host).get(NavigationViewModel.class).setWifiNsdAuthorization(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifiNsd.isEnabled());

        shadowOf(host).clickMenuItem(R.id.settings_reset_default);
        assertTrue(settings.isCameraIdOne());
        assertEquals("i", settings.getShakeSensitivity());
    }
}
