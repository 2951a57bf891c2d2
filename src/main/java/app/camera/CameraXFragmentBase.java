/*
 * Shared base for the CameraX camera fragments. A static factory picks the photo or video fragment
 * and sets its lens. The lifecycle methods manage state that subclasses rely on: context from
 * onAttach to onDetach, a single-thread executor from onCreate to onDestroy, and a paused flag.
 * onPause sets that flag and unbinds the camera provider's use cases, and onResume clears it. The
 * class also inflates the overlay menu and forwards the toggle and marker buttons to
 * cameraViewListener. It also tells fragmentViewListener when the view has been created.
 */
package app.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import app.motion.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.camera.BaseCameraFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cameracore.CameraIdHolder;
import cameracore.CameraState;

/**
 * This fragment handles the setup of the CameraX use cases.
 */
public abstract class CameraXFragmentBase extends BaseCameraFragment {
    private static final String TAG = "CameraXFragmentBase";
    private static final String CAMERAX_KEY = "camerax_key";
    private static final String CAMERA_API_SELECTION = "camera_api_selection";

    // Maps display rotations to degrees
    protected static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    @SuppressWarnings("SpellCheckingInspection")
    protected CameraXHelperBase useCaseBinder;
    @SuppressWarnings("SpellCheckingInspection")
    private final String dateFormatPattern = "yyyy-MM-dd-HH-mm-ss-SSS";
    private final double ratio43 = 4.0 / 3.0;
    private final double ratio169 = 16.0 / 9.0;
    protected CameraIdHolder cameraIdHolder;

    protected Context context;
    protected ProcessCameraProvider cameraProvider;
    protected boolean paused;
    protected ExecutorService executor;
    protected PreviewView previewView;
    /**
     * Starts as CLOSED; no method in this class changes it.
     */
    protected CameraState cameraState = CameraState.CLOSED;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Package-private, so subclasses must live in app.camera.
     */
    CameraXFragmentBase() {

    }

    /**
     * videoCapture false yields a CameraXFragment for stills, and true yields a
     * VideoCaptureFragment. For example, (true, false) gives a back-camera photo fragment. Either
     * way, "camerax" is recorded as the camera API choice in Crashlytics.
     */
    public static BaseCameraFragment createCameraFragment(boolean backCamera, boolean videoCapture) {
        BaseCameraFragment f;
        if (!videoCapture) {
            f = new CameraXFragment();
        } else {
            f = new VideoCaptureFragment();
        }
        f.setBackCamera(backCamera);
        FirebaseCrashlytics.getInstance().setCustomKey(CAMERA_API_SELECTION, "camerax");
        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.warn(TAG, "onAttach()");
        this.context = context;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // A new single-thread executor is created on every onCreate and shut down in onDestroy.
        executor = Executors.newSingleThreadExecutor();
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Logger.warn(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_overlays, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy()");
        // shutdown lets already queued tasks finish but rejects new ones. A later onCreate creates
        // a fresh executor.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Callbacks and context are released on detach. Code that runs later and null-checks them,
        // such as the capture callbacks, then skips them.
        fragmentViewListener = null;
        pictureCallback = null;
        cameraCallback = null;
        // Overwrites CAMERAX_KEY with 1, replacing any capture error message the subclass stored
        // there.
        FirebaseCrashlytics.getInstance().setCustomKey(CAMERAX_KEY, 1);
        context = null;
        super.onDetach();

    }

    @Override
    public void onClick(View v) {
        Logger.warn(TAG, "onClick()");
        switch (v.getId()) {
            case R.id.switch_button: {
                Logger.warn(TAG, "onClickedToggleCamera()");
                // Toggle and overlay clicks are ignored while cameraViewListener is null.
                if (cameraViewListener != null) {
                    cameraViewListener.onToggleCameraClicked(v);
                }
                break;
            }
            case R.id.marker_button: {
                Logger.warn(TAG, "onClickedOverlay()");
                if (cameraViewListener != null) {
                    cameraViewListener.onOverlayClicked(v);
                }
                break;
            }
            default:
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
        FirebaseCrashlytics.getInstance().log("CameraXFragment::onPause is called");
        // CameraXFragment sets this flag too before calling here.
        paused = true;
        // cameraProvider may still be null if it was never assigned. unbindAll stops every use
        // case bound through it.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.warn(TAG, "in onResume()");
        FirebaseCrashlytics.getInstance().log("CameraXFragment::onResume is called");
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
        // Subclasses call super first, so the host is notified before their own view setup in
        // onViewCreated runs.
        if (fragmentViewListener != null) {
            fragmentViewListener.onCameraViewCreated();
        }
    }
}
