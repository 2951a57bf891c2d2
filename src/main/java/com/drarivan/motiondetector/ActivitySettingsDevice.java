/*
 * Shows and edits the per-device options: the motion rectangle and motion history overlays, the
 * Wi-Fi NSD switch, shake sensitivity and, on devices with two cameras, which camera to use.
 * onCreate fetches the device settings from App. initCheckBoxes copies them into the controls and
 * attaches listeners, and the click handlers write each change back into that same settings
 * object. Nothing is persisted until Apply or OK passes the object to App and SettingsSaver;
 * Cancel closes the screen without saving.
 */
package com.drarivan.motiondetector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.drarivan.motiondetector.settings.App;
import com.drarivan.motiondetector.settings.DeviceSettings;

/**
 * Device specific settings.
 * Related layout: activity_settings_device.xml
 * */
public class ActivitySettingsDevice extends Activity {

	/**
	 * Static and reassigned in every onCreate; all handlers and listeners below read and write
	 * through this one field.
	 */
	private static DeviceSettings deviceSettings = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_device);
		
		// Must be set before initCheckBoxes, which reads it for every control.
		deviceSettings = App.getInstance().getSettings().getDeviceSettings();
		
		initCheckBoxes();

		Logger.debug("ActivitySettingsDevice", "extra: "  + getIntent().getBooleanExtra("isPurchasedWifiNsd", false));
		View wifiNsdCheckbox = findViewById(R.id.checkBoxWifiNSD);
		// A missing isPurchasedWifiNsd extra counts as false, so the NSD box is hidden unless the
		// launching intent sets it to true.
		if(getIntent().getBooleanExtra("isPurchasedWifiNsd", false)) {
			wifiNsdCheckbox.setVisibility(View.VISIBLE);
		} else {
			wifiNsdCheckbox.setVisibility(View.GONE);
			
		}

		if (!"prod".contains("prod")) {
			Toast.makeText(
					this, 
					getIntent().getBooleanExtra("isPurchasedWifiNsd", false) ? "purchase" : "stingy", 
					Toast.LENGTH_SHORT
				).show();
		}
		
	}
	
	@SuppressLint("NewApi")
	private void initCheckBoxes() {
		
		// Each checkbox takes both its checked state and its left icon from the settings, so icon
		// and box agree from the start; onClickedCheckboxes keeps them in step afterwards.
		CheckBox cbox = (CheckBox)this.findViewById(R.id.CheckBoxMotionRectangles);
		cbox.setChecked(deviceSettings.isShowMotionRectangles());
		if (deviceSettings.isShowMotionRectangles()) {
			cbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mrec_on, 0, 0, 0);
		} else {
			cbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mrec_off, 0, 0, 0);
		}
		
		cbox = (CheckBox)this.findViewById(R.id.CheckBoxMotionHistory);
		cbox.setChecked(deviceSettings.isShowMotionHistory());
		if (deviceSettings.isShowMotionHistory()) {
			cbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history_on, 0, 0, 0);
		} else {
			cbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history_off, 0, 0, 0);
		}
		
		cbox = (CheckBox)this.findViewById(R.id.checkBoxWifiNSD);
		// Guarded against a missing view; when present, its state is set even while the box is
		// hidden.
		if (cbox != null) {
			cbox.setChecked(deviceSettings.isWifiNsdEnabled());
		}
		
		RadioGroup radioGroup = (RadioGroup)this.findViewById(R.id.RadioGroupShakeSensitivity);
		// Only 0, 1 and 2 have a button; any other stored value leaves the group unchanged.
		switch (deviceSettings.getShakeSensitivity()) {
		case 0:
			radioGroup.check(R.id.radioButton0);
			break;
		case 1:
			radioGroup.check(R.id.radioButton1);
			break;
		case 2:
			radioGroup.check(R.id.radioButton2);
			break;
		}
		// An unexpected id falls back to 2. On the first call the listener is attached after
		// check(), so loading the stored value does not write it back.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radioButton0: 
					deviceSettings.setShakeSensitivity(0);
					break;
				case R.id.radioButton1:
					deviceSettings.setShakeSensitivity(1);
					break;
				case R.id.radioButton2:
					deviceSettings.setShakeSensitivity(2);
					break;
				default:
					deviceSettings.setShakeSensitivity(2);
					break;
				}
				
			}
		});
		
		LinearLayout layoutCamera = (LinearLayout)this.findViewById(R.id.layoutCamera);
		// The row is made visible first because initCheckBoxes also runs after defaults are
		// restored, and the else branch hides it again. Camera.getNumberOfCameras exists only from
		// API 9, so the version test must short-circuit first on older devices.
		layoutCamera.setVisibility(View.VISIBLE);
		// the camera choice is only offered for exactly two cameras
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() == 2) {
			RadioGroup radioGroupCamera = (RadioGroup)this.findViewById(R.id.radioGroupCamera);
			// true selects radioFirst and anything else radioSecond; in the listener, any id other
			// than radioFirst stores false.
			if (deviceSettings.isFirstCamera() == true) {
				radioGroupCamera.check(R.id.radioFirst);
			} else {
				radioGroupCamera.check(R.id.radioSecond);
			}
			radioGroupCamera.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.radioFirst: 
						deviceSettings.setFirstCamera(true);
						break;
					default:
						deviceSettings.setFirstCamera(false);
						break;
					}
					
				}
			});
		} else {
			layoutCamera.setVisibility(View.GONE);
		}
		
	}
	
	public void onClickedCheckboxes(View view) {
    	boolean checked = ((CheckBox) view).isChecked();
		switch(view.getId()) {
			case R.id.CheckBoxMotionRectangles:
				deviceSettings.setShowMotionRectangles(checked);		
				if(checked) ((CheckBox)view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.mrec_on, 0, 0, 0);
				else ((CheckBox)view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.mrec_off, 0, 0, 0);
				break;
				
			case R.id.CheckBoxMotionHistory:
				deviceSettings.setShowMotionHistory(checked);
				if(checked) ((CheckBox)view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.history_on, 0, 0, 0);
				else ((CheckBox)view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.history_off, 0, 0, 0);
				break;
				
			case R.id.checkBoxWifiNSD:
				// The setting is written only from API 16 on; below that it keeps its old value
				// and a toast formats the number 16 into this_feature_needs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					deviceSettings.setWifiNsdEnabled(checked);
			    	if(checked) {
			    		// Shown only when the box is turned on; the template receives seven
			    		// strings in order, with publish_wifi_messages and monitor_wifi each
			    		// passed twice.
			    		new AlertDialog.Builder(this)
			    			.setTitle(R.string.information)
			    			.setMessage(
			    				String.format(
			    					getString(R.string.wifi_nsd_info_device_settings),
			    					getString(R.string.app_name),
			    					getString(R.string.monitor_wifi),
			    					getString(R.string.publish_wifi_messages),
			    					getString(R.string.publish_wifi_messages),
			    					getString(R.string.settings),
			    					getString(R.string.device),
			    					getString(R.string.monitor_wifi)
			    				)
			    			)
			    			.setNeutralButton(R.string.ok, null)
			        		.setCancelable(true)
			    			.show();
			    	}
				} else {
					Toast.makeText(this, String.format(getString(R.string.this_feature_needs), 16), Toast.LENGTH_SHORT).show();
				}
			break;
		}
	}
	
	/**
	 * Restores the default settings.
	 * @param view Current view
	 */
	public void onClickedSetDefaults(View view) {
		// setDefaults changes the values in the settings object, then initCheckBoxes redraws every
		// control from them.
		deviceSettings.setDefaults();
		initCheckBoxes();
		Toast.makeText(getBaseContext(), getString(R.string.settings_default), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Executed when the user presses the Apply button.
	 * @param view Current view
	 */
	public void onApplyClicked(View view) {
		// The changed flag is cleared only when saveDeviceSettings reports success, so after a
		// failed save it stays set and a later Apply or OK saves again.
		if (deviceSettings.isChanged()) {
			App.getInstance().setDeviceSettings(deviceSettings);
			if (SettingsSaver.saveDeviceSettings(this, deviceSettings)) {
				deviceSettings.setChanged(false);
				Toast.makeText(getBaseContext(), getString(R.string.settings_changed), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Executed when the user presses the Cancel button.
	 * @param view Current view
	 */
	public void onCancelClicked(View view) {
		// Only warns; edits already written to deviceSettings are not undone here.
		if (deviceSettings.isChanged()) {
			Toast.makeText(getBaseContext(), getString(R.string.changes_not_saved), Toast.LENGTH_LONG).show();
		}
		finish();
	}

	/**
	 * Executed when the user presses the OK button.
	 * @param view Current view
	 */
	public void onOKClicked(View view) {
		// The result of saveDeviceSettings is not checked here and the changed flag is left as is
		// before finish().
		if (deviceSettings.isChanged()) {
			App.getInstance().setDeviceSettings(deviceSettings);
			SettingsSaver.saveDeviceSettings(this, deviceSettings);
			Toast.makeText(getBaseContext(), getString(R.string.settings_changed), Toast.LENGTH_LONG).show();
		}
		finish();
	}
	
}
