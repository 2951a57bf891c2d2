/*
 * Shows camera frames after a native routine has reworked them at a chosen resolution, with the
 * detector settings screen placed beside the camera view. The camera runs in a child
 * BaseCameraFragment that onResume creates and onPause removes. This class fills every listener
 * role on that child, so frames reach onFrame and open results reach onCameraOpened. The
 * resolution field links three places: onResume reads it from the default shared preferences, the
 * preference listener refreshes it when that key changes, and onFrame passes it to the native
 * helper. Toggling swaps the child for one that opens the other camera.
 */
package com.drarivan.motiondetector.camera;

import app.callback.CameraCallbacks;
import app.callback.FragmentCallbacks;
import app.callback.FrameCallbacks;

import app.camera.CameraXFragmentBase;

import app.motion.Logger;

import app.settings.DeviceSettings;

import org.opencv.core.CvType;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.drarivan.motiondetector.JNIHelper;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.settings.DetectorPrefFragment;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Implements all five listener interfaces so that each setListeners call can pass this for every
 * slot except the capture result listener.
 */
public class ResolutionCameraPreviewFragment extends Fragment implements FragmentCallbacks,
        FrameCallbacks, CameraCallbacks, BaseCameraFragment.CameraViewListener, BaseCameraFragment.FragmentViewListener {
    /**
     * Child camera fragment. It is null before the first onResume and after onPause, and every
     * method other than onResume checks it for null before use.
     */
    BaseCameraFragment mCameraFragment;
    OrientationEventListener orientationListener;
    public volatile boolean stopped;
    private DeviceSettings deviceSettings;
    private Activity activity;
    private ImageView imageView;
    private TextView textView;
    /**
     * Resolution level handed to the native helper on each frame. The UI thread writes it from
     * onResume and the preference listener, and onFrame reads it.
     */
    private int resolution;
    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the fragment is
     * resumed. Its resolution handling repeats the logic at the end of onResume.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug("ResolutionCameraPreviewFragment", "in onSharedPreferenceChanged, sharedPreferences: " + sharedPreferences + ", key:" + key);
            // The key is checked for null first because calling matches on a null key would throw.
            if (key != null) {
                // matches treats the resource string as a regular expression. It works as an
                // equality test only while that key contains no regex metacharacters.
                if (key.matches(getString(R.string.key_resolution))) {
                    // Reads the stored string, or default_resolution when the key is absent.
                    // parseInt throws if the stored text is not an integer.
                    int res = Integer.parseInt(sharedPreferences.getString(getString(R.string.key_resolution), getString(R.string.default_resolution)));
                    resolution = res;
                    // Values of 4 or less show the warning and larger values clear it. For
                    // example, 3 shows the warning and 5 clears the text.
                    if (res <= 4) {
                        textView.setText(getString(R.string.resolution_optimal_warning));
                    }
                    else {
                        textView.setText("");
                    }
                }
            }
        }
    };

    @Override
    public void onOverlayClicked(View v) {

    }

    @Override
    public void onPictureFailed(String msg) {

    }

    @Override
    public void onToggleCameraClicked(View v) {
        Logger.warn("ResolutionCameraPreviewFragment", "onClickedToggleCamera()");
        if (mCameraFragment != null) {
            Logger.warn("ResolutionCameraPreviewFragment", "mCameraFragment: " + mCameraFragment);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // commit only schedules a transaction. The removal is queued before the addition, so
            // the old fragment leaves before the new one is added.
            fragmentTransaction.remove(mCameraFragment);
            fragmentTransaction.commit();
            // deviceSettings is set here, because mCameraFragment is only non-null after onResume has
            // assigned deviceSettings.
            mCameraFragment = CameraXFragmentBase.createCameraFragment(!deviceSettings.isCameraIdOne(), false);
            // The new fragment receives the same listeners as the one built in onResume. The final
            // null is the CaptureResultListener slot, so no capture results are delivered here.
            mCameraFragment.setListeners(this, this, this, this, this, null);
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, mCameraFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug("ResolutionCameraPreviewFragment", "onAttach()");

        if (context instanceof Activity) {
            // activity is set only when the host context is an Activity. onResume, onPause,
            // onCameraOpened and onFrame all dereference it.
            this.activity = (Activity)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("ResolutionCameraPreviewFragment", "onCreate'd");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCamerasDetected(boolean hasBack, boolean hasFront) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("ResolutionCameraPreviewFragment", "onCreateView()");
        // Passes false for attachToRoot because the fragment manager attaches the returned view to
        // the container itself.
        View v = inflater.inflate(R.layout.fragment_resolution_camera_preview, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.warn("ResolutionCameraPreviewFragment", "onDestroy()");
        // Disables the orientation listener only if one exists.
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    public void onPictureSaved(String filePath, android.net.Uri uri) {

    }

    /**
     * Nulling mCameraFragment turns toggling and onCameraViewCreated into no-ops until onResume
     * creates a new fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.warn("ResolutionCameraPreviewFragment", "onPause()");
        // If the child fragment is already null, for example after a pause without a resume,
        // nothing is removed.
        if (mCameraFragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(mCameraFragment);
            fragmentTransaction.commit();
            mCameraFragment = null;
        }
        // Unregisters the same listener instance that onResume registered. Pairing the two keeps
        // registrations from accumulating across resume cycles.
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onCameraOpened(boolean first, boolean opened) {
        // All work runs in a Runnable posted to the UI thread, so the logging and the preference
        // writes happen later, outside this callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (first) {
                    Logger.debug("ResolutionCameraPreviewFragment", "Camera1 opened: " + opened);
                }
                else {
                    Logger.debug("ResolutionCameraPreviewFragment", "Camera2 opened: " + opened);
                }
                // Nothing is stored when opening fails. The saved camera choice changes only after
                // a successful open.
                if (opened) {
                    Logger.debug("ResolutionCameraPreviewFragment", "mPreview.changeCamera(mOpenedCamera);");
                    // first is recorded twice: in deviceSettings, and under keyFirstCamera in the
                    // MyPreferences file. That file is separate from the preferences the
                    // resolution is read from.
                    deviceSettings.setCameraMode(first);
                    SharedPreferences prefs = activity.getSharedPreferences(
                            "MyPreferences", Context.MODE_PRIVATE);
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("keyFirstCamera", first);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();
                    }
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.warn("ResolutionCameraPreviewFragment", "onResume()");
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // deviceSettings must be set before the fragment is created, since isCameraIdOne picks the
        // starting camera.
        deviceSettings = DeviceSettings.getInstance(activity);
        mCameraFragment = CameraXFragmentBase.createCameraFragment(deviceSettings.isCameraIdOne(), false);
        mCameraFragment.setListeners(this, this, this, this, this, null);
        // A new camera fragment is added on every resume. onPause removed the previous one, so
        // repeated pause and resume cycles do not stack fragments in the container.
        fragmentTransaction.add(R.id.container, mCameraFragment);
        fragmentTransaction.commit();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The listener is registered before the initial read below. Together they cover the value
        // at resume and every later change until onPause.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        int res = Integer.parseInt(sharedPreferences.getString(getString(R.string.key_resolution), getString(R.string.default_resolution)));
        resolution = res;
        // Uses the same threshold as the preference listener. A value of 4 shows the warning and 5
        // clears it.
        if (res <= 4) {
            textView.setText(getString(R.string.resolution_optimal_warning));
        }
        else {
            textView.setText("");
        }
    }

    /**
     * Per-frame path. It wraps the bytes as a height-by-width Mat of CvType.CV_8UC1 and has
     * the native helper compute an image at the current resolution. The result is copied into an
     * ARGB_8888 bitmap sized from the returned Mat, then shown on the UI thread. Frames are
     * dropped until onViewCreated has found imageView.
     */
    @Override
    public void onFrame(byte[] data, int width, int height) {
        if (imageView != null) {
            // Rows come from height and columns from width. For example, a 640 by 480 frame gives
            // a 480 by 640 single-channel matrix that takes 307200 bytes from data.
            Mat videoMat = new Mat(height, width, CvType.CV_8UC1);
            videoMat.put(0, 0, data);
            // The native helper receives the input matrix's address and returns the address of a
            // result matrix, which the next line wraps.
            long changedImage = JNIHelper.calculateMeanImage(videoMat.getNativeObjAddr(), resolution);
            Mat changedImageObj = new Mat(changedImage);
            Bitmap bm = Bitmap.createBitmap(changedImageObj.cols(), changedImageObj.rows(), Bitmap.Config.ARGB_8888);
            Mat changedImageCopy = changedImageObj.clone();
            // matToBitmap needs the bitmap to match the matrix dimensions, which is why the bitmap
            // was sized from the result's cols and rows.
            Utils.matToBitmap(changedImageCopy, bm);
            // The pixels are in the bitmap now, so the native matrices are freed at once.
            videoMat.release();
            changedImageObj.release();
            changedImageCopy.release();
            // A new bitmap is built for each frame and handed to the UI thread. This method keeps
            // no reference to it afterwards.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bm);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.warn("ResolutionCameraPreviewFragment", "onStart()");
    }

    @Override
    public void onCameraViewCreated() {
        Logger.debug("ResolutionCameraPreviewFragment", "onFragmentViewCreated");
        if (mCameraFragment != null) {
            // Looks the overlay up in the child camera fragment's view. This callback fires once
            // that view exists, so getView is expected to be non-null here.
            View overlayView = mCameraFragment.getView().findViewById(R.id.graph_overlay);
            if (overlayView != null) {
                Logger.debug("ResolutionCameraPreviewFragment", "overlayView set clickable false");
                // Makes the overlay non-clickable so that taps on it do not trigger
                // onOverlayClicked, which is empty here.
                overlayView.setClickable(false);
            }
            // Looks the capture button up in this fragment's own view, not in the camera
            // fragment's view. The button is hidden because this screen sets no capture result
            // listener.
            ImageButton captureButton = getView().findViewById(R.id.capture_button);
            if (captureButton != null) {
                captureButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.warn("ResolutionCameraPreviewFragment", "onStop()");
        // Set once here; the shown code never resets it.
        this.stopped = true;
    }

    /**
     * View lookups happen here, after inflation; onResume writes to textView, so it relies on this
     * having run. The settings sit in this fragment's own child manager, so they leave with it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug("ResolutionCameraPreviewFragment", "onViewCreated()");
        imageView = view.findViewById(R.id.changedScene);
        textView = view.findViewById(R.id.optimalText);
        // replace rather than add ensures that a second onViewCreated still leaves a single
        // settings fragment in preview_layout.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.preview_layout, new DetectorPrefFragment())
                .commit();
    }

    @Override
    public void onCameraViewClicked(View v) {

    }

    @Override
    public void onCloseClicked(View v) {

    }
}
