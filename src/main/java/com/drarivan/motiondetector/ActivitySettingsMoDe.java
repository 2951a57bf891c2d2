/*
 * Edits the motion detection settings: threshold, block size, minimum area to trigger, and whether
 * a picture is saved on motion. Each seekbar runs from 0 to max minus min, both taken from App,
 * and the listeners add the minimum back before writing to the shared settings object.
 * initSeekbars sets ranges and listeners, then bindSettings moves the controls to the stored
 * values. bindSettings runs again after defaults are restored and after the camera preview returns
 * a block size. Apply and OK hand the object to App and SettingsSaver.
 */
package com.drarivan.motiondetector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.drarivan.motiondetector.settings.App;
import com.drarivan.motiondetector.settings.MoDeSettings;

/**
 * Motion detection specific settings.
 * Related layout: activity_settings_mo_de.xml
 * */
public class ActivitySettingsMoDe extends Activity {
	/**
	 * Static and reassigned in every onCreate; the listeners from initSeekbars and
	 * onActivityResult all work through this field.
	 */
	private static MoDeSettings moDeSettings = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info("ActivitySettingsMoDe", "onCreate'd");
		setContentView(R.layout.activity_settings_mo_de);
		// Fetched before initSeekbars and bindSettings, since both the listeners and the initial
		// control values go through it.
		moDeSettings = App.getInstance().getSettings().getMoDeSettings();
		initSeekbars();
		bindSettings(moDeSettings);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    Logger.debug("ActivitySettingsMoDe", "onActivityResult requestCode: " + requestCode);
	    // 1001 is the request code sent by onClickedShowBlockSize. A missing extra keeps the
	    // current block size.
	    if(requestCode == 1001 && resultCode == RESULT_OK) {
	    	int returnValue = intent.getIntExtra("keyGridBlockSizePercent", moDeSettings.getBlockSize());
	    	Logger.debug("ActivitySettingsMoDe", "back with returnValue: " + returnValue);
	    	// The returned value is stored as given; bindSettings then moves the block size bar to
	    	// that value minus the minimum.
	    	moDeSettings.setBlockSize(returnValue);
	    	bindSettings(moDeSettings);
	    } 
	}
	
	private void initSeekbars() {
		final CompoundSeekbar thresholdSeekbar = (CompoundSeekbar) this.findViewById(R.id.compoundSeekbarThreshold);
		thresholdSeekbar.setTitle(getString(R.string.threshold));
		// The bar counts from 0, so its max is the width of the range. With a minimum of 10 and a
		// maximum of 60, say, the bar runs from 0 to 50 and progress 15 means threshold 25.
		thresholdSeekbar.setMax(App.getInstance().getMaxThreshold() - App.getInstance().getMinThreshold());

		thresholdSeekbar.setExplanation(getString(R.string.threshold_for_pixel_value_differences));		
		thresholdSeekbar.setMinTitle(App.getInstance().getMinThreshold());
		thresholdSeekbar.setMaxTitle(App.getInstance().getMaxThreshold());
		
		thresholdSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser is not checked, so any progress change reported here is written to the
				// settings as minimum plus progress.
				thresholdSeekbar.setValueText(Integer.toString(App.getInstance().getMinThreshold() + progress));
				moDeSettings.setThreshold(App.getInstance().getMinThreshold() + progress);

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		final CompoundSeekbar seekbarBlockSize = (CompoundSeekbar) this.findViewById(R.id.compoundSeekbarBlockSize);
		seekbarBlockSize.setTitle(getString(R.string.block_size));
		// Same offset scheme as the threshold: progress p stands for block size min + p.
		seekbarBlockSize.setMax(App.getInstance().getMaxBlockSize() - App.getInstance().getMinBlockSize());	

		seekbarBlockSize.setExplanation(getString(R.string.motion_detection_block_size));	
		seekbarBlockSize.setMinTitle(App.getInstance().getMinBlockSize());
		seekbarBlockSize.setMaxTitle(App.getInstance().getMaxBlockSize());

		seekbarBlockSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				seekbarBlockSize.setValueText(Integer.toString(App.getInstance().getMinBlockSize() + progress));
				moDeSettings.setBlockSize(App.getInstance().getMinBlockSize() + progress);

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		final CheckBox enableSavePictureForMotion = (CheckBox) this.findViewById(R.id.checkBoxSavePictureOnMotion);
		// bindSettings calls setChecked later, which triggers this listener when the state flips
		// and writes the stored value back unchanged.
		enableSavePictureForMotion.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				moDeSettings.setSavePictureOnMotion(buttonView.isChecked());
			}
		});
		
		final CompoundSeekbar seekbarAreaToTrigger = (CompoundSeekbar) this.findViewById(R.id.compoundAreaToTrigger);
		seekbarAreaToTrigger.setTitle(getString(R.string.area_to_trigger_));
		// The range is held as a long and narrowed to int for setMax.
		long range = App.getInstance().getMaxAreaToTrigger() - App.getInstance().getMinAreaToTrigger();
		seekbarAreaToTrigger.setMax((int) range);
		seekbarAreaToTrigger.setExplanation(getString(R.string.minumum_motion_area_to_care));
		seekbarAreaToTrigger.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekbarAreaToTrigger.setValueText(Integer.toString(App.getInstance().getMinAreaToTrigger() + progress));
				// Progress p stores min + p as the area to trigger, with the same offset as the
				// other bars.
				moDeSettings.setAreaToTrigger(App.getInstance().getMinAreaToTrigger() + progress);
			}
		});
		seekbarAreaToTrigger.setMinTitle(App.getInstance().getMinAreaToTrigger());
		seekbarAreaToTrigger.setMaxTitle(App.getInstance().getMaxAreaToTrigger());
	}
	
	private void bindSettings(MoDeSettings moDeSettings) {
		// The inverse of the listeners: each bar gets the stored value minus the minimum, so with
		// a minimum of 10 a stored 25 lands at progress 15, while the value text shows 25 itself.
		CompoundSeekbar thresholdCompound = (CompoundSeekbar)this.findViewById(R.id.compoundSeekbarThreshold);
		thresholdCompound.setProgress(moDeSettings.getThreshold() - App.getInstance().getMinThreshold());
		thresholdCompound.setValueText(Integer.toString(moDeSettings.getThreshold()));
		
		CompoundSeekbar blockSizeCompound = (CompoundSeekbar)this.findViewById(R.id.compoundSeekbarBlockSize);
		blockSizeCompound.setProgress(moDeSettings.getBlockSize() - App.getInstance().getMinBlockSize());
		blockSizeCompound.setValueText(Integer.toString(moDeSettings.getBlockSize()));
		
		CheckBox picForMotionCheckbox = (CheckBox)this.findViewById(R.id.checkBoxSavePictureOnMotion);
		picForMotionCheckbox.setChecked(moDeSettings.isSavePictureOnMotion());
		
		CompoundSeekbar areaToTriggerCompound = (CompoundSeekbar)this.findViewById(R.id.compoundAreaToTrigger);
		areaToTriggerCompound.setProgress(moDeSettings.getAreaToTrigger() - App.getInstance().getMinAreaToTrigger());
		areaToTriggerCompound.setValueText(Integer.toString(moDeSettings.getAreaToTrigger()));
		
	}

	/**
	 * Restores the default settings.
	 * @param view Current view
	 */
	public void onClickedSetDefaults(View view) {
		// Resets the values in the settings object and redraws all four controls from them;
		// nothing is saved until Apply or OK.
		moDeSettings.setDefaults();
		bindSettings(moDeSettings);
		Toast.makeText(getBaseContext(), getString(R.string.settings_default), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Executed when the user presses the Apply button.
	 * @param view Current view
	 */
	public void onApplyClicked(View view) {
		// The changed flag is cleared without looking at the result of saveMoDeSettings.
		if (moDeSettings.isChanged()) {
			App.getInstance().setMoDeSettings(moDeSettings);
			SettingsSaver.saveMoDeSettings(this, moDeSettings);
			moDeSettings.setChanged(false);
			Toast.makeText(getBaseContext(), getString(R.string.settings_changed), Toast.LENGTH_LONG).show();
			
		}
	}
	
	/**
	 * Executed when the user presses the Cancel button.
	 * @param view Current view
	 */
	public void onCancelClicked(View view) {
		// Only warns; values already written to moDeSettings stay in that object.
		if (moDeSettings.isChanged()) {
			Toast.makeText(getBaseContext(), getString(R.string.changes_not_saved), Toast.LENGTH_LONG).show();
		}
		finish();
	}

	/**
	 * Executed when the user presses the OK button.
	 * @param view Current view
	 */
	public void onOKClicked(View view) {
		// Saves and finishes; the changed flag is left as is.
		if (moDeSettings.isChanged()) {
			App.getInstance().setMoDeSettings(moDeSettings);
			SettingsSaver.saveMoDeSettings(this, moDeSettings);
			Toast.makeText(getBaseContext(), getString(R.string.settings_changed), Toast.LENGTH_LONG).show();
		}
		finish();
	}

	public void onClickedShowBlockSize(View view) {
		// Sends the current block size under keyGridBlockSizePercent with request code 1001;
		// onActivityResult reads the same key back when the preview returns RESULT_OK.
		Intent camPrevIntent = new Intent(this, ActivityCameraPreview.class);
		camPrevIntent.putExtra("keyGridBlockSizePercent", moDeSettings.getBlockSize());
		startActivityForResult(camPrevIntent, 1001);
	}

}
