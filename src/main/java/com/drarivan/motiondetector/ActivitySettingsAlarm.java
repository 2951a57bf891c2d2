/*
 * Edits the alarm part of the app settings on one screen. onCreate takes the AlarmSettings object
 * from the App singleton, attaches listeners in setupControls and then fills the controls in
 * applySettings. Every listener writes its change straight into that shared object, and only Apply
 * or OK hand it to App and SettingsSaver. A preview MediaPlayer is built off the main thread on
 * each resume and released on each pause. A ringer-mode receiver registered over the same span
 * hides the play button while the phone is silent or on vibrate. Choosing an audio file first
 * passes a storage permission check, then a picker, and ends in onActivityResult.
 */
package com.drarivan.motiondetector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivan.motiondetector.core.AlarmSettings;
import com.drarivan.motiondetector.core.App;

import java.io.IOException;

public class ActivitySettingsAlarm extends Activity {

	/**
	 * Request codes that tell onActivityResult and onRequestPermissionsResult which request a
	 * result belongs to.
	 */
	private static final int PICK_CONTACT_CALL_REQUEST = 1001;
	private static final int PICK_CONTACT_TEXT_REQUEST = 1002;
	private static final int PICK_AUDIO_REQUEST = 1003;
	private static final int PERMISSION_REQUEST_STORAGE = 1005;
	
	/**
	 * A new receiver is created and registered in each onResume and unregistered in onPause, so
	 * one registration is live only while the screen is resumed.
	 */
	private BroadcastReceiver ringerModeReceiver;
	/**
	 * Preview player owned by this screen. It is null until prepareAlarmSound's task hands one
	 * over, and it is released and nulled again by releasePlayer.
	 */
	private MediaPlayer alarmPlayer = null;
	/**
	 * Static, so it outlives any one instance of the screen. The control listeners mutate whatever
	 * object getAlarmSettings returned, in place.
	 */
	private static AlarmSettings settings = null;
	private AudioManager audioManager = null;

	/**
	 * True from onStop until the next onStart. prepareAlarmSound's onPostExecute reads it to
	 * decide whether to keep a freshly built player.
	 */
	public boolean stopped;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_alarm);

        // Settings must be loaded before setupControls, because its listeners write into this
        // object. setupControls must run before applySettings, so any checkbox whose state changes
        // there also runs its listener and updates the dependent layouts.
        settings = App.getInstance().getSettings().getAlarmSettings();
 		setupControls();
 		applySettings(settings);
 		// Fetched after the controls are set up. It is first used by the ringer receiver, which is
 		// registered only in onResume.
 		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
 	}
	
	@Override
	protected void onStart() {
		stopped = false;
		super.onStart();
	}

	@Override
	protected void onResume() {
        super.onResume();
         
        // A new player is needed on each resume because onPause released the previous one.
        prepareAlarmSound();
        
        // Each resume starts with a new player that is not playing, so the button returns to its
        // play icon.
        final ImageView playButton = (ImageView) findViewById(R.id.imageButtonPlay);
        if(playButton != null) {
        	playButton.setImageResource(android.R.drawable.ic_media_play);
        }
        
        ringerModeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.debug("ActivitySettingsAlarm", "RINGER_MODE_CHANGED_ACTION, " + audioManager.getRingerMode());
				boolean isPhoneSilent = isPhoneSilent();
				Logger.debug("ActivitySettingsAlarm", "mIsPhoneSilent: " + isPhoneSilent);
				// Pauses only an active preview when the ringer switches to silent or vibrate. A
				// player that is not playing is left as it is.
				if(isPhoneSilent && alarmPlayer != null && alarmPlayer.isPlaying())
				{
					alarmPlayer.pause();
					playButton.setImageResource(android.R.drawable.ic_media_play);
				}
				// The button stays hidden for as long as the ringer is silent or on vibrate, so no
				// preview can start then.
				playButton.setVisibility(isPhoneSilent ? View.INVISIBLE : View.VISIBLE);
			}
		};
		IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		registerReceiver(ringerModeReceiver, intentFilter);  
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here pairs with prepareAlarmSound in onResume, so no player is kept while the
		// screen is paused.
		releasePlayer();
		unregisterReceiver(ringerModeReceiver);
	}
	@Override
	protected void onStop() {
		stopped = true;
		super.onStop();
	}
	
	/**
	 * Can be called repeatedly. Once the field is null, further calls do nothing.
	 */
	private void releasePlayer() {
		if(alarmPlayer != null) {
			if(alarmPlayer.isPlaying()){
				alarmPlayer.stop();
			}
			alarmPlayer.release();
			alarmPlayer = null;
		}
	}
	/**
	 * Handles three results by request code. The two contact picks read the phone number from the
	 * first row of the returned URI. The audio pick keeps a read grant, stores the URI and
	 * rebuilds the preview player. Results other than RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info("ActivitySettingsAlarm", "onActivityResult" + requestCode + ", resultCode: " + resultCode);
		if (requestCode == PICK_CONTACT_CALL_REQUEST) {
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				String[] projection = {Phone.NUMBER};
				Logger.info("ActivitySettingsAlarm", "come" );
				// Only the Phone.NUMBER column is requested, and only the first row is read.
				Cursor cursor = this.getContentResolver().query(contactData, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(Phone.NUMBER);
					String number = cursor.getString(columnIndex);
					EditText editTextCallNo = (EditText) findViewById(R.id.editTextCallNo);
					// Both the field and the settings are updated, because the field's editor
					// listener writes only when Done is pressed.
					editTextCallNo.setText(number);
					settings.setCallNumber(number);
				}
				// The cursor is closed even when it has no rows.
				if(cursor != null) {
					cursor.close();
				}
			}
		} else if (requestCode == PICK_CONTACT_TEXT_REQUEST) {
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				String[] projection = {Phone.NUMBER};
				// Same lookup as the call case, but it fills the SMS number field and setting.
				Cursor cursor = this.getContentResolver().query(contactData, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(Phone.NUMBER);
					String number = cursor.getString(columnIndex);
					EditText editTextSMSNo = (EditText) findViewById(R.id.editTextSMSNo);
					editTextSMSNo.setText(number);
					settings.setSmsNumber(number);
				}
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		else if (requestCode == PICK_AUDIO_REQUEST ) {
			if (resultCode == RESULT_OK) {
				Uri returnUri = data.getData();
				Logger.info("ActivitySettingsAlarm", "returnUri: " + returnUri);
				if(returnUri == null) {
					Logger.error("ActivitySettingsAlarm", "returnUri: NULL");
				}
				if(returnUri != null) {
					// The picker's read grant is taken as persistable (from KitKat on, where the
					// picker opens documents), so the stored URI can still be opened for playback
					// after the app restarts. Older releases grant to this app's own package.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						getContentResolver().takePersistableUriPermission(returnUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					else
						grantUriPermission(getPackageName(), returnUri , Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The display name also serves as a check that the URI can be queried. When it
					// comes back null, the URI is not stored and the setting stays unchanged.
					String name = getFileDisplayName(returnUri);
					TextView textViewAudioFilename = (TextView) findViewById(R.id.textViewAudioFilename);
					if(name != null) {
						settings.setAudioUri(returnUri);
						settings.setDefaultAudio(false);
						if(textViewAudioFilename != null) {
							textViewAudioFilename.setText("Audio file: " + name);
						}
						// The old player is released and a new one is built, so the preview plays
						// the file just chosen.
						releasePlayer();
						prepareAlarmSound();
					} else {
						if(textViewAudioFilename != null) {
							textViewAudioFilename.setText("Audio filename display error");
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds the preview player on a background thread, because MediaPlayer.create decodes the
	 * source before returning. It uses the stored audio URI when one is set and the bundled siren
	 * resource otherwise. create returns null when it fails, and in that case no player is adopted
	 * and alarmPlayer keeps its previous value.
	 */
	private void prepareAlarmSound() {
		new AsyncTask<Void, Void, Void>() {
			MediaPlayer player;
			@Override
			protected Void doInBackground(Void... params) {
				if(settings.getAudioUri() != null) {
					player = MediaPlayer.create(ActivitySettingsAlarm.this, settings.getAudioUri());
				}
				else {
					player = MediaPlayer.create(ActivitySettingsAlarm.this, R.raw.siren);
				}
				return null;
			}
			protected void onPostExecute(Void result) {
				if(player != null) {
					// If onStop ran while decoding, the new player is released, not adopted, so no
					// looping player is attached to a stopped screen. A player that an earlier task
					// handed over is released before this one takes its place.
					if(!stopped) {
						releasePlayer();
						alarmPlayer = player;
						alarmPlayer.setLooping(true);
					} else {
						Logger.warn("ActivitySettingsAlarm", "MediaPlayer was stopped while preparing");
						player.release();
					}
				}
			}
		}.execute();
	}

	/**
	 * Queries every column of the URI and returns DISPLAY_NAME from the first row. It returns null
	 * when the resolver gives no cursor or when any exception is thrown, for example from reading
	 * an empty cursor. The finally block closes the cursor on every path, including the return
	 * from inside the try.
	 */
	private String getFileDisplayName(Uri returnUri) {
		Logger.debug("ActivitySettingsAlarm", "getFileDisplayName: " + returnUri);
		Cursor returnCursor = null;
    	try {
	        returnCursor = getContentResolver().query(returnUri, null, null, null, null);
	        if(returnCursor != null) {
		        int nameIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
		        returnCursor.moveToFirst();
				return returnCursor.getString(nameIndex);
	        }
	        else {
	        	Logger.debug("ActivitySettingsAlarm", "returnCursor: " + returnCursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(returnCursor != null) {
				returnCursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Attaches listeners only. The values shown in the controls come from applySettings, which
	 * runs afterwards.
	 */
	private void setupControls()
	{
		LinearLayout layoutCall = (LinearLayout) findViewById(R.id.layoutPhoneCall);
		LinearLayout layoutSMS = (LinearLayout) findViewById(R.id.layoutSendSMS);
		
		final CompoundSeekbar compoundSeekbarTimeToTrigger = (CompoundSeekbar) findViewById(R.id.compoundSeekbarTimeToTrigger);
		compoundSeekbarTimeToTrigger.setTitle(getString(R.string.time_to_trigger_sec_));
		// The seek bar runs from 0 to max minus min, and progress is offset by the minimum. For
		// example, with a minimum of 5, progress 10 stores 15 and shows "15s".
		compoundSeekbarTimeToTrigger.setMax(AlarmSettings.getMaxTimeToTrigger() - AlarmSettings.getMinTimeToTrigger() );
		compoundSeekbarTimeToTrigger.setExplanation(getString(R.string.motion_time_period_to_start_alarm));
		compoundSeekbarTimeToTrigger.setMinTitle(AlarmSettings.getMinTimeToTrigger());
		compoundSeekbarTimeToTrigger.setMaxTitle(AlarmSettings.getMaxTimeToTrigger());

		compoundSeekbarTimeToTrigger.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Computed once for display, and the same sum is passed to the setter, so both
				// always agree.
				int time = AlarmSettings.getMinTimeToTrigger() + progress;
				settings.setTimeToTrigger(AlarmSettings.getMinTimeToTrigger() + progress);
				compoundSeekbarTimeToTrigger.setValueText(formatDuration(time));
			}
		});

		final CompoundSeekbar compoundSeekbarAlarmTime = (CompoundSeekbar) findViewById(R.id.compoundSeekbarAlarmPeriod);
		compoundSeekbarAlarmTime.setTitle(getString(R.string.alarm_period));
		compoundSeekbarAlarmTime.setMax(AlarmSettings.getMaxAlarmPeriod() - AlarmSettings.getMinAlarmPeriod() );
		compoundSeekbarAlarmTime.setExplanation(getString(R.string.alarm_period_exp));
		compoundSeekbarAlarmTime.setMinTitle(AlarmSettings.getMinAlarmPeriod());
		compoundSeekbarAlarmTime.setMaxTitle(AlarmSettings.getMaxAlarmPeriod());

		compoundSeekbarAlarmTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same offset scheme as the trigger time, using the alarm period bounds.
				int time = AlarmSettings.getMinAlarmPeriod() + progress;
				settings.setAlarmPeriod(AlarmSettings.getMinAlarmPeriod() + progress);
				compoundSeekbarAlarmTime.setValueText(formatDuration(time));
			}
		});

		final CheckBox checkBoxExecuteActions = (CheckBox) findViewById(R.id.checkBoxAlarmEnabled);
		checkBoxExecuteActions.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				settings.setAlarmEnabled(checkBoxExecuteActions.isChecked());
				// Enables or disables every view under the alarm items layout together with the
				// master checkbox.
				setEnabledRecursive(findViewById(R.id.layoyutAlarmItems), checkBoxExecuteActions.isChecked());
			}
		});

		final CheckBox checkBoxAlarmSound = (CheckBox) findViewById(R.id.checkBoxAlarmSound);
		// A click listener is used rather than a checked-change listener, so setChecked in
		// applySettings does not run it. That is why applySettings sets the drawable itself.
		checkBoxAlarmSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.setAlarmSoundEnabled(checkBoxAlarmSound.isChecked());
				if(checkBoxAlarmSound.isChecked()){
					((CheckBox) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_silent_mode_off, 0, 0, 0);
				}
				else {
					((CheckBox) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_silent_mode, 0, 0, 0);
				}
			}
		});

		// The call and SMS controls are wired up only on devices with telephony. Otherwise both
		// sections are hidden.
		if(hasTelephony())
		{
			final CheckBox checkBoxAlarmCall = (CheckBox) findViewById(R.id.CheckBoxAlarmCall);
			checkBoxAlarmCall.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					settings.setCallEnabled(buttonView.isChecked());
					if(isChecked) {
						// Enabling a call with an empty stored number only shows a hint. The call
						// stays enabled.
						if(settings.getCallNumber().length() == 0) {
							Toast.makeText(getBaseContext(), R.string.enter_target_phone_number, Toast.LENGTH_LONG).show();
						}
					}
					View layoutEnterCallNo = findViewById(R.id.layoutEnterCallNo);
					if(layoutEnterCallNo != null) {
						setEnabledRecursive(layoutEnterCallNo,  isChecked);
		        	}
				}
			});

			final EditText editTextCallNo = (EditText) findViewById(R.id.editTextCallNo);
			// A typed number is saved only when the keyboard's Done action fires, trimmed of
			// spaces. Returning false leaves the default Done handling to run as well.
			editTextCallNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textview, int actionId, KeyEvent event) {
					EditText editText = (EditText) textview;
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						String text = editText.getText().toString();
						text = text.trim();
						settings.setCallNumber(text);
					}
					return false;
				}
			});

			final CheckBox checkBoxAlarmSMS = (CheckBox) findViewById(R.id.CheckBoxAlarmSMS);
			checkBoxAlarmSMS.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					settings.setSmsEnabled(buttonView.isChecked());
					if(isChecked) {
						// Same empty-number hint as for calls, using the stored SMS number.
						if(settings.getSmsNumber().length() == 0) {
							Toast.makeText(getBaseContext(), R.string.enter_target_phone_number, Toast.LENGTH_LONG).show();
						}
					}
					LinearLayout layoutEnterSMSNo = (LinearLayout) findViewById(R.id.layoutEnterSMSNo);
					if(layoutEnterSMSNo != null) {
						setEnabledRecursive(layoutEnterSMSNo, isChecked);
		        	}
				}
			});

			final EditText editTextSMSNo = (EditText) findViewById(R.id.editTextSMSNo);
			// Same Done-only save as the call number field.
			editTextSMSNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textview, int actionId, KeyEvent event) {
					EditText editText = (EditText) textview;
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						String text = editText.getText().toString();
						text = text.trim();
						settings.setSmsNumber(text);
					}
					return false;
				}
			});
		}
		else {
			// Hidden with GONE, so these sections take no space in the layout.
			if(layoutCall != null){
				layoutCall.setVisibility(View.GONE);
			}
			if(layoutSMS != null){
				layoutSMS.setVisibility(View.GONE);
			}
		}
		final CheckBox savePictureOnMotion = (CheckBox) findViewById(R.id.checkBoxSavePictureOnMotion);
		savePictureOnMotion.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setSavePictureOnMotion(buttonView.isChecked());
			}
		});
	}
	
	/**
	 * Copies every value from s into the controls. Seek bar progress is the value minus its
	 * minimum. The call and SMS controls are filled only when telephony exists and are hidden and
	 * disabled otherwise. The audio label shows the bundled siren name or the display name looked
	 * up from the stored URI.
	 */
	private void applySettings(AlarmSettings s) {
	
		LinearLayout layoutCall = (LinearLayout) findViewById(R.id.layoutPhoneCall);
		LinearLayout layoutSMS = (LinearLayout) findViewById(R.id.layoutSendSMS);
		
		final CompoundSeekbar compoundSeekbarTimeToTrigger = (CompoundSeekbar) findViewById(R.id.compoundSeekbarTimeToTrigger);
		compoundSeekbarTimeToTrigger.setVisibility(View.VISIBLE);
		// Inverse of the listener's offset. For example, with a minimum of 5, a stored value of 15
		// becomes progress 10.
		compoundSeekbarTimeToTrigger.setProgress(s.getTimeToTrigger() - AlarmSettings.getMinTimeToTrigger());
		compoundSeekbarTimeToTrigger.setValueText(formatDuration(s.getTimeToTrigger()));

		final CompoundSeekbar compoundSeekbarAlarmTime = (CompoundSeekbar) findViewById(R.id.compoundSeekbarAlarmPeriod);
		compoundSeekbarAlarmTime.setProgress(s.getAlarmPeriod() - AlarmSettings.getMinAlarmPeriod());
		compoundSeekbarAlarmTime.setValueText(formatDuration(s.getAlarmPeriod()));

		final CheckBox checkBoxExecuteActions = (CheckBox) findViewById(R.id.checkBoxAlarmEnabled);
		// setChecked runs the checked-change listener only when the state actually changes. When
		// the box is already in that state, the dependent layout is not refreshed here.
		checkBoxExecuteActions.setChecked(s.isAlarmEnabled());

		final CheckBox checkBoxAlarmSound = (CheckBox) findViewById(R.id.checkBoxAlarmSound);
		checkBoxAlarmSound.setChecked(s.isAlarmSoundEnabled());
		if(s.isAlarmSoundEnabled()){
			checkBoxAlarmSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_silent_mode_off, 0, 0, 0);
		}
		else {
			checkBoxAlarmSound.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_silent_mode, 0, 0, 0);
		}

		if(hasTelephony())
		{
			final CheckBox checkBoxAlarmCall = (CheckBox) findViewById(R.id.CheckBoxAlarmCall);
			checkBoxAlarmCall.setChecked(s.isCallEnabled());
			EditText editTextCallNo = (EditText) findViewById(R.id.editTextCallNo);
			editTextCallNo.setText(s.getCallNumber());

			final CheckBox checkBoxAlarmSMS = (CheckBox) findViewById(R.id.CheckBoxAlarmSMS);
			checkBoxAlarmSMS.setChecked(s.isSmsEnabled());
			EditText editTextSMSNo = (EditText) findViewById(R.id.editTextSMSNo);
			editTextSMSNo.setText(s.getSmsNumber());

			// The checkboxes stay clickable, but each number-entry layout is enabled only when its
			// action is enabled.
			checkBoxAlarmCall.setEnabled(true);
			LinearLayout layoutEnterCallNo = (LinearLayout) findViewById(R.id.layoutEnterCallNo);
			if(layoutEnterCallNo != null) {
				setEnabledRecursive(layoutEnterCallNo, s.isCallEnabled());
        	}
			checkBoxAlarmSMS.setEnabled(true);
			LinearLayout layoutEnterSMSNo = (LinearLayout) findViewById(R.id.layoutEnterSMSNo);
			if(layoutEnterSMSNo != null) {
				setEnabledRecursive(layoutEnterSMSNo, s.isSmsEnabled());
        	}
		}
		else {
			if(layoutCall != null){
				layoutCall.setVisibility(View.GONE);
				// Disabled as well as hidden, so no child view in these sections stays enabled.
				setEnabledRecursive(layoutCall, false);
			}
			if(layoutSMS != null){
				layoutSMS.setVisibility(View.GONE);
				setEnabledRecursive(layoutSMS, false);
			}
		}
		final CheckBox savePictureOnMotion = (CheckBox) findViewById(R.id.checkBoxSavePictureOnMotion);
		savePictureOnMotion.setChecked(s.isSavePictureOnMotion());
		
		TextView textViewAudioFilename = (TextView) findViewById(R.id.textViewAudioFilename);
		// The default sound needs no lookup. A custom URI is queried again on each call, and a
		// failed query shows an error label.
		if(s.isDefaultAudio()) {
			if(textViewAudioFilename != null) {
				textViewAudioFilename.setText("Audio file: siren.mp3");
			}
		} else {
			String name = getFileDisplayName(s.getAudioUri());
			if(name != null) {
				if(textViewAudioFilename != null) {
					if(s.isDefaultAudio()) {
						textViewAudioFilename.setText("Audio file: siren.mp3");
					} else {
						textViewAudioFilename.setText("Audio file: " + name);
					}
				}
			} else {
				if(textViewAudioFilename != null) {
					textViewAudioFilename.setText("Audio filename display error");
				}
			}
		}
	}

	/**
	 * Resets the settings and the controls. An existing player is then reset and prepared
	 * synchronously on the main thread with the URI from the reset settings. An IOException from
	 * that is only printed, and the player is left unprepared.
	 */
	public void onClickedSetDefaults(View view) {
		settings.setDefaults();
		applySettings(settings);
		if(alarmPlayer != null) {
			alarmPlayer.reset();
			try {
				alarmPlayer.setDataSource (this, settings.getAudioUri());
				alarmPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Toast.makeText(getBaseContext(), getString(R.string.settings_default), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only warns when there are unsaved edits. The edited values are not reverted in the settings
	 * object before finishing.
	 */
	public void onCancelClicked(View view) {
 		if(settings.isChanged()) {
 			Toast.makeText(getBaseContext(), getString(R.string.changes_not_saved), Toast.LENGTH_LONG).show();
 		}
		finish();
	}

	/**
	 * Asks for a phone-number entry. The result comes back to onActivityResult under the call
	 * request code.
	 */
	public void onClickedContactToCall(View v) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contactPickerIntent.setType(Phone.CONTENT_ITEM_TYPE);
		startActivityForResult(contactPickerIntent, PICK_CONTACT_CALL_REQUEST);
	}
	
	public void onClickedContactToText(View v) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contactPickerIntent.setType(Phone.CONTENT_ITEM_TYPE);
		startActivityForResult(contactPickerIntent, PICK_CONTACT_TEXT_REQUEST);
	}

	/**
	 * Hands the settings to App, saves them and clears the changed flag, so a later Cancel shows
	 * no warning. Nothing happens when the settings are unchanged.
	 */
	public void onApplyClicked(View v) {
 		if(settings.isChanged()) {
 			App.getInstance().setAlarmSettings(settings);
 			SettingsSaver.save(this, settings);
 			settings.setChanged(false);
 			
			Toast.makeText(getBaseContext(), getString(R.string.settings_changed), Toast.LENGTH_LONG).show();
 		}
	}
	
	/**
	 * Saves like Apply but leaves the changed flag as it is, then finishes whether or not anything
	 * was saved.
	 */
	public void onOKClicked(View v) {
 		if(settings.isChanged()) {
 			App.getInstance().setAlarmSettings(settings);
 			SettingsSaver.save(this, settings);
 			Toast.makeText(getBaseContext(), getString(R.string.settings_changed), Toast.LENGTH_LONG).show();
 		}
		finish();
	}

	/**
	 * Toggles between start and pause. It does nothing until prepareAlarmSound has handed over a
	 * player.
	 */
	public void onClickedPlay(View v) {
		if(alarmPlayer != null) {
			if(!alarmPlayer.isPlaying())
			{
				alarmPlayer.start();
				final ImageView playButton;
				playButton = (ImageView) findViewById(R.id.imageButtonPlay);
				if(playButton != null) {
					playButton.setImageResource(android.R.drawable.ic_media_pause);
					// The completion listener is set only when the button exists. It puts the play
					// icon back when playback completes.
					alarmPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							playButton.setImageResource(android.R.drawable.ic_media_play);
						}
					});
				}
			}
			else {
				alarmPlayer.pause();
				ImageView playButton = (ImageView) findViewById(R.id.imageButtonPlay);
				if(playButton != null) {
					playButton.setImageResource(android.R.drawable.ic_media_play);
				}
			}
		}
	}
	
	/**
	 * Splits seconds into minutes and remainder and leaves out any zero part. For example, 125
	 * gives min 2 and secs 5, so "2m 5s". 60 gives "1m " with a trailing space, and 0 gives "0:0".
	 */
	private String formatDuration(int secs) {
		int min = secs / 60;
		secs = secs - min * 60;
		String out = "";
		if(min == 0 && secs == 0) {
			out = "0:0";
		} else {
			if(min != 0) {
				out = Integer.toString(min) + "m ";
			}
			if(secs != 0) {
				out += Integer.toString(secs) + "s";
			}
		}
		return out;
	}
	
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		// A null package manager is treated as no telephony.
		PackageManager pm = getBaseContext().getPackageManager();
		if (pm == null) {
			hasTelephony = false;
		} else {
			hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}
		return hasTelephony;
	}

	/**
	 * Vibrate counts as silent too, so the play button is hidden in both modes.
	 */
	private boolean isPhoneSilent() {
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
		audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
	}
	    
	public static Uri getResourceUri(Context context, int resId) {
		
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
		"://" + context.getResources().getResourcePackageName(resId)
		+ '/' + context.getResources().getResourceTypeName(resId)
		+ '/' + context.getResources().getResourceEntryName(resId) );
	}
	
	public void onClickedSelectAudioFile(View v) {
		// The picker opens only after the storage permission check passes, either at once or from
		// onRequestPermissionsResult.
		requestStoragePermission();
	}


    private void openAudioPicker(){
		Intent intent = new Intent();
		intent.setType("audio/*");
		// ACTION_OPEN_DOCUMENT from KitKat on returns document URIs whose read grant
		// onActivityResult can take as persistable.
		intent.setAction(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(Intent.createChooser(intent, "Select Audio "), PICK_AUDIO_REQUEST);
	}


	/**
	 * Opens the picker at once when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it
	 * requests the permission, first showing a rationale dialog when the platform asks for one. In
	 * both request paths the outcome arrives in onRequestPermissionsResult under
	 * PERMISSION_REQUEST_STORAGE.
	 */
	private void requestStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
            openAudioPicker();

		} else {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// once the user continues from the dialog.

				Logger.info("ActivitySettingsAlarm", "shouldShowRequestPermissionRationale");
                // The dialog has only a continue button. Dismissing it some other way makes no
                // request, and the picker does not open.
                new AlertDialog.Builder(this).setMessage(R.string.permission_rationale_storage_audiofile)
                        .setPositiveButton(R.string.mycontinue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.info("ActivitySettingsAlarm", "onClick");
                                ActivityCompat.requestPermissions(ActivitySettingsAlarm.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_REQUEST_STORAGE);
                            }
                        }).show();

			} else {
				// No explanation needed, we can request the permission.
				Logger.info("ActivitySettingsAlarm", "requestPermissions");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSION_REQUEST_STORAGE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Logger.info("ActivitySettingsAlarm", "onRequestPermissionsResult: " + requestCode);
		switch (requestCode) {
			case PERMISSION_REQUEST_STORAGE:
				// An empty result array, as when the request is interrupted, is treated the same
				// as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openAudioPicker();

				} else {
					Toast.makeText(this, R.string.permission_denied_camera, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * Walks the view tree depth first and sets the same enabled state on the given view and every
	 * descendant.
	 */
	private static void setEnabledRecursive(View v, boolean enabled) {
	    v.setEnabled(enabled);
	    if(v instanceof ViewGroup) {
	       ViewGroup parent = (ViewGroup) v;
	       for (int i = 0; i < parent.getChildCount(); i++) {
	          setEnabledRecursive(parent.getChildAt(i), enabled);
	       }
	    }
	}
}
