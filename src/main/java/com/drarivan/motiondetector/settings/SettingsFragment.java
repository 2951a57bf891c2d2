/*
 * Shows the app's settings screen, built from the main_settings preference XML. Apart from debug
 * logging, it adds nothing to the library's default fragment behaviour.
 */
package com.drarivan.motiondetector.settings;

import app.motion.Logger;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import com.drarivan.motiondetector.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.debug("SettingsFragment", "in onCreatePreferences");
        // A non-null rootKey makes the same XML open one of its nested screens instead of the
        // root.
        setPreferencesFromResource(R.xml.main_settings, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        Logger.debug("SettingsFragment", "in onViewCreated");

    }
}
