/*
 * Fragment that shows a Camera API 1 preview under a graph overlay with flip and close buttons,
 * and saves JPEG pictures into StoragePaths.baseDirectory. onResume checks the CAMERA permission
 * and starts CameraOpenTask, which opens the camera off the main thread while holding cameraLock.
 * The task's main-thread step then stores the camera, attaches or rebinds a CameraPreview when
 * frameListener is set, sets display orientation and overlay rotation, and reports to
 * cameraCallback. onPause releases the camera and preview, so each resume opens them again.
 * cameraLock is shared by the background open and releaseCamera, and safeToTakePicture keeps
 * capturePicture to one capture at a time.
 */
package camera.legacy;

import app.databinding.CameraOverlayBinding;

import app.motion.Logger;
import app.motion.StoragePaths;

import app.callback.PictureSize;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.GraphOverlay;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.camera.BaseCameraFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera API 1 fragment
 **/
public class Camera1Fragment extends BaseCameraFragment {

    protected static final String TAG;

    /**
     * Maps each Surface rotation constant to its degrees, for example ROTATION_90 to 90.
     */
    protected static final SparseIntArray ORIENTATIONS;
    static {
        TAG = "Camera1Fragment";
        ORIENTATIONS = new SparseIntArray();
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }
    private String mParam1;
    private String mParam2;
    /**
     * It is assigned on the main thread after the background open and read from picture callbacks;
     * volatile makes each write visible to other threads.
     */
    private volatile Camera camera = null;
    private CameraOverlayBinding binding;
    /**
     * Stays -1 until a camera opens, and getCameraInfo returns null while it is -1.
     */
    private int cameraId = -1;
    private CameraPreview cameraPreview;
    /**
     * Single permit: the background open takes it with a 2500 ms timeout and releaseCamera blocks
     * on it, so a release never runs in the middle of an open.
     */
    private Semaphore cameraLock = new Semaphore(1);

    /** Opens camera 0 when backCamera is set or only one camera exists, otherwise camera 1,
     and remembers the opened camera's id. Returns null when opening fails.
     */
    private Camera openCamera(boolean backCamera) {
        Camera mCamera = null;
        try {
            if (Camera.getNumberOfCameras() > 1) {
                mCamera = Camera.open(backCamera ? 0 : 1);
                // cameraId is assigned only after Camera.open returns, so a failed open leaves the
                // previous id in place.
                cameraId = backCamera ? 0 : 1;
            } else {
                mCamera = Camera.open(0);
                cameraId = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCamera;
    }

    /**
     Display orientation for the camera that matches the current screen rotation.
     **/
    private int computeDisplayOrientation(Camera.CameraInfo info, Camera camera, Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees;
		switch(rotation) {
        	case Surface.ROTATION_0:
				degrees = 0;
	    	break;
        	case Surface.ROTATION_90:
				degrees = 90;
	    	break;
        	case Surface.ROTATION_180:
				degrees = 180;
	   		break;
        	case Surface.ROTATION_270:
				degrees = 270;
	   		break;
			default:
				degrees = 0;
	    	break;
        }
        int result;
        // Front cameras are mirrored, so the sum is negated. For example, orientation 270 at
        // rotation 90 gives (270+90)%360=0, then (360-0)%360=0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Adding 360 keeps the value non-negative. Orientation 90 at rotation 0 gives 90, and
            // orientation 90 at rotation 270 gives (90-270+360)%360=180.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public static Camera1Fragment newInstance(boolean backCamera) {
        Camera1Fragment frag = new Camera1Fragment();
        FirebaseCrashlytics.getInstance().setCustomKey("camera_api_selection", "camera1");
        frag.setBackCamera(backCamera);
        return frag;
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                // Waits for any open in progress. The preview callback is cleared before
                // stopPreview and release, and the field is set to null so later calls skip the
                // block.
                cameraLock.acquire();
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cameraLock.release();
            }
        }
    }
    /**
     Rotates the overlay's canvas to match the camera and display orientation.
     **/
    private void updateOverlayTransform(int cameraOrientation) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        WindowManager windowManager = activity.getWindowManager();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees;

        switch(rotation) {
        	case Surface.ROTATION_90:
				degrees = 90;
		    	break;
        	case Surface.ROTATION_180:
				degrees = 180;
	    		break;
        	case Surface.ROTATION_270:
				degrees = 270;
	    		break;
        	case Surface.ROTATION_0:
				degrees = 0;
	    		break;
			default:
				degrees = 0;
				Logger.error(TAG, "Display rotation is invalid: " + 0);
		    	break;

        }
        // binding is null after onDestroyView(), once the view is gone.
        if (binding == null) return;
        GraphOverlay overlay = binding.graphOverlay;
        // Same formula as the back-camera case: orientation 90 at rotation 270 gives
        // (90-270+360)%360=180. No mirroring is applied here; the front flag is passed to the
        // overlay instead.
        int transform = (cameraOrientation - degrees + 360) % 360;
        Logger.debug(TAG, "calling setCanvasTransform with: " + transform);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The info is looked up again for the stored cameraId only to tell the overlay whether the
        // camera faces front.
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            overlay.setOrientation(transform, true);
        } else {
            overlay.setOrientation(transform, false);
        }
        // Requests a redraw so the new orientation takes effect.
        overlay.invalidate();
    }

    /** Whether the selected camera is front-facing.
     */
    @Override
    public boolean isFrontCamera() {
        Camera.CameraInfo info = getCameraInfo();
        // Before any camera has opened, or when the info lookup throws, the result is false.
        if (info == null) return false;
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public void setPreviewParams(PictureSize pictureSize) {
        Camera.Parameters mParams;
        try {
            // When camera is null, the call throws inside the try; it is printed, and the
            // parameters are left unchanged.
            mParams = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            mParams = null;
        }
        if (mParams != null) {
            try {
                // Only the picture size is changed. A rejected size makes setParameters throw, and
                // that is printed and ignored.
                mParams.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
                camera.setParameters(mParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setCameraOpen(boolean isOpen) {
        if (binding == null) {
            return;
        }
        // INVISIBLE keeps the button's layout space, unlike the GONE used while the camera is
        // opening.
        binding.flipButton.setVisibility(isOpen ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void capturePicture(final String fileName) {
        Logger.warn(TAG, "in takePhoto(), filename: " + fileName);
        final File directory = StoragePaths.baseDirectory;
        // With no open camera, or with a capture still pending, the method returns and neither
        // pictureCallback method fires.
        if (camera == null) return;
        if (!safeToTakePicture) {
            Logger.debug(TAG, "no image capture while another capture is still in progress");
            return;
        }
        // Cleared before takePicture and set back to true only at the end of onPictureTaken, so a
        // call in between returns early.
        safeToTakePicture = false;
        Logger.debug(TAG, "safeToTakePicture set to false 563");
        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
        fc.log("mCamera.takePicture begins at : " + new Date() + ", " + System.currentTimeMillis());

        Logger.warn(TAG, "captureImage begins");
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera pictureCamera) {
                Logger.warn(TAG, "mCamera:" + camera);
                Logger.warn(TAG, "camera:" + pictureCamera);
                Logger.debug(TAG, "onPictureTaken - jpeg");
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("onPictureTaken at : " + new Date() + ", " + System.currentTimeMillis());
                // Camera 1 stops the preview after takePicture, so it is restarted here before the
                // bytes are saved.
                if (camera != null) {
                    try {
                        camera.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // If the directory is missing and cannot be created, no file is written and
                // neither pictureCallback method is called.
                if (!directory.exists() && !directory.mkdirs()) {
                    Logger.warning(TAG, "Unable to create dir!" + directory);
                } else {

                    File outputFile = new File(directory, fileName);
                    String path = outputFile.getAbsolutePath();
                    try {
                        // The stream is closed in finally even when write fails. A failure to open
                        // or write reaches onPictureFailed with the exception message.
                        FileOutputStream stream = new FileOutputStream(path);
                        Logger.debug(TAG, "outStream: " + stream);
                        try {
                            stream.write(data);
                        } finally {
                            stream.close();
                        }
                        Logger.debug(TAG, "onPictureTaken - wrote bytes: " + data.length);
                        // onPictureSaved receives both the absolute path and a file Uri built from
                        // that path.
                        Uri uri = Uri.fromFile(new File(path));
                        if (pictureCallback != null) {
                            pictureCallback.onPictureSaved(path, uri);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        if (pictureCallback != null) {
                            pictureCallback.onPictureFailed(e.getMessage());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (pictureCallback != null) {
                            pictureCallback.onPictureFailed(e.getMessage());
                        }
                    }

                }
                // Reached after a save, after the directory failure and after a caught IO error,
                // which re-enables capturePicture.
                safeToTakePicture = true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.warn(TAG, "onAttach()");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        // Without arguments, both params stay null.
        if (args != null) {
            mParam1 = args.getString("param1");
            mParam2 = args.getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // The binding lives until onDestroyView; view-touching methods return early once it is
        // null.
        binding = CameraOverlayBinding.inflate(layoutInflater, viewGroup, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onDetach() {
        // Clearing the listeners makes late results from the open task or from a pending capture
        // find them null and skip the callback.
        cameraCallback = null;
        pictureCallback = null;
        fragmentViewListener = null;
        super.onDetach();
    }

    public Camera.CameraInfo getCameraInfo() {
        // Returns null both before any camera has opened and when getCameraInfo throws for the
        // stored id.
        if (cameraId != -1) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(cameraId, camInfo);
                return camInfo;
            } catch (RuntimeException re) {
                re.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        Logger.warn(TAG, "onClick()");
        // Each known id forwards to cameraViewListener and does nothing when that listener is
        // null; other ids match no case.
        switch (v.getId()) {
            case R.id.flip_button:
                Logger.warn(TAG, "onClickedToggleCamera()");
                if (cameraViewListener != null) cameraViewListener.onToggleCameraClicked(v); break;
            case R.id.graph_overlay:
                Logger.warn(TAG, "onClickedOverlay()");
                if (cameraViewListener != null) cameraViewListener.onOverlayClicked(v);break;
            case R.id.close_button: Logger.warn(TAG, "onClicked 549");
                if (cameraViewListener != null) cameraViewListener.onCloseClicked(v); break;
        }
    }

    @Override
    public void onPause() {
        FirebaseCrashlytics.getInstance().setCustomKey("camera1_resume_status", false);
        // The camera is released on pause. onResume() opens it again through CameraOpenTask.
        releaseCamera();
        if (cameraPreview != null) {
            cameraPreview.releasePreview();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.warn(TAG, "onResume()");
        FirebaseCrashlytics.getInstance().setCustomKey("camera1_resume_status", true);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Logger.error(TAG, "onResume, activity: " + activity);
        }
        // Make sure we have the CAMERA permission
        int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        // Without the CAMERA permission, finish() is called on getActivity()'s result and no open is
        // started.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            showToast(getString(R.string.no_permission));
            getActivity().finish();
            return;
        }
        // The backCamera flag goes to openCamera. When several cameras exist, true picks camera 0.
        new CameraOpenTask().execute(new Boolean[]{Boolean.valueOf(backCamera)});
    }

    @Override
    public void onStop() {
        Logger.warn(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Logger.warn(TAG, "onViewCreated()");
        if (fragmentViewListener != null) fragmentViewListener.onCameraViewCreated();
        // The count text and the flip button start hidden; the open task shows the flip button
        // only when more than one camera exists.
        binding.countText.setVisibility(View.GONE);
        View flipButton = binding.flipButton;
        flipButton.setVisibility(View.GONE);
        flipButton.setOnClickListener(this);
        binding.graphOverlay.setOnClickListener(this);
        binding.closeButton.setOnClickListener(this);
    }

    /**
     Sensor orientation of the selected camera, 0 when none is selected.
     */
    @Override
    public int getSensorOrientation() {
        Camera.CameraInfo info = getCameraInfo();
        if (info == null) return 0;
        return info.orientation;
    }

    /**
     Supported picture sizes of the open camera, null when no camera is open.
     */
    @Override
    public List getSupportedSizes() {
        List sizes;
        if (camera != null) {
            // A null result means no camera is open, while an empty list can come from an
            // exception while reading parameters.
            sizes = new ArrayList();
        } else {
            return null;
        }
        try {
            Camera.Parameters mParams = camera.getParameters();
            List mSizes = mParams.getSupportedPictureSizes();
            Iterator iter = mSizes.iterator();
            while (iter.hasNext()) {
                Camera.Size s = (Camera.Size) iter.next();
                PictureSize mSize = new PictureSize(s.width, s.height);
                sizes.add(mSize);
            }
        } catch (Exception e) {
            // The exception is printed and the sizes collected so far are returned.
            e.printStackTrace();
        }
        return sizes;
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute cast to and from Boolean and delegate to the
     * typed methods; the Boolean result tells whether a camera opened.
     */
    private class CameraOpenTask extends AsyncTask {
        /**
         * Both fields are written on the background thread and read in onPostExecute; AsyncTask
         * makes the background writes visible there.
         */
        private boolean mIsFirstCamera;
        private Camera mOpenedCamera;

        /**
         Opens the requested camera while holding the camera lock.
         */
        protected Boolean openCameraInBackground(Boolean... booleans) {
            boolean isCameraOpened = false;
            try {
                // Waits up to 2500 ms, for example while releaseCamera holds the lock. On timeout
                // the RuntimeException is not caught here and leaves doInBackground.
                if (cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        Logger.error(TAG, "doInBackground, activity: " + activity); cameraLock.release(); return isCameraOpened;
                    }
                    // params must hold at least one Boolean, which is the backCamera flag passed
                    // from onResume().
                    mIsFirstCamera = booleans[0];
                    mOpenedCamera = openCamera(mIsFirstCamera);
                    if (mOpenedCamera != null) isCameraOpened = true;
                    // The permit is returned right after the open, so releaseCamera can proceed as
                    // soon as the camera is handed over.
                    cameraLock.release();
                } else {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting returns false without taking the permit.
                e.printStackTrace();
            }
            return isCameraOpened;
        }

        /**
         * Runs on the main thread with the background result; it always runs after
         * openCameraInBackground has finished.
         */
        protected void handleCameraOpened(Boolean isCameraOpened) {
            Logger.debug(TAG, "onPostExecute, mIsFirstCamera:  " + mIsFirstCamera + " ,isCameraOpened:  " + isCameraOpened + ", mOpenedCamera: " + mOpenedCamera);
            if (isCameraOpened) {
                /* Store the viewCamera opened into a member variable so it can be used
                 *  by the view. */
                camera = mOpenedCamera;
                // Pause ran during the open and found no camera to release: release it now;
                // onResume opens it again.
                if (!isResumed()) {
                    releaseCamera();
                    return;
                }

                /* Camera successfully opened, attempt to update the app with the new camera. */
                Activity activity = (Activity) activityRef.get();
                // When the host is gone or finishing, the opened camera stays assigned and
                // cameraCallback is not told.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // The preview is set up only when frameListener is set. Otherwise the camera is
                // open but safeToTakePicture is not set here.
                if (frameListener != null) {

                    // A destroyed view returns here, which also skips the cameraCallback report.
                    if (binding == null) return;
                    // The first open creates the preview and adds it to overlayContainer; later
                    // opens, for example after pause and resume, hand the new camera to the
                    // existing preview.
                    if (cameraPreview == null) {
                        cameraPreview = new CameraPreview(activity, camera, frameListener);
                        binding.overlayContainer.addView(cameraPreview);
                    } else {
                        cameraPreview.setCamera(camera);
                    }
                    View flipButton = binding.flipButton;

                    // The flip button is shown only when more than one camera exists, reversing
                    // the hide in onPreExecute.
                    if (Camera.getNumberOfCameras() > 1) {
                        flipButton.setVisibility(View.VISIBLE);
                    }
                    if (flipButton != null)  {
                        flipButton.setOnClickListener(Camera1Fragment.this);
                    }
                    binding.graphOverlay.setOnClickListener(Camera1Fragment.this);
                    WindowManager windowManager = activity.getWindowManager();
                    Logger.debug(TAG, "displayRotation: " + windowManager.getDefaultDisplay().getRotation());
                    // Determine what orientation to match the rotation.
                    Camera.CameraInfo camInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, camInfo);
                    final int cameraOrientation = camInfo.orientation;
                    Logger.debug(TAG, "cameraOrientation: " + cameraOrientation);
                    Logger.debug(TAG, "getCorrectCameraOrientation(info, mCamera, activity): " + computeDisplayOrientation (camInfo, camera, activity));
                    try {
                        // If either call throws, the exception is printed and capture is still
                        // enabled below.
                        camera.setDisplayOrientation(computeDisplayOrientation (camInfo, camera, activity)); updateOverlayTransform(cameraOrientation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setSafeToTakePicture(true);
                }
            } else {
                // On failure the camera field was not updated, so releaseCamera acts on whatever
                // camera the field still holds, and the preview is released.
                releaseCamera();
                if (cameraPreview != null) {
                    cameraPreview.releasePreview();
                }
            }
            // Reached after a success, with or without frameListener, and after a failure, but not
            // after the early returns above.
            if (cameraCallback != null) {
                cameraCallback.onCameraOpened(mIsFirstCamera, isCameraOpened);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return openCameraInBackground((Boolean[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleCameraOpened((Boolean) result);
        }

        /**
         Hides the flip button while the camera is opening.
         **/
        @Override
        protected void onPreExecute() {
            if (Camera.getNumberOfCameras() > 1) {
                // Runs on the main thread before the background open starts, and only touches the
                // view when it still exists.
                if (binding == null) return;
                binding.flipButton.setVisibility(View.GONE);
            }
        }
    }
}
