/*
 * Shows the live camera preview with an adjustable grid overlay so the user can pick a
 * motion-detection block size, then returns the chosen size to the caller. The size arrives as the
 * "keyGridBlockSizePercent" extra and is edited through a seek bar that redraws ViewGrid. It goes
 * back under the same key on OK. A Camera1Fragment is added to the container on each resume and
 * removed on each pause, and toggling swaps it for the other camera; the fragment reports back
 * through the listener callbacks, and onCameraOpened persists which camera actually opened.
 */
package com.drarivan.motiondetector;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.drarivan.motiondetector.camera.CameraFragment;
import com.drarivan.motiondetector.camera.camera1.Camera1Fragment;
import com.drarivan.motiondetector.core.App;

public class ActivityCameraPreview extends FragmentActivity implements CameraFragment.CameraOpenListener,
CameraFragment.PictureListener, CameraFragment.MotionListener, CameraFragment.CameraToggleListener,
Camera1Fragment.Camera1OpenListener {
	
	/**
	 * Set to true in onStop; volatile so a read on another thread sees that write.
	 */
	public volatile boolean mStopped;
    /**
     * The camera fragment currently in R.id.fragment_container, or null between onPause and the
     * next onResume; onPause, toggling and hideCameraControls all check it before use.
     */
    CameraFragment mCameraFragment;
    OrientationEventListener mOrientationListener;
    /**
     * Block size as an absolute percentage rather than as seek-bar progress; stays 0 when the
     * starting intent carries no extras.
     */
    int mGridBlockSizePercent;
    ViewGrid mGridView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("ActivityCameraPreview", "onCreate'd");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_camera_preview);
		
		// get extras
		Bundle extras = getIntent().getExtras();
		// Without extras the field keeps its default 0, and Bundle.getInt also returns 0 when the
		// key is absent.
		if(extras != null) {
			mGridBlockSizePercent = extras.getInt("keyGridBlockSizePercent");
		}
        
        mGridView = (ViewGrid) findViewById(R.id.viewGrid);
        mGridView.setGridBlockSizePercent(mGridBlockSizePercent);
        
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final CompoundSeekbar blockSizeBar = (CompoundSeekbar) findViewById(R.id.compoundSeekbarBlockSize);
		blockSizeBar.setTitle(getString(R.string.block_size));
		// The bar works in offsets from the minimum, so its range starts at 0: with a minimum of 5
		// and a maximum of 30 it runs 0..25.
		blockSizeBar.setMax(App.getInstance().getMaxBlockSizePercent() - App.getInstance().getMinBlockSizePercent());
		blockSizeBar.setExplanation(getString(R.string.motion_detection_block_size));
		blockSizeBar.setMinTitle(App.getInstance().getMinBlockSizePercent());
		blockSizeBar.setMaxTitle(App.getInstance().getMaxBlockSizePercent());
		blockSizeBar.setValueText(Integer.toString(mGridBlockSizePercent));
		// Converts the absolute size to bar progress, e.g. a size of 12 with a minimum of 5 gives
		// progress 7.
		blockSizeBar.setProgress(mGridBlockSizePercent - App.getInstance().getMinBlockSizePercent());

		OnSeekBarChangeListener sbChangeListener = new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Adds the minimum back to map progress to a size (progress 7 with minimum 5 shows
				// 12), then stores it and invalidates the grid so the overlay follows the thumb.
				blockSizeBar.setValueText(Integer.toString(progress + App.getInstance().getMinBlockSizePercent()));
				mGridBlockSizePercent = progress + App.getInstance().getMinBlockSizePercent();
				mGridView.setGridBlockSizePercent(mGridBlockSizePercent);
				mGridView.invalidate();
			}
		};
		
		blockSizeBar.setOnSeekBarChangeListener(sbChangeListener);
	}
		
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    Logger.info("ActivityCameraPreview", "onDestroy()");
	    
	    // Changed alarm or device settings are saved here and their flags cleared, so a later
	    // destroy does not save or toast for the same change again.
	    if (App.getInstance().getAlarmSettings().isChanged())
	    {
	        SettingsSaver.saveAlarmSettings(this, App.getInstance().getAlarmSettings());
	        App.getInstance().getAlarmSettings().setChanged(false);
	        Toast.makeText(getBaseContext(), getString(R.string.settings_changed), Toast.LENGTH_SHORT).show();
	        Logger.info("ActivityCameraPreview", "getAlarmSettings().isChanged()");
	    }
	    
	    if (App.getInstance().getDeviceSettings().isChanged())
	    {
	        SettingsSaver.saveDeviceSettings(this, App.getInstance().getDeviceSettings());
	        App.getInstance().getDeviceSettings().setChanged(false);
	        Toast.makeText(getBaseContext(), getString(R.string.settings_changed), Toast.LENGTH_SHORT).show();
	        Logger.info("ActivityCameraPreview", "getDeviceSettings().isChanged()");
	    }
	    
	    if (mOrientationListener != null)
	    {
	        mOrientationListener.disable();
	    }
	}


	/* (non-Javadoc)
	  * @see android.app.Activity#onStart()
	  */
	@Override
	protected void onStart() {
		super.onStart();
		Logger.info("ActivityCameraPreview", "onStart()");
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Logger.info("ActivityCameraPreview", "onStop()");
		
		mStopped = true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("ActivityCameraPreview", "onResume()");
		
		// Keeps the screen awake only while the preview is in the foreground; onPause clears the
		// flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Open the camera chosen in the settings.
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// A new fragment is created on every resume for the camera last recorded as opened;
		// because onPause removes it, the container holds one fragment at a time.
		mCameraFragment = Camera1Fragment.newInstance(App.getInstance().isFirstCamera());
        fragmentTransaction.add(R.id.fragment_container, mCameraFragment);
        fragmentTransaction.commit();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Logger.info("ActivityCameraPreview", "onPause()");
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Remove the camera fragment.
        if (mCameraFragment != null)
        {
            // Removing the fragment on pause and nulling the field releases it while hidden and
            // makes the next onResume add a fresh one.
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(mCameraFragment);
            fragmentTransaction.commit();
            mCameraFragment = null;
        }
	}	

	public void onClickedCancel(View v) {
		finish();
	}
	
	public void onClickedOK(View v)
	{
		Intent i = new Intent();
		// Uses the same key the size was received under, so the caller can read it back from the
		// result Intent.
		i.putExtra("keyGridBlockSizePercent", mGridBlockSizePercent);
		setResult(RESULT_OK, i);
		finish();
		finish();
	}

	@Override
	public void onClickedToggleCamera(View v) {
		Logger.info("ActivityCameraPreview", "onClickedToggleCamera()");
		
		if (mCameraFragment != null)
		{
			Logger.info("ActivityCameraPreview", "mCameraFragment: " + mCameraFragment);
			
            final FragmentManager fragmentManager = this.getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(mCameraFragment);
            fragmentTransaction.commit();

            // Swap between the first and the second camera.
            mCameraFragment = Camera1Fragment.newInstance(!App.getInstance().isFirstCamera());

            final FragmentTransaction addTransaction = fragmentManager.beginTransaction();
            addTransaction.add(R.id.fragment_container, mCameraFragment);
            addTransaction.commit();
		}
	}

	@Override
	public void onClickedOverlay(View v) {
		
	}

	@Override
	public void onCameraOpened(final boolean camera1, final boolean opened) {
		// Moves to the UI thread because the fragment may report from another thread; the App
		// state and preferences are updated there.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (camera1)
            	{
                    Logger.debug("ActivityCameraPreview", "Camera1 opened: " + opened);
            	}
            	else
            	{
                    Logger.debug("ActivityCameraPreview", "Camera2 opened: " + opened);
            	}

                // Only a successful open records the camera, both in App and in "MyPreferences"
                // under "keyFirstCamera"; apply writes the preference asynchronously.
                if (opened)
                {
                	Logger.debug("ActivityCameraPreview", "mPreview.changeCamera(mOpenedCamera);");
                	App.getInstance().setFirstCamera(camera1);
            		
            		// save first camera to preferences
            	    SharedPreferences savedPreferences = getSharedPreferences("MyPreferences",
            	            Context.MODE_PRIVATE);
            	    if (savedPreferences != null)
            	    {
            	        SharedPreferences.Editor editor = savedPreferences.edit();
            	        editor.putBoolean("keyFirstCamera", camera1);
            	        editor.apply();
            	    }
                }
            }
        });
		
		
	}

	@Override
	public void onPreviewFrame(MotionRecord motion, byte[] bytes) {
	}
	
	 @Override
	 public void onFrameData(byte[] bytes, int width, int height) {
	  
	 }

	@Override
	public void hideCameraControls()
	{
		// Needs the fragment's view, so nothing is hidden when no fragment is attached.
		if (mCameraFragment != null)
		{
			// disable control Layer ...
			View overlayView = mCameraFragment.getView().findViewById(R.id.overlay);
			if (overlayView != null)
			{
				Logger.debug("ActivityCameraPreview", "overlayView set clickable false");
				overlayView.setClickable(false);
			}
			
			// hide toggle button ...
			android.widget.ImageButton toggleCam = (android.widget.ImageButton) findViewById(R.id.imageButtonToggleCamera);
			if (toggleCam != null)
			{
				toggleCam.setVisibility(View.GONE);
			}
		}
	}
}
