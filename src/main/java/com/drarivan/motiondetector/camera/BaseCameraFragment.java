package com.drarivan.motiondetector.camera;

import app.callback.CameraCallbacks;
import app.callback.FragmentCallbacks;
import app.callback.FrameCallbacks;
import app.callback.PictureSize;

import app.motion.Logger;
import app.motion.ToastFactory;

import app.camera.CaptureResultListener;
import app.camera.VideoCaptureCallbacks;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Base class for a camera fragment. The camera specific operations are abstract
 * and are implemented by the concrete camera fragments.
 */
public abstract class BaseCameraFragment extends Fragment implements View.OnClickListener {

  /**
   * A weak reference, so a fragment that outlives its activity does not keep it alive.
   */
  protected WeakReference activityRef;

  /**
   * volatile, so writes become visible to other threads without locking.
   */
  protected volatile boolean safeToTakePicture;

  protected FragmentCallbacks cameraCallback = null;

  protected CameraViewListener cameraViewListener = null;

  protected FragmentViewListener fragmentViewListener;

  protected FrameCallbacks pictureCallback;

  protected CameraCallbacks frameListener;

  protected boolean backCamera;

  protected CaptureResultListener captureResultListener = null;

  /**
   * Default callbacks that always report not recording and ignore start and stop requests.
   * getVideoRecorder returns these unless overridden.
   */
  protected VideoCaptureCallbacks emptyCallbacks = new VideoCaptureCallbacks() {

    @Override
    public boolean isRecording() {
      return false;
    }

    @Override public void stopRecording() {

    }

    @Override public void startRecording() {

    }
  };

  public VideoCaptureCallbacks getVideoRecorder() {
    return emptyCallbacks;
  }

  public boolean isBackCamera() {
    return backCamera;
  }

  /**
   * Method to check if the camera in use faces the front
   * @return boolean whether the camera faces the front
   */
  public abstract boolean isFrontCamera();


  /**
   * Method that sets the listeners used to interact with the logic in the activity
   */
  public void setListeners(FragmentCallbacks cameraCallback, CameraViewListener cameraViewListener, FragmentViewListener fragmentViewListener,
                           FrameCallbacks pictureCallback, CameraCallbacks frameListener, CaptureResultListener captureResultListener) {
    // All six listeners are replaced at once; a null argument clears that slot.
    this.cameraCallback = cameraCallback;
    this.cameraViewListener = cameraViewListener;
    this.fragmentViewListener = fragmentViewListener;
    this.pictureCallback = pictureCallback;
    this.frameListener = frameListener;
    this.captureResultListener = captureResultListener;
  }

  public void setBackCamera(boolean backCamera) {
    this.backCamera = backCamera;
  }

  /**
   * Method that sets the preview params (width and height).
   * @param dimension - holds the width and height of the preview area
   */
  public abstract void setPreviewParams(PictureSize dimension);

  /**
   * Method to set whether it is safe to take a picture or not
   * @param safe - whether it is safe to take a picture
   */
  protected void setSafeToTakePicture(boolean safe) {

    Logger.debug("CameraFragment", "in setSafeToTakePicture: " + safe);
    safeToTakePicture = safe;

  }

  /**
   * Method to set the camera's open status
   * @param cameraOpened boolean status of whether the camera is open or not.
   */
  public abstract void setCameraOpen(boolean cameraOpened);


  /**
   * Method to show a toast to the user
   * @param msg the message we want to show to the user
   */
  protected void showToast(final String msg) {
    // activityRef is only set in onAttach. A collected or finishing activity means the toast is
    // dropped.
    final Activity activity = (Activity) activityRef.get();

    if (activity != null && !activity.isFinishing()) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ToastFactory.createSafeToast(activity, msg, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  /**
   * Method used to take a picture
   * @param fileName the file name the picture is saved under
   */
  public abstract void capturePicture(String fileName);

  public interface CameraViewListener {
    void onOverlayClicked(View v);
    void onToggleCameraClicked(View v);
    void onCameraViewClicked(View v);
    void onCloseClicked(View v);
  }

  /**
   * Callback for when the fragment view has been created
   */
  public interface FragmentViewListener {

    // Method executed when the view is ready to use
    void onCameraViewCreated();
  }

  public abstract int getSensorOrientation();

  /**
   * Gets the possible picture sizes that the device is capable of.
   */
  public abstract List getSupportedSizes();

  /**
   * Keeps a weak reference to the activity the fragment is attached to.
   *
   * @param context the activity attached to the fragment
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A context that is not an Activity leaves activityRef unchanged.
    if (context instanceof Activity) {
        this.activityRef = new WeakReference<>((Activity) context);
    }
  }
}
