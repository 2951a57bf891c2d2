/*
 * Backs the detector settings screen, built from the detector_preferences XML. It sets up the
 * progressive switch icon, the lowest values of two seek bars and a header that navigates on
 * click. onCreatePreferences runs once on creation and again after the options-menu reset, which
 * clears the default shared preferences. The navigation controller is only looked up in
 * onViewCreated, so header clicks do nothing until the view exists.
 */
package com.drarivan.motiondetector.ui.settings;

import app.motion.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.drarivan.motiondetector.R;

import navigation.NavigationController;
import navigation.NavigationUtil;

public class DetectorPrefFragment extends PreferenceFragmentCompat {

    private static final String TAG = "DetectorPrefFragment";
    /**
     * Application context taken in onAttach; the reset action uses it to open the default shared
     * preferences, so it does not keep the activity alive.
     */
    private Context appContext;
    private boolean stopped;
    /**
     * Null until onViewCreated finds a controller for the view; the header click handler checks
     * for null before navigating.
     */
    private NavigationController navigator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.warn(TAG, "onCreate");
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called, and the reset item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.debug(TAG, "::onAttach");
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.debug(TAG, "::onCreatePreferences");
        setPreferencesFromResource(R.xml.detector_preferences, rootKey);

        // После присоединения, можно находить ресурсы, которые требует контекст.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // The switch is found by the same string key that is read from the preferences below, so
        // the icon matches the stored value; a missing value counts as false.
        SwitchPreferenceCompat pref = findPreference(getString(R.string.pref_detector_progressive));
        if (prefs.getBoolean(getString(R.string.pref_detector_progressive), false)) {
            pref.setIcon(R.drawable.ic_twotone_timeline_24);
        } else {
            pref.setIcon(R.drawable.ic_twotone_access_time_24);
        }
        pref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is the Boolean the switch is about to store; the icon is
                        // swapped here, before the value is saved.
                        if ((Boolean) newValue) {
                            pref.setIcon(R.drawable.ic_twotone_timeline_24);
                        } else {
                            pref.setIcon(R.drawable.ic_twotone_access_time_24);
                        }
                        // Returning true lets the switch keep and persist the new value; false
                        // would reject the change.
                        return true;
                    }
                }
        );
        SeekBarPreference sensorRatePref =  findPreference(getString(R.string.pref_detector_sensor_rate));
        // The lowest value the bar can take comes from the sensor_rate_default integer resource,
        // so the bar cannot go below that default.
        sensorRatePref.setMin(getResources().getInteger(R.integer.sensor_rate_default));

        SeekBarPreference confidencePref = findPreference(getString(R.string.pref_detector_confidence));
        // With a minimum of 1 the confidence bar can never be set to zero.
        confidencePref.setMin(1);
        // A missing header key just leaves it without a click action.
        Preference titlePref= findPreference(getString(R.string.pref_detector_header_motion_sound));
        if (titlePref != null) {
            titlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Logger.debug(TAG, "onPreferenceClick , preference: " + preference);
                    if (navigator != null)
                        navigator.navigate(R.id.nav_motion_title_sel);
                    // Returning true marks the click as handled, whether or not a navigation
                    // happened.
                    return true;
                }
            });
        }
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paints a gray background on whatever view the superclass builds, including its list
        // container.
        view.setBackgroundColor(Color.GRAY);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG, "onViewCreated()");
        // The controller is found from the view, so it can only be set once the view exists.
        navigator = NavigationUtil.findController(view);
    }

    @Override
    public void onStop() {
        Logger.warn(TAG, "onStop()");
        stopped = true;
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_settings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        Logger.warn(TAG, "onCreateOptionsMenu");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.warn(TAG, "onOptionsItemSelected, item: " + item);
        // Only the reset item is handled here; any other id falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.settings_reset_default:
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                // clear() removes every key in the default preferences file, not only this
                // screen's keys. commit() writes synchronously, so the reload below reads the
                // emptied store and the progressive switch returns to false.
                editor.clear();
                editor.commit();
                // A null root key reloads the top of the resource, replacing the current
                // hierarchy; its setup runs again with it.
                onCreatePreferences(null, null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
