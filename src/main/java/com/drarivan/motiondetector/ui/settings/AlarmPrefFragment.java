/*
 * Runs the alarm settings screen: it chooses between a bundled alarm sound and a custom audio
 * file, previews the sound, and sets up the call alert and a test call, requesting permissions
 * where needed. onAttach stores the context and builds the permission and call helpers.
 * onCreatePreferences and onViewCreated build the preference rows and attach their listeners, and
 * onResume and onPause create and release the preview player, ringer receiver, preference listener
 * and call listening as a pair. A picked audio file goes from onActivityResult to
 * onAudioFileSelected, is copied into internal storage, and its file URI is stored in
 * SharedPreferences, where onResume and updateCustomAudioFileButton read it back. Permission
 * results come back through three launchers that pass them to permissionHelper, and mediaPlayer is
 * assigned on a worker thread but read on the main thread.
 */
package com.drarivan.motiondetector.ui.settings;

import app.motion.Logger;
import app.motion.RingtoneUriProvider;
import app.motion.ToastFactory;
import app.permission.FragmentPermissionHandler;
import app.permission.PermissionHandler;
import app.permission.PermissionRationale;
import androidx.activity.result.contract.ActivityResultContracts;
import app.listener.MessageListener;
import app.phone.PhoneCallHelper;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Alarm settings screen. It previews the alarm sound, switches between bundled and custom audio,
 * and handles the call alert and test call with their permissions. The preview player and ringer
 * receiver exist only between onResume and onPause.
 */
public class AlarmPrefFragment extends PreferenceFragmentCompat {
    /**
     * Application context from onAttach, used for preferences, strings, toasts and building the
     * player.
     */
    private Context appContext;
    /**
     * Set only when the attach context is an Activity. It is used to open the picked audio stream,
     * to set the player's data source and to register and unregister the ringer receiver.
     */
    private Activity activity;
    /**
     * Stays null until onViewCreated, so the carputer click listener checks it before navigating.
     */
    private NavController navController;
    /**
     * Preview player. It is null before the worker thread in createMediaPlayerAsync assigns it and
     * after releaseMediaPlayer clears it, so every reader checks for null first.
     */
    private UriMediaPlayer mediaPlayer = null;
    /**
     * Ringer-mode source for isPhoneSilent and the ringer receiver. It is assigned in both
     * onAttach and onCreate, and the onCreate value is the one kept.
     */
    private AudioManager audioManager = null;
    /**
     * onResume creates a new instance each time, and onPause unregisters that same instance.
     */
    private BroadcastReceiver ringerModeReceiver;
    /**
     * Built in onAttach with toastCallback as its message sink. All three permission launchers
     * send their results back to it.
     */
    private PermissionHandler permissionHelper;
    /**
     * Built only for an Activity context. Code that runs before onResume checks it for null, and
     * onResume hides the call section when it is null.
     */
    private PhoneCallHelper phoneCallHelper;

    /**
     * Receives the audio picker's result, because launchAudioPicker starts it with
     * startActivityForResult instead of one of the launchers below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.warn("AlarmPrefFragment", "onActivityResult" + requestCode + ", resultCode: " + resultCode);

        // 2005 is the request code of the audio picker
        if (requestCode == 2005 && resultCode == Activity.RESULT_OK) {
            // The picked item's URI is only read through the content resolver in
            // copyAudioToAppStorage. It is never stored itself.
            Uri selectedAudio = data.getData();
            onAudioFileSelected(selectedAudio);
        }
        // super runs after this fragment's own handling, so request codes this fragment ignores
        // still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drops messages once the activity from getActivity() is gone or finishing, so late permission callbacks
     * don't toast. Resource-id messages are ignored.
     */
    private MessageListener toastCallback = new MessageListener() {
        @Override
        public void onMessage(String errorMessage) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;

            // The toast uses the application context, so it does not depend on the activity that
            // was just checked.
            ToastFactory.createSafeToast(appContext, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onMessageResId(int errorCode) {
        }
    };

    /**
     * Runs before onCreate, so appContext and the helpers exist before onCreate and
     * onCreatePreferences use them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug("AlarmPrefFragment", "::onAttach");
        appContext = context.getApplicationContext();
        if(context instanceof Activity) {
            activity = (Activity)context;
            audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        }

        // If the context is not an Activity, both helpers stay null. FragmentPermissionHandler
        // receives this fragment as well as the activity, so the request path can use the
        // fragment's launchers.
        if(context instanceof Activity) {
            permissionHelper = new FragmentPermissionHandler(toastCallback, (Activity)context, this);
            phoneCallHelper = new PhoneCallHelper((Activity)context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.warn("AlarmPrefFragment", "onCreate");
        // Without this call, onCreateOptionsMenu is never called and the reset item does not
        // appear.
        setHasOptionsMenu(true);

        // Reading from the application context here sets audioManager even when onAttach got a
        // context that is not an Activity.
        audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings_alarm, menu);
        super.onCreateOptionsMenu(menu, inflater);
        Logger.warn("AlarmPrefFragment", "onCreateOptionsMenu");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.warn("AlarmPrefFragment", "onOptionsItemSelected, item: " + item);
        // Clears the whole default SharedPreferences file, not just this screen's keys. commit()
        // is synchronous, so the reload below already sees the cleared values. Reloading creates
        // new Preference objects, so the screen's setup and listeners run again.
        if(item.getItemId() == R.id.menu_reset) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
            editor.clear();
            editor.commit();
            // A null root key loads the whole timelapse_pref hierarchy, the same way the first
            // load does.
            onCreatePreferences(null, null);
            setupPreferenceListeners();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the preference list view, and the gray background is set on the
        // root it returns.
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        fragmentView.setBackgroundColor(Color.GRAY);

        return fragmentView;
    }

    /**
     * Called by the base class during fragment creation and again from the reset menu. It wires
     * the call section, the carputer link, the sound icon and the call-alarm switch. The
     * audio-choice, preview, test-call and text-field listeners are attached in
     * setupPreferenceListeners instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.debug("AlarmPrefFragment", "::onCreatePreferences");
        setPreferencesFromResource(R.xml.timelapse_pref, rootKey);

        // When phoneCallHelper is still null, the call section stays visible here, and onResume
        // disables and hides it later.
        if(phoneCallHelper != null && !phoneCallHelper.isCallSupported()) {
            Preference preference = findPreference(getString(R.string.pref_call));
            if(preference != null)
                preference.setVisible(false);
        }

        Preference prefUseCarputer = findPreference(getString(R.string.pref_use_carputer));
        if(prefUseCarputer != null) {
            // Returning true marks the click as handled, so the base class does not handle it
            // further.
            prefUseCarputer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Logger.debug("AlarmPrefFragment", "onPreferenceClick , preference: " + preference);
                    if(navController != null)
                        navController.navigate(R.id.carputerSettingsFragment);
                    return true;
                }
            });
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        Preference soundAlarmPref = findPreference(getString(R.string.pref_sound_alarm_key));
        if(soundAlarmPref != null) {
            // A missing key reads as true, so on a fresh install the row shows the volume-up icon.
            boolean soundAlert = sharedPreferences.getBoolean(getString(R.string.pref_sound_alarm_key), true);
            if(soundAlert)
                soundAlarmPref.setIcon(R.drawable.ic_baseline_volume_up_48);
            else soundAlarmPref.setIcon(R.drawable.ic_baseline_volume_off_48);
            // The change listener runs before the new value is saved, so the icon is chosen from
            // newValue instead of from the preferences. Returning true lets the value be saved.
            soundAlarmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean state = (boolean)newValue;
                    if(state)
                        preference.setIcon(R.drawable.ic_baseline_volume_up_48);
                    else preference.setIcon(R.drawable.ic_baseline_volume_off_48);
                    return true;
                }
            });
        }

        Preference preference = findPreference(getString(R.string.pref_call_alarm));
        if(preference != null) {
            // Turning the alert on needs phone-state permission. If it is already granted,
            // listening starts at once. If not, a request is made and the change is rejected, so
            // the switch stays off. The launcher only starts listening on a grant and does not
            // change the stored switch value.
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean alert = (boolean)newValue;
                    if(alert) {
                        if(permissionHelper.hasPhoneStatePermission()) {
                            if(phoneCallHelper != null)
                                phoneCallHelper.startListening();
                        } else {
                            permissionHelper.requestPhoneStatePermission(readPhoneStatePermLauncher, new PermissionRationale() {
                                @Override
                                public void showRationale(String[] permissions) {
                                    showPhoneStateSnackbar(permissions);
                                }
                            });
                            return false;
                        }
                    } else if(phoneCallHelper != null)
                        phoneCallHelper.stopListening();
                    return true;
                }

                // Rationale for the call-alarm request. The Retry action sends a new request to
                // the same launcher, so its result also arrives in readPhoneStatePermLauncher.
                private void showPhoneStateSnackbar(String[] permissions) {
                    Logger.debug("AlarmPrefFragment", "Snackbar");
                    // Snackbar.make needs the fragment's view to exist, so this only works while
                    // the view is attached.
                    Snackbar.make(getView(), R.string.phone_state_perm_retry, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, v -> onRetryReadPhoneState(permissions, v))
                            .show();
                }

                private void onRetryReadPhoneState(String[] permissions, View v) {
                    permissionHelper.requestPermissionsIfNeeded(permissions, readPhoneStatePermLauncher, null);
                }
            });
        }
    }

    /**
     * Called by the custom-audio row. If storage permission is held, the picker opens. Otherwise a
     * request goes to audioPermissionLauncher, whose callback only logs and forwards the result to
     * permissionHelper.
     */
    public void onClickedSelectAudio() {
        final Activity activity = getActivity();
        if(activity == null || activity.isFinishing())
            return;

        String[] perms = PermissionHandler.getStoragePermissions();
        if(permissionHelper.hasPermissions(perms)) {
            launchAudioPicker();
        } else {
            permissionHelper.requestPermissionsIfNeeded(perms, audioPermissionLauncher, new PermissionRationale() {
                @Override
                public void showRationale(String[] permissions) {
                    showRetryAudioPermissionSnackbar(permissions);
                }
            });
        }
    }

    /**
     * Retry handler for the snackbar from onClickedSelectAudio. It sends the same permissions back
     * through audioPermissionLauncher.
     */
    private void onRetryAudioPermissionClick(String[] permissions, View view) {
        permissionHelper.requestPermissionsIfNeeded(permissions, audioPermissionLauncher, null);
    }

    /**
     * Rationale for the request made in onClickedSelectAudio.
     */
    private void showRetryAudioPermissionSnackbar(String[] permissions) {
        Logger.debug("AlarmPrefFragment", "Snackbar");
        Snackbar.make(getView(), R.string.audio_perm_retry, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, v -> onRetryAudioPermissionClick(permissions, v))
                .show();
    }

    /**
     * Rationale for the request made in onAudioFileSelected. Its Retry action also sends the
     * request through audioPermissionLauncher.
     */
    private void showAudioPermissionSnackbar(String[] permissions) {
        Logger.debug("AlarmPrefFragment", "Snackbar");
        Snackbar.make(getView(), R.string.audio_perm_retry, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, v -> onRetryAudioPermission(permissions, v))
                .show();
    }

    private void onRetryAudioPermission(String[] permissions, View view) {
        permissionHelper.requestPermissionsIfNeeded(permissions, audioPermissionLauncher, null);
    }

    /**
     * Checks storage permission again before copying. With permission, it copies the file, checks
     * that the copy can be read, stores its file URI and refreshes the custom row and the player.
     * Without permission, the picked URI is dropped and only a permission request is made.
     */
    private void onAudioFileSelected(Uri selectedUri) {
        Logger.warn("AlarmPrefFragment", "audioFileSelected: " + selectedUri);
        String[] perms = PermissionHandler.getStoragePermissions();
        boolean hasPermissions = permissionHelper.hasPermissions(perms);
        if(hasPermissions) {
            Logger.debug("AlarmPrefFragment", "hasPermissions: " + hasPermissions);
            File audio = copyAudioToAppStorage(selectedUri);
            Logger.debug("AlarmPrefFragment", "audio: " + audio);
            if(audio != null && audio.canRead()) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                // File.toURI gives a "file:" URI for the copy, ending in files/audio/audio_01.
                // Uri.parse then getPath later turns it back into that filesystem path, which
                // createMediaPlayerAsync reads.
                String uriString = audio.toURI().toString();
                Logger.debug("AlarmPrefFragment", "uriString2: " + uriString);
                editor.putString(appContext.getString(R.string.pref_audio_alarm_uri_key), uriString);
                // apply writes to disk later, but the in-memory value changes at once, so
                // updateCustomAudioFileButton below reads the new URI.
                editor.apply();
                updateCustomAudioFileButton(true);
            } else {
                // When the copy fails, audio is null and the message ends in "null".
                toastCallback.onMessage("cannot read audio file " + audio);
                Logger.error("AlarmPrefFragment", "cannot read audio file " + audio);
            }
        } else {
            PermissionRationale permissionRationale = new PermissionRationale() {
                @Override
                public void showRationale(String[] permissions) {
                    showAudioPermissionSnackbar(permissions);
                }
            };
            permissionHelper.requestPermissionsIfNeeded(perms, audioPermissionLauncher, permissionRationale);
        }
    }

    /**
     * Copies the picked audio into internal storage so the alarm no longer depends on the content
     * URI. Every pick overwrites the same audio_01 file. It returns the file, or null when the
     * activity is gone or any step throws.
     */
    private File copyAudioToAppStorage(Uri selectedUri) {
        if(activity == null || activity.isFinishing())
            return null;

        FileOutputStream outputStream;
        Logger.debug("AlarmPrefFragment", "copyFile: " + selectedUri);
        Logger.debug("AlarmPrefFragment", "copyFile: " + selectedUri.getPath());
        File audioDir;
        try {
            // The return value of mkdirs is not checked. If the folder can't be created, the
            // FileOutputStream below throws FileNotFoundException, which the first catch handles.
            audioDir = new File(requireContext().getFilesDir(), "audio");
            if(!audioDir.exists())
                audioDir.mkdirs();
            File dest = new File(audioDir, "audio_01");
            Logger.error("AlarmPrefFragment", "921");
            // openInputStream throws FileNotFoundException when the provider can't open the URI,
            // which ends in the first catch and a null result.
            InputStream in = activity.getContentResolver().openInputStream(selectedUri);
            Logger.error("AlarmPrefFragment", "924");
            outputStream = new FileOutputStream(dest);
            Logger.error("AlarmPrefFragment", "925");
            // Copies in 1 KB chunks and writes only len bytes each time. For example, a 2500-byte
            // file is written as 1024, 1024 and then 452 bytes.
            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            in.close();
            // write the output file
            outputStream.flush();
            // close the streams
            outputStream.close();
            return dest;
        } catch (FileNotFoundException e) {
            Logger.error("AlarmPrefFragment", "939");
            Logger.error("AlarmPrefFragment", e.getMessage());
        } catch(Exception e) {
            Logger.error("AlarmPrefFragment", "943");
            Logger.error("AlarmPrefFragment", e.getMessage());
        }
        return null;
    }

    /**
     * Retry handler for the phone-state snackbar that onClickedTestCall shows. The result goes to
     * readPhoneStatePermLauncher.
     */
    private void onReadPhoneStateRetry(String[] permissions, View view) {
        permissionHelper.requestPermissionsIfNeeded(permissions, readPhoneStatePermLauncher, null);
    }

    private void showReadPhoneStateSnackbar(String[] permissions) {
        Logger.debug("AlarmPrefFragment", "Snackbar");
        Snackbar.make(getView(), R.string.phone_state_perm_retry, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, v -> onReadPhoneStateRetry(permissions, v))
                .show();
    }

    /**
     * Returns the last path segment of the URI. For the stored copy that is "audio_01".
     */
    private String getFileDisplayName(Uri selectedUri) {
        Logger.debug("AlarmPrefFragment", "getFileDisplayName: " + selectedUri);
        File f = new File(selectedUri.getPath());
        return f.getName();
    }

    /**
     * Refreshes the custom-audio row from the stored URI. An empty stored value leaves the row
     * unchanged and returns false. Otherwise the title becomes "<title>: audio_01", and the method
     * returns true when the row exists. With updateMediaPlayer set, the player is also switched to
     * that file.
     */
    private boolean updateCustomAudioFileButton(boolean updateMediaPlayer) {
        Logger.debug("AlarmPrefFragment", "updateCustomAudioFileButton, resetMediaPlayer: " + updateMediaPlayer);
        String uriString = PreferenceManager.getDefaultSharedPreferences(appContext).getString(appContext.getString(R.string.pref_audio_alarm_uri_key), "");
        Logger.debug("AlarmPrefFragment", "uriString: " + uriString);
        if(!uriString.isEmpty()) {
            if(updateMediaPlayer)
                resetMediaPlayerWithAudio(Uri.parse(uriString));

            Preference alarmAudio = findPreference(getString(R.string.pref_audio_alarm_uri_display_key));
            if(alarmAudio != null) {
                String fname = getFileDisplayName(Uri.parse(uriString));
                Logger.debug("AlarmPrefFragment", "fname: " + fname);
                if(fname != null) {
                    alarmAudio.setTitle(getString(R.string.pref_audio_alarm_uri_display_title) + ": " + fname);
                    return true;
                }
                // Reached only when getFileDisplayName returns null. The title then falls back to
                // the empty-state text.
                alarmAudio.setTitle(R.string.pref_audio_alarm_uri_display_title_empty);
            }
        }
        return false;
    }

    /**
     * Chooses the bundled sound from the pref_audio_type_key list: the pref_audio_type_2 value
     * gives alarm_01, and any other value gives alarm_04. It can switch the player to that sound
     * and titles the preview row with the text after the URI's last '/'. It always returns false.
     */
    private boolean updateRingtonePreference(boolean updateMediaPlayer) {
        String display;
        Uri audioUri;
        // There is no null check here, so timelapse_pref must contain this list and the list must
        // have a value.
        ListPreference list = findPreference(getString(R.string.pref_audio_type_key));
        if(list.getValue().contentEquals(getString(R.string.pref_audio_type_2))) {
            audioUri = RingtoneUriProvider.getRingtoneUri(appContext, R.raw.alarm_01);
        } else {
            audioUri = RingtoneUriProvider.getRingtoneUri(appContext, R.raw.alarm_04);
        }

        if(updateMediaPlayer)
            resetMediaPlayerWithAudio(audioUri);

        Preference alarmRingtone = findPreference(getString(R.string.pref_audio_alarm_uri_display_key_2));
        if(alarmRingtone != null) {
            String srcLocation = audioUri.toString();
            // For a URI ending in "/x" the title shows "x". A URI with no '/' is shown whole.
            int ringtoneIndex = srcLocation.lastIndexOf('/');
            if(ringtoneIndex != -1) {
                display = srcLocation.substring(ringtoneIndex + 1);
            } else display = srcLocation;

            alarmRingtone.setTitle(getString(R.string.pref_audio_alarm_uri_display_title_2) + ": " + display);
        }
        return false;
    }

    /**
     * Shows one group of rows and hides the other. The bundled-sound list and its preview show
     * when visible is false, and the custom picker and its preview show when it is true. All four
     * keys must exist, because the lookups are not null-checked.
     */
    private void setCustomAudioVisibility(boolean visible) {
        findPreference(getString(R.string.pref_audio_alarm_uri_display_key_2)).setVisible(!visible);
        findPreference(getString(R.string.pref_audio_type_key)).setVisible(!visible);
        findPreference(getString(R.string.pref_custom_audio_alarm_key)).setVisible(visible);
        findPreference(getString(R.string.pref_audio_alarm_uri_display_key)).setVisible(visible);
    }

    /**
     * Called from onViewCreated and after a reset. The pref_alerts_key list sets the mode: its
     * pref_audio_type_3 value means custom audio. Setup only syncs titles and visibility, with no
     * player reset, because the player is built later in onResume.
     */
    private void setupPreferenceListeners() {
        ListPreference audioTypesPref = findPreference(getString(R.string.pref_alerts_key));
        if(audioTypesPref != null) {
            String alertType = audioTypesPref.getValue();
            if(alertType.contentEquals(getString(R.string.pref_audio_type_3))) {
                updateCustomAudioFileButton(false);
                setCustomAudioVisibility(true);
            } else  {
                updateRingtonePreference(false);
                setCustomAudioVisibility(false);
            }
            // Runs before the new mode is saved. Returning false keeps the previous mode.
            audioTypesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String customAudioPrefValue = getString(R.string.pref_audio_type_3);
                    if(((String)newValue).contentEquals(customAudioPrefValue)) {
                        // Before Android Q, choosing custom audio without READ_EXTERNAL_STORAGE
                        // rejects the change and offers a Retry that requests storage permission.
                        // On Q and later, no permission is checked here.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !permissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Logger.debug("AlarmPrefFragment", "Snackbar");
                            Snackbar.make(getView(), requireActivity().getString(R.string.perm_read_external_storage), Snackbar.LENGTH_SHORT)
                                    .setAction(R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PermissionRationale permissionRationale = new PermissionRationale() {
                                            @Override
                                            public void showRationale(String[] permissions) {
                                                permissionHelper.requestStoragePermissions(audioPermissionLauncher, null);
                                            }
                                        };
                                        permissionHelper.requestStoragePermissions(audioPermissionLauncher, permissionRationale);
                                    }
                                })
                                    .show();
                            return false;
                        } else {
                            // Switching to custom points the player at the stored file, if one
                            // exists, and shows the custom rows.
                            updateCustomAudioFileButton(true);
                            setCustomAudioVisibility(true);
                        }
                    } else {
                        // Switching away from custom points the player back at the bundled sound
                        // chosen by pref_audio_type_key.
                        updateRingtonePreference(true);
                        setCustomAudioVisibility(false);
                    }
                    return true;
                }
            });
        }

        Preference alarmRingtone = findPreference(getString(R.string.pref_audio_alarm_uri_display_key_2));
        if(alarmRingtone != null) {
            alarmRingtone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Logger.debug("AlarmPrefFragment", "onPreferenceClick , preference: " + preference);
                    // In silent or vibrate mode the click is still consumed, but no sound plays.
                    // Otherwise each click toggles play and pause.
                    if(!isPhoneSilent()) {
                        onClickedPlay();
                    }
                    return true;
                }
            });
        }

        Preference alarmAudio = findPreference(getString(R.string.pref_audio_alarm_uri_display_key));
        if(alarmAudio != null) {
            alarmAudio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Logger.debug("AlarmPrefFragment", "onPreferenceClick , preference: " + preference);
                    // The custom-audio preview follows the same ringer rule as the bundled
                    // preview, and both use the single shared mediaPlayer.
                    if(!isPhoneSilent()) {
                        onClickedPlay();
                    }
                    return true;
                }
            });
        }

        Preference audioAlarmUriPref = findPreference(getString(R.string.pref_custom_audio_alarm_key));
        if(audioAlarmUriPref != null) {
            audioAlarmUriPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Logger.debug("AlarmPrefFragment", "onPreferenceClick , preference: " + preference);
                    // Tapping this row starts the permission check and the picker. The selected
                    // file comes back through onActivityResult.
                    onClickedSelectAudio();
                    return true;
                }
            });
        }

        Preference testCallPref = findPreference(getString(R.string.pref_test_call_key));
        if(testCallPref != null) {
            testCallPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onClickedTestCall();
                    return true;
                }
            });
        }

        // Not null-checked, so the phone-number preference must be in the XML. The phone keypad
        // only affects input. The listener below is what rejects an empty number, so the previous
        // number stays stored.
        EditTextPreference phoneNumberPref = findPreference(getString(R.string.pref_args_key));
        phoneNumberPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        });
        phoneNumberPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(((String)newValue).isEmpty()) {
                    return false;
                }
                return true;
            }
        });

        // Also not null-checked. An empty value, or one that doesn't fit an int, is rejected. For
        // example, "30" is saved, while "3000000000" makes parseInt throw and is rejected. A value
        // that is not a String passes without checks.
        EditTextPreference callLengthPref = findPreference(getString(R.string.pref_call_length_key));
        callLengthPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        });
        callLengthPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.debug("AlarmPrefFragment", "onPreferenceChange , preference: " + preference + ", newValue: " + newValue);
                if(newValue instanceof String) {
                    String value = (String)newValue;
                    if(value.isEmpty())
                        return false;
                    else {
                        try {
                            Integer.parseInt(value);
                        } catch(NumberFormatException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Opens a picker for audio from the external MediaStore collection. Its result comes back to
     * onActivityResult with request code 2005. If no app can handle the intent, the case is logged
     * to Crashlytics and a toast is shown.
     */
    private void launchAudioPicker() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(activity.getPackageManager()) != null)
            startActivityForResult(intent, 2005);
        else {
            FirebaseCrashlytics.getInstance().log("device has no app that handles audio selection");
            ToastFactory.createSafeToast(activity, "Your device has no app that handles audio selection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the preview player and ringer receiver and registers the preference listener. onPause
     * undoes each of these, so anything registered here needs a matching removal there.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("AlarmPrefFragment", "in onResume");

        // The mode comes from pref_alerts_key, the same list that setupPreferenceListeners reads.
        ListPreference audioTypesPref = findPreference(getString(R.string.pref_alerts_key));
        boolean useCustomAudio = false;
        if(audioTypesPref != null)
            useCustomAudio = audioTypesPref.getValue().contentEquals(getString(R.string.pref_audio_type_3));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String uriString = sharedPreferences.getString(appContext.getString(R.string.pref_audio_alarm_uri_key), "");
        // The bundled sound the type list selects (alarm_01 or alarm_04, as in
        // updateRingtonePreference) is used when custom audio is not selected or no custom file
        // has been stored yet.
        if(!useCustomAudio || uriString.isEmpty()) {
            // If the stored pref_audio_type_key equals pref_audio_type_2, alarm_01 is used. Any
            // other value, including the "" default when nothing is stored, selects alarm_04.
            Uri audioUri = RingtoneUriProvider.getRingtoneUri(appContext, sharedPreferences.getString(appContext.getString(R.string.pref_audio_type_key), "")
                    .contentEquals(appContext.getString(R.string.pref_audio_type_2)) ? R.raw.alarm_01 : R.raw.alarm_04);
            if(audioUri != null)
                createMediaPlayerAsync(audioUri);
        } else {
            // In custom mode this is the "file:" URI that onAudioFileSelected saved.
            createMediaPlayerAsync(Uri.parse(uriString));
        }

        // Pauses the preview when the ringer switches to silent or vibrate. Nothing restarts
        // playback when the ringer returns to normal.
        ringerModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("AlarmPrefFragment", "RINGER_MODE_CHANGED_ACTION, " + audioManager.getRingerMode());
                boolean isSilent = isPhoneSilent();
                Logger.debug("AlarmPrefFragment", "mIsPhoneSilent: " + isSilent);
                if(isSilent && mediaPlayer != null) {
                    if(mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // A new receiver is registered on every pass here. onPause unregisters this same instance, so
        // the two must stay paired.
        activity.registerReceiver(ringerModeReceiver, intentFilter);

        // SharedPreferences keeps only a weak reference to registered listeners. Holding the
        // listener in a field keeps it alive while it is registered.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // With no helper or no call support, the call section is both disabled and hidden.
        if(phoneCallHelper == null || !phoneCallHelper.isCallSupported()) {
            disableCallCategory();
            setCallCategoryVisible(false);
        } else {
            // Listening starts again only when the permission is held and the call-alarm switch is
            // stored as on. A missing value counts as off.
            if(permissionHelper.hasPhoneStatePermission()) {
                // permission was granted
                if(sharedPreferences.getBoolean(appContext.getString(R.string.pref_call_alarm), false)) {
                    phoneCallHelper.startListening();
                }
            } else {
                Logger.warning("AlarmPrefFragment", "no PERMISSIONS_FOR_READ_PHONE_STATE");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.warning("AlarmPrefFragment", "onPause()");

        // The player is released here, and onResume builds a fresh one on the next pass.
        releaseMediaPlayer();

        activity.unregisterReceiver(ringerModeReceiver);
        // getDefaultSharedPreferences with the activity opens the same default file used with
        // appContext in onResume, so this removes the listener registered there.
        PreferenceManager.getDefaultSharedPreferences(activity)
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Mirrors the start condition used in onResume.
        if(phoneCallHelper != null && phoneCallHelper.isCallSupported())
            phoneCallHelper.stopListening();
    }

    @Override
    public void onStop() {
        Logger.warn("AlarmPrefFragment", "onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug("AlarmPrefFragment", "onViewCreated()");
        // The view must sit inside a navigation host for Navigation.findNavController to find a controller.
        navController = Navigation.findNavController(view);
        // Runs after onCreatePreferences has built the rows and before onResume, so the listeners
        // are attached before the screen is shown.
        setupPreferenceListeners();
    }

    /**
     * Stops the player if it is playing, releases it and clears the field, so later clicks and
     * receiver events find no player.
     */
    private void releaseMediaPlayer() {
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Vibrate counts as silent, so the preview stays quiet in both modes.
     */
    private boolean isPhoneSilent() {
        return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * Reloads only when the new URI differs from the current source; compareTo returning 0 means
     * equal. prepare() runs synchronously on the calling thread. With no player yet, it only logs,
     * and the choice takes effect when the next player is built in onResume.
     */
    private void resetMediaPlayerWithAudio(Uri audioUri) {
        Logger.debug("AlarmPrefFragment", "in resetMediaPlayerWithAudio:" + audioUri);
        if(mediaPlayer != null) {
            Uri oldAudioUri = mediaPlayer.getSourceUri();
            Logger.debug("AlarmPrefFragment", "oldAudioUri: " + oldAudioUri);
            if(oldAudioUri == null || oldAudioUri.compareTo(audioUri) != 0) {
                Logger.debug("AlarmPrefFragment", "uri has changed !, resetting");
                // reset returns the player to its idle state, which MediaPlayer requires before
                // setDataSource can be called again.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(activity, audioUri);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else Logger.error("AlarmPrefFragment", "mMediaPlayer: " + mediaPlayer);
    }

    private void createMediaPlayerAsync(Uri audioUri) {
        Logger.error("AlarmPrefFragment", "createMediaPlayerAsync " + audioUri);
        // The player is built on a worker thread, so onResume does not wait for it. Until the
        // thread assigns mediaPlayer, onClickedPlay does nothing.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                UriMediaPlayer player = null;
                // This reads the URI path as a filesystem path, which works for the "file:" URIs
                // stored by onAudioFileSelected; a bundled sound's android.resource: URI is used as
                // it is. If that path can't be read, the bundled alarm_04 is used in its place. If
                // that also yields no player, the field is left unchanged.
                File f = new File(audioUri.getPath());
                if(f.canRead() || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(audioUri.getScheme())) {
                    player = UriMediaPlayer.create(appContext, audioUri);
                } else {
                    Logger.error("AlarmPrefFragment", "cannot read audio " + audioUri);
                    Uri ringtoneUri = RingtoneUriProvider.getRingtoneUri(appContext, R.raw.alarm_04);
                    if(ringtoneUri != null)
                        player = UriMediaPlayer.create(appContext, ringtoneUri);
                }

                if(player != null) {
                    player.setLooping(false);
                    // This assignment happens on the worker thread. The main thread reads the
                    // field from the click handlers and the ringer receiver.
                    mediaPlayer = player;
                    Logger.warning("AsyncTask", "set everything is normal");
                }
            }
        });
        t.start();
    }

    /**
     * Toggles the preview: it starts or resumes the player when it is not playing and pauses it
     * when it is. With no player yet, it returns without doing anything.
     */
    public void onClickedPlay() {
        Logger.warn("AlarmPrefFragment", "in onClickedPlay");
        if(mediaPlayer == null)
            return;

        if(!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            mediaPlayer.setLooping(false);
            Logger.warn("AlarmPrefFragment", "mMediaPlayer.start()");
        } else if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            Logger.warn("AlarmPrefFragment", "mMediaPlayer.pause()");
        }
    }

    /**
     * Disables the call section, if it exists, so its rows can't be changed.
     */
    private void disableCallCategory() {

        Preference callCategory = findPreference(getString(R.string.pref_call));
        if(callCategory != null) {
            callCategory.setEnabled(false);
        }
    }

    /**
     * Shows or hides the call section, if it exists. onCreatePreferences hides the same section
     * directly when calls are not supported.
     */
    private void setCallCategoryVisible(boolean visible) {
        Preference callCategory = findPreference(getString(R.string.pref_call));
        if(callCategory != null) {
            callCategory.setVisible(visible);
        }
    }

    /**
     * Reacts only to pref_audio_type_key. In that case it points the player and the bundled
     * preview title at the newly chosen sound. matches treats the key string as a regular
     * expression over the whole changed key. On newer Android versions, clear() from the reset
     * menu reports a null key, which the null check skips.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug("AlarmPrefFragment", "in onSharedPreferenceChanged, sharedPreferences: " + sharedPreferences + ", key:" + key);
            if(key != null) {
                // update media player
                if(key.matches(getString(R.string.pref_audio_type_key))) {
                    updateRingtonePreference(true);
                }
            }
        }
    };

    /**
     * registerForActivityResult must be called before the fragment is created, which a field
     * initializer guarantees. This launcher serves every storage-permission request on the screen.
     * It only logs each grant and passes the map to permissionHelper.
     */
    ActivityResultLauncher<String[]> audioPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) { handleResult(result); }

        public void handleResult(Map<String, Boolean> result) {
            Logger.debug("AlarmPrefFragment", "multiplePermissionLauncher::onActivityResult, result " + result);
            for(Map.Entry<String, Boolean> entry:result.entrySet()) {
                Logger.debug("AlarmPrefFragment", "permissionGranted for " + entry.getKey() + ": " + entry.getValue());
            }

            permissionHelper.onPermissionsResult(result);
        }
    });

    /**
     * Serves the call-alarm switch and the test call. On a full grant it starts listening whatever
     * the stored switch value is, and it does not continue the test call, so the user has to tap
     * the test call again.
     */
    ActivityResultLauncher<String[]> readPhoneStatePermLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) { handleResult(result); }

        public void handleResult(Map<String, Boolean> result) {
            Logger.debug("AlarmPrefFragment", "readPhoneStatePermLauncher::onActivityResult, result " + result);
            for(Map.Entry<String, Boolean> entry:result.entrySet()) {
                Logger.debug("AlarmPrefFragment", "permissionGranted for " + entry.getKey() + ": " + entry.getValue());
            }

            permissionHelper.onPermissionsResult(result);
            if(permissionHelper.areAllGranted(result)) {
                // permission was granted
                Logger.debug("AlarmPrefFragment", "yes grant for isGrantedForReadPhoneState");
                if(phoneCallHelper != null)
                    phoneCallHelper.startListening();
            } else {
                Logger.warning("AlarmPrefFragment", "no grant for isGrantedForReadPhoneState");
            }
        }
    });

    /**
     * On a full grant it calls onClickedTestCall again, so the test call continues through the
     * remaining checks without another tap.
     */
    ActivityResultLauncher<String[]> callPhonePermLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) { handleResult(result); }

        public void handleResult(Map<String, Boolean> result) {
            Logger.debug("AlarmPrefFragment", "callPhonePermLauncher::onActivityResult, result " + result);
            for(Map.Entry<String, Boolean> entry:result.entrySet()) {
                Logger.debug("AlarmPrefFragment", "permissionGranted for " + entry.getKey() + ": " + entry.getValue());
            }

            permissionHelper.onPermissionsResult(result);
            if(permissionHelper.areAllGranted(result)) {
                // permission was granted
                Logger.debug("AlarmPrefFragment", "yes grant for isGrantedForCallPhone");
                // we can try to perform a test
                onClickedTestCall();
            } else {
                Logger.warning("AlarmPrefFragment", "no grant for isGrantedForCallPhone");
            }
        }
    });

    /**
     * Checks each step in order and returns at the first one that fails: call support, phone-state
     * permission, CALL_PHONE permission, an active subscription, then a non-empty number. Only
     * when every check passes is the number dialed.
     */
    public void onClickedTestCall() {
        Logger.warn("AlarmPrefFragment", "onClickedTestCall()");
        if(!phoneCallHelper.isCallSupported()) {
            return;
        }

        if(!permissionHelper.hasPhoneStatePermission()) {
            PermissionRationale permissionRationale = new PermissionRationale() {
                @Override
                public void showRationale(String[] permissions) {
                    showReadPhoneStateSnackbar(permissions);
                }
            };
            permissionHelper.requestPhoneStatePermission(readPhoneStatePermLauncher, permissionRationale);
            return;
        }

        if(!permissionHelper.isCallPhoneGranted()) {
            Logger.warn("AlarmPrefFragment", "no phone call permission");
            permissionHelper.requestCallPhonePermission(callPhonePermLauncher, new PermissionRationale() {
                @Override
                public void showRationale(String[] permissions) {
                    Snackbar.make(AlarmPrefFragment.this.getView(), getString(R.string.phone_perm), Snackbar.LENGTH_LONG).setAction("Grant",new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            permissionHelper.requestCallPhonePermission(callPhonePermLauncher, null);
                        }
                    }).show();
                }
            });
            return;
        }

        // Without an active subscription no call is placed, and a SIM-not-ready toast is shown.
        boolean hasActiveSubscription = phoneCallHelper.hasActiveSubscription();
        if(!hasActiveSubscription) {
            ToastFactory.createToast(appContext, R.string.sim_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }

        EditTextPreference phoneNumberPref = findPreference(getString(R.string.pref_args_key));
        if (phoneNumberPref != null) {
            String phoneNumber = phoneNumberPref.getText();
            // getText is null when no number has been saved. An empty number can't be saved
            // through the listener above.
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                ToastFactory.createToast(activity, R.string.enter_cam_call_lua, Toast.LENGTH_SHORT).show();
            } else {
                if(phoneCallHelper != null) {
                    // we have a number, call it
                    phoneCallHelper.makeCall(this, phoneNumber);
                }
            }
        }
    }
}
