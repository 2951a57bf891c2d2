/*
 * Backs the device settings screen, built from the device_preferences XML. It keeps two location
 * and discovery switches with icons that follow their values and a header that navigates on click.
 * In onAttach it observes the Wi-Fi NSD authorization LiveData of an activity-scoped
 * NavigationViewModel and enables or disables the matching preference. The options-menu reset
 * clears all default shared preferences and rebuilds the hierarchy. That fresh hierarchy starts
 * from the XML state, so the reset then applies the current authorization again by hand.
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
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.drarivan.motiondetector.R;

import navigation.NavigationController;
import navigation.NavigationUtil;
import viewmodel.NavigationViewModel;

public class DevicePrefFragment extends PreferenceFragmentCompat {

    private static final String TAG = "DevicePrefFragment";
    /**
     * Application context taken in onAttach and used by the reset action to open the default
     * shared preferences.
     */
    private Context appContext;
    private boolean stopped;
    /**
     * Set in onViewCreated; stays null until then, which the header click handler allows for.
     */
    private NavigationController navigator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.warn(TAG, "onCreate");
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called on this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.debug(TAG, "::onAttach");
        appContext = context.getApplicationContext();
        // Scoped to the activity, so this fragment sees the same model instance as the activity
        // and any other fragment that asks for it.
        NavigationViewModel model = ViewModelProviders.of(requireActivity()).get(NavigationViewModel.class);
        model.getWifiNsdAuthorization().
                observe(this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean authorized) {
                        Logger.debug(TAG, "WifiNSDViewModel getWifiNsdAuthorization() onChanged(): " + authorized);
                        // Looked up on every change rather than cached, because a reset replaces
                        // the preference objects; a missing key is simply skipped.
                        Preference pref =  findPreference(getString(R.string.pref_device_wifi_nsd));
                        if (pref != null) {
                            Logger.warn(TAG, "51");
                            pref.setEnabled(authorized);
                        }
                    }
                });

    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.debug(TAG, "::onCreatePreferences");
        setPreferencesFromResource(R.xml.device_preferences, rootKey);

        // После присоединения, можно находить ресурсы, которые требует контекст.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        SwitchPreferenceCompat pref = findPreference(getString(R.string.pref_device_analyse_loc));
        if (pref != null) {
            // An unset location value counts as true here, so the on icon shows before the user
            // has ever touched the switch.
            if (prefs.getBoolean(getString(R.string.pref_device_analyse_loc), true)) {
                pref.setIcon(R.drawable.ic_round_location_on_24);
            } else {
                pref.setIcon(R.drawable.ic_round_location_off_24);
            }
            pref.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if ((Boolean) newValue) {
                                // The callback's preference argument is used instead of the local
                                // variable. That variable is reassigned below, is not effectively
                                // final and cannot be captured.
                                preference.setIcon(R.drawable.ic_round_location_on_24);
                            } else {
                                preference.setIcon(R.drawable.ic_round_location_off_24);
                            }
                            return true;
                        }
                    }
            );
        }

        // The same variable is reused for the second switch, which likewise defaults to true when
        // unset.
        pref = findPreference(getString(R.string.pref_device_analyse_nsd));
        if (pref != null) {
            if (prefs.getBoolean(getString(R.string.pref_device_analyse_nsd), true)) {
                pref.setIcon(R.drawable.ic_round_people_alt_24);
            } else {
                pref.setIcon(R.drawable.ic_twotone_perm_scan_wifi_24);
            }
            pref.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if ((Boolean) newValue) {
                                preference.setIcon(R.drawable.ic_round_people_alt_24);
                            } else {
                                preference.setIcon(R.drawable.ic_twotone_perm_scan_wifi_24);
                            }
                            return true;
                        }
                    }
            );
        }

        // Uses the detector screen's header key; if the device XML has no such entry the lookup
        // gives null and no click action is set.
        Preference titlePref = findPreference(getString(R.string.pref_detector_header_motion_sound));
        if (titlePref != null) {
            titlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Logger.debug(TAG, "onPreferenceClick , preference: " + preference);
                    // No navigation happens if onViewCreated has not yet found a controller.
                    if(navigator != null)
                        navigator.navigate(R.id.nav_motion_title_sel);
                    return true;
                }
            });
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Gray background over the view the superclass builds.
        view.setBackgroundColor(Color.GRAY);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG, "onViewCreated()");
        // The controller can only be found once the view exists.
        navigator = NavigationUtil.findController(view);
    }

    @Override
    public void onPause() {
        // Вызываем метод `onPause` в обратном вызове.
        Logger.warn(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        // Вызываем метод `onResume` в обратном вызове.
        super.onResume();
        Logger.warn(TAG, "onResume()");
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
        // Only the reset item is handled; other ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.settings_reset_default:
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                editor.clear();
                // Synchronous write, so the reload right after reads the cleared store and both
                // switches fall back to true.
                editor.commit();
                // The reload runs the screen's setup again; the Wi-Fi NSD switch follows the purchase.
                onCreatePreferences(null, null);
                // This must run after the reload. The reload creates a new preference object with
                // its XML enabled state, and the observer only fires on a change, so the
                // LiveData's current value is applied directly.
                findPreference(getString(R.string.pref_device_wifi_nsd)).setEnabled(ViewModelProviders.of(requireActivity())
                        .get(NavigationViewModel.class).getWifiNsdAuthorization().getValue());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
