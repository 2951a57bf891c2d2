/*
 * Takes still photos with CameraX and hosts the preview layout. When the view is created it builds
 * a CameraXHelperBase from the listeners held by the base classes. It then posts a runnable on the
 * preview view that starts the camera after layout. onPause sets paused, unbinds every use case
 * and removes that runnable; capturePicture checks paused before passing a file name to
 * takePhotoWithMediaStore. The photo is written as a JPEG through the MediaStore on API 29 and
 * above, or into StoragePaths.baseDirectory on older versions, and the result is reported to
 * pictureCallback.
 */
package app.camera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.core.content.ContextCompat;

import app.databinding.CameraPreviewBinding;
import app.motion.Logger;
import app.motion.StoragePaths;
import app.settings.DetectorSettings;
import app.settings.DeviceSettings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.R;

import app.callback.PictureSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import camerainterop.CameraCharacteristicsHelper;
import cameracore.CameraState;

public class CameraXFragment extends CameraXFragmentBase {
    private static final String TAG = "CameraXFragment";
    private static final String CAMERAX_KEY = "camerax_key";
    private static final String CAMERAX_RESUME_STATUS = "camerax_resume_status";

    private final String dateFormatPattern = "yyyy-MM-dd-HH-mm-ss-SSS";
    private final double previewRatio43 = 4.0 / 3.0;
    private final double previewRatio169 = 16.0 / 9.0;
    protected CameraPreviewBinding binding;


    Runnable bindRunnable;

    public CameraXFragment() {
    }

    /**
     * Returns true when the directory already exists or mkdirs creates it. Returns false only when
     * mkdirs fails. In this class it is called only on the API 28-and-below path, where CameraX
     * writes straight to a File.
     */
    private boolean createOutputDir(File file) {
        // Create the output directory if it doesn't already exist
        if (!file.exists()) {
            Logger.debug(TAG, file + " does not exist");
            if (!file.mkdirs()) {
                Logger.warning(TAG, "cannot create dir " + file);
                return false;
            } else {
                Logger.debug(TAG, file + " created");
            }
        } else {
            Logger.debug(TAG, file + " exists");
        }
        return true;
    }

    /**
     * Saves a photo through the MediaStore on newer Android versions, or into the
     * storage directory on older ones.
     *
     * @param baseFilename name of the picture file
     */
    private void takePhotoWithMediaStore(String baseFilename) {
        // Read up front, but used only in the branch for API 28 and below.
        File outputDir = StoragePaths.baseDirectory;
        ImageCapture imageCaptureUseCase = this.useCaseBinder.getImageCapture();
        Logger.warn(TAG, "in takePhotoWithMediaStore(), fileName: " + baseFilename);
        // If no image capture use case is available yet, it returns silently. pictureCallback is
        // not notified and safeToTakePicture is left unchanged.
        if (imageCaptureUseCase == null) {
            return;
        }
        // Create the MediaStore entry.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, baseFilename);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        ImageCapture.OutputFileOptions outputOptions;

        // VERSION_CODES.P is API 28, so this branch covers API 29 and up. There RELATIVE_PATH
        // places the entry under Pictures/motion-detector in the external images collection, with
        // baseFilename as its display name.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "motion-detector");
            outputOptions = new ImageCapture.OutputFileOptions.Builder(context.getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues)
                    .build();
        } else {
            // On older versions the picture is a plain file, so its parent directory must exist
            // before CameraX writes to it; otherwise the capture is abandoned without a callback.
            if (!createOutputDir(outputDir)) {
                Logger.warning(TAG, "Unable to create outputDir: " + outputDir);
                return;
            }
            File photoFile = new File(outputDir, baseFilename);
            Logger.warn(TAG, "photoFile: " + photoFile);
            // Create output options object which contains the file
            outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile)
                    .build();
        }

        Logger.debug(TAG, "imageCaptureUseCase.takePicture");
        // Set up image capture listener, which is triggered after photo has
        // been taken
        imageCaptureUseCase.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(context),
                new ImageCapture.OnImageSavedCallback() {


                    @Override
                    public void onError(ImageCaptureException exc) {
                        Logger.error(TAG, "Error saving photo: " + exc.getMessage());
                        // Stores the last capture error message in Crashlytics under CAMERAX_KEY,
                        // so it travels with later crash reports.
                        FirebaseCrashlytics.getInstance().setCustomKey(CAMERAX_KEY, exc.getMessage());

                        if (pictureCallback != null) {
                            pictureCallback.onPictureFailed(exc.getMessage());
                        }
                        // Capture is enabled again after a failure whether or not a callback is
                        // present.
                        safeToTakePicture = true;
                    }

                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults output) {
                        Logger.debug(TAG, "Photo has been saved successfully," + output.getSavedUri());
                        Uri savedUri = output.getSavedUri();
                        Logger.debug(TAG, "Photo capture succeeded: $savedUri, " + savedUri);
                        if (pictureCallback != null) {
                            // getPath returns only the path part of the URI. For a MediaStore
                            // content URI this is not a filesystem path, so the full URI is passed
                            // alongside it.
                            String fullPath = savedUri.getPath();
                            Logger.warn(TAG, "fullPath, " + fullPath);
                            pictureCallback.onPictureSaved(fullPath, savedUri);
                            // safeToTakePicture is reset here only when pictureCallback is set.
                            safeToTakePicture = true;
                        }
                    }

                });

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.warn(TAG, "onAttach()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.warn(TAG, "onCreateView");
        // attachToParent is false because the fragment manager attaches the returned root itself.
        binding = CameraPreviewBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Released with the view hierarchy. setCameraOpen checks for null because it can be called
        // after this point.
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        Logger.warn(TAG, "onClick()");
        // The capture button is forwarded to cameraViewListener. Every other id, including the switch
        // and marker buttons, falls through to the base class.
        switch (v.getId()) {
            case R.id.capture_button:
                if (cameraViewListener != null) {
                    cameraViewListener.onCameraViewClicked(v);
                }
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.warn(TAG, "in onConfigurationChanged()" + newConfig);
    }

    @Override
    public void onPause() {
        // Setting paused first makes capturePicture refuse new captures from here until onResume
        // clears it.
        FirebaseCrashlytics.getInstance().setCustomKey(CAMERAX_RESUME_STATUS, false);
        paused = true;
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        // Removes the start-camera runnable if it is still queued on the preview view, so it
        // cannot bind use cases after the pause. The base onPause then sets paused and unbinds
        // again.
        if (bindRunnable != null) {
            Logger.debug(TAG, "xxx done xxx");
            this.previewView.removeCallbacks(bindRunnable);
        }
        super.onPause();
    }

    @Override
    public int getSensorOrientation() {
        // Always reports 0 degrees; no sensor orientation is read here.
        return 0;
    }

    @Override
    public List getSupportedSizes() {
        Logger.debug(TAG, "in getSupportedPictureSizes");
        // Returns null rather than an empty list in three cases: there is no activity reference,
        // the activity is gone or finishing, or there is no camera id holder.
        if (activityRef == null) {
            return null;
        }
        Activity activity = (Activity) activityRef.get();

        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (cameraIdHolder == null) return null;
        String cameraId = cameraIdHolder.getCameraId();
        // The JPEG output sizes for the current camera id come from its stream configuration map.
        // Each is wrapped as a PictureSize, in the order the map returns them.
        StreamConfigurationMap map = CameraCharacteristicsHelper.getCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
        Logger.debug(TAG, "outputSizes:" + outputSizes.length);
        List<PictureSize> sizes = new ArrayList();
        for (Size size : outputSizes) {
            sizes.add(new PictureSize(size.getWidth(), size.getHeight()));
        }
        return sizes;
    }

    @Override
    public boolean isFrontCamera() {
        // Front only when the helper has bound the front camera.
        return useCaseBinder != null && useCaseBinder.lensSelector == CameraSelector.DEFAULT_FRONT_CAMERA;
    }

    @Override
    public void setCameraOpen(boolean cameraOpened) {
        if (binding == null) {
            return;
        }
        // INVISIBLE keeps the button's layout space while the camera is closed, unlike the GONE
        // set in onViewCreated.
        binding.captureButton.setVisibility(cameraOpened ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Does nothing in this class; the picture size is not applied to the preview.
     */
    @Override
    public void setPreviewParams(PictureSize pictureSize) {
    }

    @Override
    public void capturePicture(String fileName) {
        // Takes a photo saved under fileName.
        Logger.warn(TAG, "in takePhoto():  filename: " + fileName);
        // Skipped while paused is set, from pause to resume, because the bound use case is then
        // not valid.
        if (paused) return;// paused, usecase no longer valid
        takePhotoWithMediaStore(fileName);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.warn(TAG, "in onResume()");
        FirebaseCrashlytics.getInstance().setCustomKey(CAMERAX_RESUME_STATUS, true);
        // Cleared after super.onResume so captures are accepted again. Nothing in this method
        // rebinds the camera that onPause unbound.
        paused = false;
    }

    @Override
    public void onStop() {
        Logger.warn(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.warn(TAG, "onViewCreated()");

        // This local shadows the field. It is non-null because onCreateView assigned it just
        // before this callback.
        CameraPreviewBinding binding = this.binding;
        previewView = binding.previewView;
        View cameraButton = binding.captureButton;
        // The capture button starts GONE; setCameraOpen later shows it or makes it INVISIBLE.
        cameraButton.setVisibility(View.GONE);
        cameraButton.setOnClickListener(this);

        {
            View infoBox = binding.infoText;
            if (infoBox != null) {
                infoBox.setVisibility(View.GONE);
            }
        }
        // The switch button routes to onClick here. It falls to the default case and reaches the
        // base class toggle handling.
        binding.switchButton.setOnClickListener(this);

        DetectorSettings detectorSettings = DetectorSettings.getInstance(context);
        DeviceSettings deviceSettings = DeviceSettings.getInstance(context);
        // The listener and callback references are passed now, so later reassignment of these
        // fields is not seen by the helper.
        useCaseBinder = CameraXHelperBase.create(context,
                isBackCamera(),
                cameraCallback,
                cameraViewListener,
                fragmentViewListener,
                pictureCallback,
                frameListener,
                captureResultListener,
                detectorSettings.isVideoRecordingEnabled(),
                getViewLifecycleOwner(),
                true, previewView);
        // Kept in a field so onPause can remove it if it has not run yet.
        bindRunnable = new Runnable() {
            public void run() {
                // isBackCamera() and the view lifecycle owner are read again when the runnable runs, not
                // when it was posted.
                useCaseBinder.startCamera(isBackCamera(), getViewLifecycleOwner(), true, previewView);
            }
        };

        // Wait for the views to be properly laid out
        this.previewView.post(bindRunnable);
    }

}
