package com.drarivan.motiondetector.ui.detector;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.analytics.AnalyticsHelper;
import app.billing.PurchaseViewModel;
import app.camera.CameraXFragmentBase;
import app.camera.CaptureResultListener;
import app.callback.CameraCallbacks;
import app.callback.FragmentCallbacks;
import app.callback.FrameCallbacks;
import app.callback.PictureSize;
import app.capture.CapturePaths;
import app.databinding.PolygonDetectorBinding;
import app.indicator.KeepAwakeHelper;
import app.media.MediaStoreReader;
import app.listener.MessageListener;
import app.motion.Logger;
import app.motion.StateListener;
import app.motion.StoragePaths;
import app.motion.ToastFactory;
import app.motion.ToastUtils;
import app.motion.VolumeController;
import app.motion2.MotionListener;
import app.motion2.OpenCvMotionDetector;
import app.nsd.NoOpWifiNsdPublisher;
import app.nsd.WifiNsdPublisher;
import app.nsd.WifiNsdPublisherImpl;
import app.permission.FragmentPermissionHandler;
import app.permission.PermissionHandler;
import app.permission.PermissionRationale;
import app.phone.PhoneCallHelper;
import app.settings.AlarmSettings;
import app.settings.DetectorSettings;
import app.settings.DeviceSettings;
import app.state.State;
import app.state.StateMachine;
import app.vision.MotionLevel;

import camera.legacy.Camera1Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.GraphOverlay;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.camera.BaseCameraFragment;
import com.drarivan.motiondetector.db.Motion;
import com.drarivan.motiondetector.db.MotionRepository;
import com.drarivan.motiondetector.ui.activity.UseDurationKeeper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.future.FutureKt;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Acts as the single listener for everything the camera fragment reports (frames, pictures, camera
 * opening and view creation), for the OpenCV detector's motion results and for accelerometer
 * events, and turns them into state-machine events.
 */
public class MotionDetectorFragment extends Fragment
        implements SensorEventListener, MotionListener, FragmentCallbacks, FrameCallbacks, CameraCallbacks,
        BaseCameraFragment.FragmentViewListener, BaseCameraFragment.CameraViewListener {

    // region Constants and Statics
    private static final String TAG = "MotionDetectorFragment";
    /**
     * Name of this screen's own preferences file, which holds the region-of-interest switch, the
     * four polygon corners and the chosen legacy picture size index.
     */
    private static final String PREFS_MOTION_DETECTOR_FRAGMENT = "motion_detector_fragment_prefs";
    /**
     * Holds the order of the picture size menu item the user picked; onAttach reads it with 0 as
     * the default and onPrepareOptionsMenu clamps it to the sizes actually offered.
     */
    private static final String KEY_CAMERA_PICTURE_SIZE_INDEX = "keyCameraPictureSizeIndex";
    private static final String KEY_ROI_POLYGON_ENABLED = "keyRoiPolygonEnabled";
    /**
     * The eight corner keys store the polygon as normalized coordinates; when absent, onCreateView
     * falls back to a centred square from 0.25 to 0.75 on both axes.
     */
    private static final String KEY_CORNER_0_X = "keyCorner0X";
    private static final String KEY_CORNER_0_Y = "keyCorner0Y";
    private static final String KEY_CORNER_1_X = "keyCorner1X";
    private static final String KEY_CORNER_1_Y = "keyCorner1Y";
    private static final String KEY_CORNER_2_X = "keyCorner2X";
    private static final String KEY_CORNER_2_Y = "keyCorner2Y";
    private static final String KEY_CORNER_3_X = "keyCorner3X";
    private static final String KEY_CORNER_3_Y = "keyCorner3Y";
    /**
     * Written with the back-camera flag each time a camera opens; nothing in this class reads it
     * back.
     */
    private static final String KEY_FIRST_CAMERA = "keyFirstCamera";
    /**
     * When a result with this request code arrives in onActivityResult, lastPhoneCheckMillis is
     * stamped, which holds off the next emergency call attempt for 10 seconds.
     */
    private static final int REQUEST_CODE_RESOLVE_PHONE_STATE = 1001;
    // endregion

    // region Core Settings & State
    protected AlarmSettings alarmSettings;
    /**
     * Obtained as a singleton in onAttach, and only when the attached context is an Activity.
     */
    protected DetectorSettings detectorSettings;
    protected DeviceSettings deviceSettings;
    PermissionHandler permissionHelper;
    /**
     * Stays null until the first onResume and is replaced by a new machine on every resume, so a
     * reference kept across a pause points to a stopped machine.
     */
    protected StateMachine stateMachine = null;
    /**
     * While true, onMotion and onNoMotion drop detector results and surveillance's onEnter does
     * nothing, so frames that arrive after onPause cannot move the state machine.
     */
    private boolean paused;  // toggled via onPause/onResume
    /**
     * Read in the alarm player task's onPostExecute; volatile because it is written by lifecycle
     * callbacks and read after background work finishes.
     */
    public volatile boolean stopped; // toggled via onStart/onStop
    // endregion

    // region UI
    private PolygonDetectorBinding binding;
    // endregion

    // region Detection
    private volatile OpenCvMotionDetector motionDetector;
    /**
     * Newest preview frame wrapped as a one-channel Mat; each frame replaces it before it is
     * handed to the detector.
     */
    private volatile Mat currentFrame;

    // Shake sensor
    private SensorManager sensorManager = null;
    /**
     * Exponential moving average of the per-second change in acceleration, compared against
     * shakeThreshold in onSensorChanged.
     */
    private float smoothedShake = 0.f;  // smoothed amplitude of shake
    /**
     * Time of the last accelerometer sample that was evaluated; it starts at 0, so the first
     * sample yields a huge interval and a speed near zero.
     */
    private long lastSensorMillis;
    /**
     * Components of the previous evaluated sample; each new sample is compared against these to
     * measure how fast the acceleration changes.
     */
    private float lastAccelX;
    private float lastAccelY;
    private float lastAccelZ;

    private final IntentFilter ringerFilter = new IntentFilter();
    // endregion

    private BroadcastReceiver ringerReceiver;

    private BroadcastReceiver idleReceiver = null;

    /**
     * Found inside the camera fragment's view in onCameraViewCreated and stays null until then, so
     * every use checks it first.
     */
    private GraphOverlay graphOverlay = null;
    /**
     * Updated by the ringer receiver; silent and vibrate modes both count, and while it is set no
     * shutter sound is played after a save.
     */
    private boolean phoneSilent;                        // no sound, no vibration (notification)

    /**
     * Created asynchronously after each onResume and released and cleared in onPause, so every use
     * has to allow for null.
     */
    private VolumeController alarmPlayer = null;
    /**
     * Countdown shown while the alarm candidate waits; when it finishes, it dispatches the alarm
     * trigger.
     */
    private CountDownTimer candidateTimer = null;
    /**
     * Countdown that only updates the display while the alarm runs; the alarm is ended by
     * alarmEndRunnable instead.
     */
    private CountDownTimer alarmTimer = null;
    /**
     * Posted to handler in onAlarmEntered and removed again when the alarm state exits.
     */
    private Runnable alarmEndRunnable = null;
    private CountDownTimer idleTimer = null;

    /**
     * Time of the last saved picture; onMotionDetected takes a new motion picture only when more
     * than 5000 ms have passed since it.
     */
    private long lastSaveMillis;
    /**
     * Level of the latest motion frame, set to -1 by onNoMotionDetected; it is copied into the
     * motion records.
     */
    private float lastMotionLevel;
    /**
     * Path of the newest saved picture, written in onPauseless fashion by onPictureSaved and
     * persisted so that restoreLastPicture can show it after a restart on older devices.
     */
    String lastSavedPath;

    /**
     * Record waiting for its picture: captureImage sets it and onPictureSaved adds the picture URI
     * and writes it again.
     */
    private Motion pendingEvent;
    /**
     * Time of the last motion record; a new record, and a possible picture, is made at most once
     * per 3000 ms of motion.
     */
    private long lastRegisterMillis;
    /**
     * Time of the last motion frame passed to a state; onNoMotion uses it to wait 500 ms before
     * forwarding no-motion and 3000 ms before stopping a recording.
     */
    private long lastFrameMillis;
    /**
     * Set by initSensors from the shake sensitivity setting each time the fragment resumes.
     */
    private double shakeThreshold = 0;                  // sensitivity for shake detection

    /**
     * Reset to 0 by every motion frame; the first no-motion frame stores its time, and later ones
     * dispatch no-motion only after 500 ms have passed.
     */
    private long firstNoMotionMillis = 0;               // guards against a premature no-motion event
    private AudioManager audioManager = null;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment; the alarm end runnable and the keep-awake helper both use it, and onPause
     * clears everything queued on it.
     */
    protected Handler handler = new Handler();
    /**
     * One worker thread, shared by all instances, writes the motion records in order.
     */
    private static final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * One shutter sound, shared by all instances, so its audio resources are not made per picture.
     */
    private static final MediaActionSound shutterSound = new MediaActionSound();
    /**
     * Shares the fragment's handler, so the removeCallbacksAndMessages call in onPause also drops
     * anything this helper has queued.
     */
    protected KeepAwakeHelper keepAwakeHelper = new KeepAwakeHelper(handler);

    /**
     * Static, so the last seen preview size is shared by every instance; -1 until the first frame
     * arrives.
     */
    static int previewWidth = -1;
    static int previewHeight = -1;

    private PhoneCallHelper phoneStateMonitor;

    /**
     * The context from onAttach, used by the picture size menu items to write their choice.
     */
    private Context appContext;
    /**
     * Activity-scoped view model supplying purchase, trial and subscription values for
     * shouldShowAd.
     */
    private PurchaseViewModel viewModel;
    private AdView adView;
    /**
     * Index of the chosen legacy picture size, loaded in onAttach and updated when a size menu
     * item is clicked.
     */
    private int cameraPictureSizeIndex = 0;

    /**
     * Set in onViewCreated to either the real publisher or a no-op one, so lifecycle and state
     * callbacks can call it without null checks.
     */
    private WifiNsdPublisher wifiNsdPublisher;

    /**
     * Static total of resumed time; each stretch from resumeTimeMillis is added in onPause and
     * again when the camera is toggled, at which point the stretch restarts.
     */
    private static long accumulatedMillis;
    private long resumeTimeMillis;
    /**
     * Time of the last phone-state result; an alarm places its call only when more than 10000 ms
     * have passed since.
     */
    private long lastPhoneCheckMillis;

    View snackbarAnchor;
    private ImageView overlayImage;
    /**
     * One-shot flag set from the menu; the next preview frame clears it and writes itself to a
     * file.
     */
    boolean dumpNextFrame;
    private ImageView shakeIcon;
    private ImageView motionIcon;
    private ImageView alarmIcon;
    private ImageView detectorIndicator;

    MediaStoreReader mediaStore;
    private ImageButton galleryButton;
    private ImageView previewImage;

    /**
     * Set in onAttach only when the context is a FragmentActivity; the many casts of
     * activityRef.get() to FragmentActivity rely on that.
     */
    WeakReference activityRef;

    NavController navController;

    private ColorFilter overlayColorFilter = null;

    private View startOverlay;
    private ImageView statusIconLeft;
    private ImageView statusIconRight;

    /**
     * Created in onCreate, enabled in onResume and disabled in onPause; it keeps cameraRotation
     * current.
     */
    OrientationEventListener orientationListener;   // device's orientation

    /**
     * The hosted camera fragment: added in onResume, replaced by the camera toggle and switch
     * actions, and removed in onPause.
     */
    private BaseCameraFragment cameraFragment;

    /**
     * Rotation from 0 to 270 in steps of 90 that combines the sensor orientation with the device's
     * rounded angle.
     */
    private int cameraRotation;

    /**
     * Whether the polygon limits detection; loaded in onCreateView, changed from the menu and
     * saved in onPause.
     */
    private boolean roiPolygonEnabled;

    /**
     * Turns messages from the permission handler and this class into short toasts, but only while
     * the activity is alive and not finishing.
     */
    private MessageListener messageSink = new MessageListener() {
        @Override
        public void onMessage(String text) {
            Activity activity = (Activity) activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                ToastUtils.showText(activity, text, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onMessageResId(int resId) {
            Activity activity = (Activity) activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                ToastFactory.createToast(activity, resId, Toast.LENGTH_SHORT).show();
            }
        }
    };

    // region Common UI (View.OnClick listeners)
    @Override
    public void onOverlayClicked(View view) {

    }

    @Override
    public void onCloseClicked(View view) {

    }

    /**
     * Switches between front and back cameras by jumping to the initial state, banking the resumed
     * time and replacing the camera fragment with one for the opposite facing from the same camera
     * API.
     */
    @Override
    public void onToggleCameraClicked(View view) {
        Logger.warn(TAG, "in onClickedToggleCamera");

        // Jumping to the initial state first runs the current state's onExit, so the alarm and
        // candidate clean-up happens before the new camera arrives.
        stateMachine.dispatch(StateMachine.StateEvent.EVENT_SYSTEM_JUMP_TO_INITIAL);

        // Cancels the candidate, idle and alarm countdowns so that none of them can fire against
        // the camera that is about to be replaced.
        cancelAllTimers();

        // The time resumed so far is banked here as well as in onPause, and the next stretch
        // starts now.
        accumulatedMillis += new Date().getTime() - resumeTimeMillis;
        resumeTimeMillis = new Date().getTime();

        if (cameraFragment != null) {
            Logger.warn(TAG, "switch to " + cameraFragment.isFrontCamera() + " -> " + !cameraFragment.isFrontCamera());

            FragmentTransaction transaction = ((FragmentActivity) activityRef.get()).getSupportFragmentManager().beginTransaction();

            // Keeps the same camera API family: a CameraX-based fragment is replaced by another
            // CameraX one, and otherwise by a legacy one.
            if (cameraFragment instanceof CameraXFragmentBase) {
                cameraFragment = CameraXFragmentBase.createCameraFragment(
                        !deviceSettings.isCameraIdOne(),
                        detectorSettings.isVideoRecordingEnabled()
                );
                // With video recording on, a message about the legacy camera is shown each time a
                // CameraX fragment is created.
                if (detectorSettings.isVideoRecordingEnabled()) {

                    messageSink.onMessageResId(R.string.camera_switched_to_legacy);
                }
            } else {
                cameraFragment = Camera1Fragment.newInstance(!deviceSettings.isCameraIdOne());
            }

            // This fragment registers itself for all five callback roles, and videoCallback
            // handles recording results.
            cameraFragment.setListeners(this, this,
                    this, this, this, videoCallback);

            transaction.replace(R.id.container, cameraFragment);
            transaction.commit();

            // Setting this flag makes onCameraOpened show the start overlay for the new camera
            // instead of starting surveillance on its own.
            Bundle args = getArguments();
            if (args != null) {
                args.putBoolean("let_user_start_detector", true);
            }
        }
        // The overlay is cleared and made unclickable here; onCameraOpened makes it clickable
        // again once the new camera is running.
        if (graphOverlay != null) {
            graphOverlay.clearOverlay();
            graphOverlay.setClickable(false);
        }
    }

    /**
     * Reports a failed capture as a toast on the UI thread, because the camera fragment may call
     * this from another thread.
     */
    @Override
    public void onPictureFailed(String message) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastFactory.createSafeToast(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs when the camera fragment has opened a camera; a failed open or a finishing activity
     * does nothing.
     */
    @Override
    public void onCameraOpened(boolean backCamera, boolean opened) {
        Logger.debug(TAG, "Camera " + backCamera + " opened: " + opened);
        if (!opened) {
            return;
        }

        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        FirebaseCrashlytics.getInstance().log("in onCameraOpened at : " + new Date());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Camera " + backCamera + " opened: " + opened);
                Bundle args = getArguments();
                Logger.debug(TAG, "bundle: " + args);
                // The argument flag decides between waiting for a tap on the start overlay and
                // starting surveillance at once, for example after a camera toggle compared with a
                // normal start.
                if (args != null && args.getBoolean("let_user_start_detector")) {
                    Logger.debug(TAG, "new coming to the fragment");
                    startOverlay.setVisibility(View.VISIBLE);
                    ToastUtils.showToast(activity, R.string.tap_to_start_detection, Toast.LENGTH_SHORT);
                } else {
                    Logger.debug(TAG, "not new coming to the fragment");
                    startOverlay.setVisibility(View.GONE);
                    stateMachine.dispatch(StateMachine.StateEvent.EVENT_START_SURVEILLANCE);
                }
                Logger.debug(TAG, "mPreview.changeCamera(mOpenedCamera);");
                // The facing is stored both in deviceSettings and under KEY_FIRST_CAMERA in the
                // "MyPreferences" file, not the fragment's own preferences.
                deviceSettings.setCameraMode(backCamera);
                // save the camera state
                SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_FIRST_CAMERA, backCamera);
                    editor.apply();
                }
                // Re-enables overlay taps that the camera toggle turned off.
                if (graphOverlay != null) {
                    graphOverlay.setClickable(true);
                }
            }
        });
    }
    // endregion

    // region FragmentCallbacks API
    @Override
    public void onCamerasDetected(boolean hasBack, boolean hasFront) {
        cameraFragment.setCameraOpen(hasBack & hasFront);
    }
    // endregion

    @Override
    public void onPictureSaved(String fullPath, Uri uri) {
        Logger.debug(TAG, "in onPictureTaken(), fullPath: " + fullPath + ", uri: " + uri);

        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // pendingEvent is set by captureImage. uri is filled in here before the record is
        // handed to insertEvent again, now carrying the picture URI.
        if (pendingEvent != null) {
            // Any picture saved while a pending record exists fills that record's URI, including
            // pictures taken from a tap.
            pendingEvent.uri = uri.toString();
            // The record is taken when this task is queued, so a later capture cannot swap it.
            final Motion savedEvent = pendingEvent;
            dbExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    MotionRepository.getInstance(getContext())
                            .insertEvent(savedEvent);
                    Logger.warn(TAG, "events, " + MotionRepository.getInstance(getContext()).getAllEvents());
                }
            });
        }

        // Stamping the time even for pictures taken by tapping restarts the 5000 ms pause between
        // motion pictures.
        lastSaveMillis = new Date().getTime();

        // After onDestroyView the binding is null, so the animation and thumbnail steps are
        // skipped while the record and time above are still kept.
        if (binding == null) {
            return;
        }

        // flash on save
        final View animated = binding.flashView;
        animated.post(new Runnable() {
            @Override
            public void run() {
                Logger.warn(TAG, "will animate");
                animated.animate().setDuration(250).
                        scaleY(0.f).
                        withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                animated.animate().setDuration(250).scaleY(1.f);
                            }
                        });
            }
        });

        setGalleryThumbnail(galleryButton, uri);

        // The media scanner is given the path part of the URI as a file path so the picture shows
        // up in media queries.
        MediaScannerConnection.scanFile(
                activity,
                new String[]{new File(uri.getPath()).getAbsolutePath()},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.warn(TAG, "Scanned path " + path + ":");
                        Logger.warn(TAG, "-> uri=" + uri);
                    }
                });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                lastSavedPath = fullPath;
                Logger.warn(TAG, "lastSavedPath: " + lastSavedPath);
                ToastFactory.createSafeToast(activity, activity.getString(R.string.save_photo_success), Toast.LENGTH_SHORT).show();

                // Stored under its own preferences file; restoreLastPicture reads this key on
                // devices older than Android N.
                SharedPreferences preferences = activity.getSharedPreferences("prefs_last_saved_path", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("keyLastSavedMotionPicturePath", lastSavedPath);
                // Writes synchronously on the UI thread, so the path is on disk before this
                // runnable returns.
                editor.commit();

                // The shared shutter sound plays only when the phone is neither silent nor on
                // vibrate and the setting allows it.
                if (!phoneSilent && detectorSettings.isShutterSoundEnabled()) {
                    shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                }
            }
        });
        Logger.debug(TAG, "onPictureTaken - jpeg");
    }

    // region FrameCallbacks
    @Override
    public void onFrame(byte[] buffer, int width, int height) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The static size is updated and logged only when it changes, for example once when the
        // first 640 by 480 frame arrives.
        if (width != previewWidth || height != previewHeight) {
            Logger.debug(TAG, "in onPreviewFrame (" + width + " x " + height + ")");
            previewWidth = width;
            previewHeight = height;
        }

        // The matrix has height rows of width bytes, so a 640 by 480 frame needs 307200 bytes of
        // buffer; before the first onResume there is no detector and the frame is dropped.
        if (motionDetector != null) {
            currentFrame = new Mat(height, width, CvType.CV_8UC1);
            currentFrame.put(0, 0, buffer);
            motionDetector.submitFrame(currentFrame);
        }

        // The flag is cleared before writing, so a slow write cannot make the following frame dump
        // as well.
        if (dumpNextFrame) {
            dumpNextFrame = false;
            String dirName = StoragePaths.baseDirectoryPath + File.separator + "preview_bytes";
            File appDir = new File(dirName);

            if (!appDir.exists() && !appDir.mkdirs()) {
                Logger.warning(TAG, "Unable to create app dir!");

                if (activityRef.get() != null && !((FragmentActivity) activityRef.get()).isFinishing()) {
                    ToastFactory.createSafeToast((Context) activityRef.get(), "Unable to create app dir!", Toast.LENGTH_SHORT).show();
                }
            } else {
                // The timestamp makes each dump a new file, and OpenCV picks the image encoder
                // from the .jpg extension.
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
                String fileName = "preview_bytes" + "_" + timeStamp + ".jpg";
                Mat mat = new Mat(height, width, CvType.CV_8UC1);
                mat.put(0, 0, buffer);
                String imagePath = dirName + File.separator + fileName;
                Imgcodecs.imwrite(imagePath, mat);
                Logger.debug(TAG, "imwrite ok");
                if (activityRef.get() != null && !((FragmentActivity) activityRef.get()).isFinishing()) {
                    FirebaseCrashlytics.getInstance().setCustomKey("bad_token_exception_key", 7);
                    ToastFactory.createSafeToast((Context) activityRef.get(), "imwrite ok", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    // endregion

    // region States
    private State alarmState = new State(StateMachine.StateType.STATE_ALARM) {
        // Entering the alarm notifies the publisher, shows the alarm label and hands the rest of
        // the work to onAlarmEntered on the UI thread.
        @Override
        public void onEnter() {
            Logger.warn(TAG, "in stateStrategyAlarm");
            FirebaseCrashlytics.getInstance().setCustomKey("detector_state", "stateStrategyAlarm");
            // The publisher hears about the alarm before the activity check, so it is told even if
            // the UI work below is skipped.
            wifiNsdPublisher.onStateEntered(getType());

            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (binding != null) {
                        binding.modeText.setText(String.format(
                                activity.getString(R.string.state_format),
                                activity.getString(R.string.mode),
                                activity.getString(R.string.alarm)
                        ));
                    }
                    onAlarmEntered();
                }
            });
        }

        // Leaving the alarm silences it, hides the stop button and countdown, and cancels both the
        // display timer and the delayed return to surveillance.
        @Override
        public void onExit() {
            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiNsdPublisher.onStateExited(getType());

                    resetAlarmIndicators();

                    // The display timer and the delayed return to surveillance posted in
                    // onAlarmEntered are cancelled here.
                    handler.removeCallbacks(alarmEndRunnable);
                    if (alarmTimer != null) {
                        alarmTimer.cancel();
                        alarmTimer = null;
                    }

                    // The binding is null after onDestroyView, so only the view changes are
                    // skipped while the timers above are still cancelled.
                    if (binding == null) {
                        return;
                    }
                    binding.countdownProgress.setVisibility(View.INVISIBLE);
                    binding.countdownText.setVisibility(View.INVISIBLE);
                    binding.stopAlarmButton.setVisibility(View.INVISIBLE);
                }
            });
        }

        // The alarm ignores detector results; only its timed runnable, the stop button or a system
        // event move it on.
        @Override
        public void onMotionFrame(Mat mat) {

        }

        @Override
        public void onNoMotionFrame() { }
    };

    private State alarmCandidateState = new State(StateMachine.StateType.STATE_ALARM_CANDIDATE) {
        // Entering the candidate state starts its countdown; motion and no-motion frames keep
        // flowing to the shared handlers while it runs.
        @Override
        public void onEnter() {
            Logger.warn(TAG, "in stateStrategyAlarmCandidate");
            FirebaseCrashlytics.getInstance().setCustomKey("detector_state", "stateStrategyAlarmCandidate");

            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiNsdPublisher.onStateEntered(getType());
                    startCandidateCountdown();
                    if (binding != null) {
                        binding.modeText.setText(String.format(
                                activity.getString(R.string.state_format),
                                activity.getString(R.string.mode),
                                activity.getString(R.string.alarm_candidate)
                        ));
                    }
                }
            });
        }

        @Override
        public void onExit() {
            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiNsdPublisher.onStateExited(getType());
                    // The alarm sound is faded out on every exit, whether the countdown led to the
                    // alarm or no-motion cancelled it.
                    if (alarmPlayer != null) {
                        alarmPlayer.setTargetVolume(0.f);
                    }
                    // Cancels the countdown so that it cannot dispatch the alarm trigger after the
                    // candidate has already been left.
                    stopCandidateCountdown();
                }
            });
        }

        // Motion frames are handled exactly as in surveillance, which keeps the volume and records
        // updating during the countdown.
        @Override
        public void onMotionFrame(Mat mat) { onMotionDetected(mat); }

        @Override
        public void onNoMotionFrame() {  onNoMotionDetected(); }
    };

    private State initialState = new State(StateMachine.StateType.STATE_INITIAL) {
        // The initial state pauses detection, clears overlays and indicators and pauses the alarm
        // player; it is also where camera toggles and onPause jump to.
        @Override
        public void onEnter() {
            Logger.warn(TAG, "in stateStrategyInitial");
            FirebaseCrashlytics.getInstance().setCustomKey("detector_state", "stateStrategyInitial");

            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiNsdPublisher.onStateEntered(getType());

                    // resetOverlays pauses the detector, so no frames are analysed until
                    // surveillance resumes it.
                    resetOverlays();
                    resetAlarmIndicators();
                    hideAllIndicators();

                    Logger.warn(TAG, "mVolumeContr.pausePlaying() is called");
                    if (alarmPlayer != null) {
                        alarmPlayer.pausePlaying();
                    }
                    if (binding != null) {
                        binding.modeText.setText(String.format(
                                activity.getString(R.string.state_format),
                                activity.getString(R.string.mode),
                                activity.getString(R.string.initial)
                        ));
                    }
                }
            });
        }

        @Override
        public void onExit() {
            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiNsdPublisher.onStateExited(getType());
                }
            });
        }

        // Detector results are ignored in the initial state, although onPause has usually stopped
        // the detector by then.
        @Override
        public void onMotionFrame(Mat mat) { }

        @Override
        public void onNoMotionFrame() {  }
    };

    private State shakingState = new State(StateMachine.StateType.STATE_SHAKING) {
        // The shaking state pauses detection and silences the alarm so that device movement is not
        // taken for motion, and shows the shake icon in place of the other two.
        @Override
        public void onEnter() {
            Logger.warn(TAG, "in stateStrategyShaking");
            FirebaseCrashlytics.getInstance().setCustomKey("detector_state", "stateStrategyShaking");

            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiNsdPublisher.onStateEntered(getType());

                    Logger.warn(TAG, "stateEnteredShake()");
                    // Besides pausing the detector, this stops any running video recording.
                    resetOverlays();

                    if (alarmPlayer != null) {
                        alarmPlayer.setTargetVolume(0.f);
                    }

                    if (shakeIcon != null) {
                        shakeIcon.setVisibility(View.VISIBLE);
                    }
                    if (motionIcon != null) {
                        motionIcon.setVisibility(View.INVISIBLE);
                    }
                    if (alarmIcon != null) {
                        alarmIcon.setVisibility(View.INVISIBLE);
                    }

                    if (binding != null) {
                        binding.modeText.setText(String.format(
                                activity.getString(R.string.state_format),
                                activity.getString(R.string.mode),
                                activity.getString(R.string.shake2)
                        ));
                    }
                }
            });
        }

        @Override
        public void onExit() {
            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiNsdPublisher.onStateExited(getType());
                }
            });
        }

        // Frames are ignored while shaking; leaving the state is up to the shake events from
        // onSensorChanged.
        @Override
        public void onMotionFrame(Mat mat) {
        }

        @Override
        public void onNoMotionFrame() {  }
    };

    private State surveillanceState = new State(StateMachine.StateType.STATE_SURVEILLANCE) {
        // Surveillance resumes the detector and hides the shake and alarm icons; it does nothing
        // at all while the fragment is paused.
        @Override
        public void onEnter() {
            Logger.warn(TAG, "in stateStrategySurveillance");
            FirebaseCrashlytics.getInstance().setCustomKey("detector_state", "stateStrategySurveillance");

            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Returning here also skips resumeDetection, so a surveillance entry during a pause
            // leaves the detector paused.
            if (paused) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiNsdPublisher.onStateEntered(getType());

                    // Undoes the detector pause made by resetOverlays in the initial, alarm and
                    // shaking states.
                    resumeDetection();

                    if (shakeIcon != null) {
                        shakeIcon.setVisibility(View.INVISIBLE);
                    }
                    if (alarmIcon != null) {
                        alarmIcon.setVisibility(View.INVISIBLE);
                    }
                    // A toast is shown only when surveillance is entered straight from the initial
                    // state.
                    if (stateMachine.getPreviousState().getType() == StateMachine.StateType.STATE_INITIAL) {
                        ToastFactory.createToast((Context) activityRef.get(), R.string.state_machine_prev_state_is_initial, Toast.LENGTH_SHORT).show();

                    }
                    if (binding != null) {
                        binding.modeText.setText(String.format(
                                activity.getString(R.string.state_format),
                                activity.getString(R.string.mode),
                                activity.getString(R.string.surveillance)
                        ));
                        binding.stopAlarmButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        @Override
        public void onExit() {
            Activity activity = (Activity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiNsdPublisher.onStateExited(getType());
                }
            });
        }

        // Motion and no-motion frames go to the same handlers as in the alarm candidate state.
        @Override
        public void onMotionFrame(Mat mat) { onMotionDetected(mat); }

        @Override
        public void onNoMotionFrame() {  onNoMotionDetected(); }
    };
    // endregion

    // region Permission launchers
    ActivityResultLauncher storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    Logger.debug(TAG, "onActivityResult, result " + result);
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        Logger.debug(TAG, "permissionGranted for " + entry.getKey() + ": " + entry.getValue());
                    }
                    permissionHelper.onPermissionsResult(result);
                }
            });

    /**
     * Besides passing the result on, this starts phone state monitoring when every requested
     * permission is granted.
     */
    ActivityResultLauncher phoneStatePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    Logger.debug(TAG, "onActivityResult, result " + result);
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        Logger.debug(TAG, "permissionGranted for " + entry.getKey() + ": " + entry.getValue());
                    }
                    permissionHelper.onPermissionsResult(result);
                    if (permissionHelper.areAllGranted(result)) {
                        Logger.debug(TAG, "yes grant for isGrantedForReadPhoneState");
                        if (phoneStateMonitor != null) {
                            phoneStateMonitor.startMonitoring();
                        }
                    } else {
                        Logger.warning(TAG, "no grant for isGrantedForReadPhoneState");
                    }
                }
            });
    // endregion

    // region CaptureResultListener video capture callback
    CaptureResultListener videoCallback = new CaptureResultListener() {
        @Override
        public void onNoCameraFound() {
            Logger.error(TAG, "onVideoInitError");

            messageSink.onMessageResId(R.string.device_has_no_cameras);
            detectorSettings.setVideoRecordingEnabled(false);
            // Runs after video recording has been turned off, so the rebuilt fragment is created
            // without recording.
            switchCameraFragment();
        }

        @Override
        public void onCaptureReady() {

        }

        @Override
        public void onCaptureError(String errorMessage) {
            Logger.error(TAG, "onVideoCaptureError " + errorMessage);
            messageSink.onMessageResId(R.string.capture_failed);
        }

        @Override
        public void onVideoSaved(Uri uri) {
            Logger.error(TAG, "onVideoCaptureStopped " + uri);
        }
    };
    // endregion

    // region LifeCycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug(TAG, "::onAttach");

        appContext = context;
        alarmSettings = AlarmSettings.getInstance(context);

        // The activity reference exists only for a FragmentActivity; the later steps cast it to
        // that type.
        if (context instanceof FragmentActivity) {
            activityRef = new WeakReference(context);
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            permissionHelper = new FragmentPermissionHandler(messageSink, activity, this);
            detectorSettings = DetectorSettings.getInstance(context);
            Logger.debug(TAG, "mDetectorSettings: " + detectorSettings);

            deviceSettings = DeviceSettings.getInstance(context);
            SharedPreferences sharedPref = context.getSharedPreferences(
                    PREFS_MOTION_DETECTOR_FRAGMENT, Context.MODE_PRIVATE);
            // A missing entry gives index 0, the first size in the menu.
            cameraPictureSizeIndex = sharedPref.getInt(KEY_CAMERA_PICTURE_SIZE_INDEX, 0);

            phoneStateMonitor = new PhoneCallHelper(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate()");

        setHasOptionsMenu(true);

        orientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // Orientation updates are ignored while no camera fragment exists, since the
                // rotation depends on its sensor orientation.
                if (cameraFragment == null) {
                    return;
                }

                // Round the orientation to a multiple-of-90 (0, 90, 180, 270)
                orientation = (orientation + 45) / 90 * 90;

                // The raw angle is first rounded to the nearest multiple of 90: 50 becomes 90, and
                // 359 becomes 360. The modulo below folds 360 back to the sensor orientation. With
                // a sensor orientation of 270 and a device angle of 90, the rotation is 0 normally
                // and 180 for the back camera.
                if (cameraFragment.isBackCamera()) {
                    cameraRotation = ((360 - orientation) + cameraFragment.getSensorOrientation()) % 360;
                } else {
                    cameraRotation = (cameraFragment.getSensorOrientation() + orientation) % 360;
                }
            }
        };
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.warn(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.toolbar, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem inputInfoMenuItem = menu.findItem(R.id.action_input_info);
        if (inputInfoMenuItem != null) {
            inputInfoMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView()");

        binding = PolygonDetectorBinding.inflate(inflater, container, false);
        LinearLayout view = binding.getRoot();

        // region overlay
        detectorIndicator = binding.detectorIndicator;
        detectorIndicator.setVisibility(View.INVISIBLE);
        // endregion

        // region polygon

        Activity activity = (Activity) activityRef.get();
        // Needs the activity reference set in onAttach; the fragment's own preferences file holds
        // the polygon.
        SharedPreferences sharedPref = activity.getSharedPreferences(
                PREFS_MOTION_DETECTOR_FRAGMENT,
                Context.MODE_PRIVATE);

        // With no stored value the polygon region is on.
        roiPolygonEnabled = sharedPref.getBoolean(KEY_ROI_POLYGON_ENABLED, true);

        // Corners are read in order 0 to 3; missing ones fall back to the square from 0.25 to
        // 0.75, clockwise from the top left.
        PointF[] points = new PointF[]{
                new PointF(
                        sharedPref.getFloat(KEY_CORNER_0_X, 0.25f),
                        sharedPref.getFloat(KEY_CORNER_0_Y, 0.25f)
                ),
                new PointF(
                        sharedPref.getFloat(KEY_CORNER_1_X, 0.75f),
                        sharedPref.getFloat(KEY_CORNER_1_Y, 0.25f)
                ),
                new PointF(
                        sharedPref.getFloat(KEY_CORNER_2_X, 0.75f),
                        sharedPref.getFloat(KEY_CORNER_2_Y, 0.75f)
                ),
                new PointF(
                        sharedPref.getFloat(KEY_CORNER_3_X, 0.25f),
                        sharedPref.getFloat(KEY_CORNER_3_Y, 0.75f)
                )
        };
        binding.polygonLayout.updateCorners(points);
        // Every corner change sends the normalized, ordered points to the detector, so the mask
        // follows a drag while it happens.
        binding.polygonLayout.setCornersListener(new PolygonLayout.OnCornersChangedListener() {
            @Override
            public void onCornersChanged() {
                PointF[] polygonPoints = binding.polygonLayout.getNormalizedOrderedPolygonPointsAsArray();
                motionDetector.setPolygonMask(polygonPoints);
            }
        });
        // endregion

        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Scoped to the activity, so this fragment sees the same purchase data as the rest of that
        // activity.
        viewModel = ViewModelProviders.of(requireActivity()).get(PurchaseViewModel.class);
        // Must come after the binding is inflated, since the ad is added to the binding's
        // container.
        loadAdView();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "MotionDetectorFragment onDestroy()");
        if (graphOverlay != null) {
            graphOverlay.quitThread();
        }
    }

    @Override
    public void onDestroyView() {
        adView.destroy();
        binding = null;

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.warn(TAG, "onOptionsItemSelected, item: " + item);

        if (item.getItemId() == R.id.action_save) {
            // This item forces the alarm trigger event through the state machine.
            stateMachine.dispatch(StateMachine.StateEvent.EVENT_TRIGGER_ALARM);
            ToastFactory.createSafeToast((Context) activityRef.get(), "handled", Toast.LENGTH_SHORT).show();
            return true;

        } else if (item.getItemId() == R.id.menu_item_capture_picture) {
            // This item starts a video recording, subject to the same storage permission check as
            // motion-triggered recording.
            startVideoRecording();
            return true;

        } else if (item.getItemId() == R.id.menu_item_capture_movie) {
            cameraFragment.getVideoRecorder().stopRecording();
            return true;

        } else if (item.getItemId() == R.id.menu_item_use_camera2) {
            // Flipping video recording rebuilds the camera fragment so the new setting takes
            // effect.
            item.setChecked(!item.isChecked());
            detectorSettings.setVideoRecordingEnabled(item.isChecked());
            switchCameraFragment();
            return true;

        } else if (item.getItemId() == R.id.menu_item_vibration) {
            item.setChecked(!item.isChecked());
            detectorSettings.setMotionSoundOn(item.isChecked());
            return true;

        } else if (item.getItemId() == R.id.menu_item_raw_frames) {
            item.setChecked(!item.isChecked());
            detectorSettings.setShutterSoundEnabled(item.isChecked());
            return true;

        } else if (item.getItemId() == R.id.menu_item_motion_detector) {
            // The alarm switch goes both into the stored settings and into the running state
            // machine.
            item.setChecked(!item.isChecked());
            alarmSettings.setAlarmEnabled(item.isChecked());
            stateMachine.setAlarmEnabled(item.isChecked());
            return true;

        } else if (item.getItemId() == R.id.menu_item_show_rectangles) {
            item.setChecked(!item.isChecked());
            alarmSettings.setAlarmSoundEnabled(item.isChecked());
            return true;

        } else if (item.getItemId() == R.id.menu_item_no_polygon) {
            item.setChecked(!item.isChecked());
            // When this item becomes checked, the region of interest is turned off, and the
            // detector mask is cleared whichever way it was flipped.
            roiPolygonEnabled = !item.isChecked();
            binding.polygonLayout.setVisibility(roiPolygonEnabled ? View.VISIBLE : View.INVISIBLE);
            motionDetector.setPolygonMask(null);
            return true;

        } else if (item.getItemId() == R.id.menu_item_dump_preview_bytes) {
            dumpNextFrame = true;
            return true;

        } else if (item.getItemId() == R.id.menu_item_show_fps) {
            item.setChecked(!item.isChecked());
            deviceSettings.setMotionHistoryEnabled(item.isChecked());
            if (graphOverlay != null) {
                graphOverlay.setMotionHistoryAvailable(deviceSettings.isMotionHistoryEnabled());
            }
            return true;

        } else if (item.getItemId() == R.id.menu_item_show_motion_argb) {
            item.setChecked(!item.isChecked());
            deviceSettings.setMotionRectanglesEnabled(item.isChecked());
            ((FragmentActivity) activityRef.get()).invalidateOptionsMenu();
            return true;

        } else if (item.getItemId() == R.id.menu_item_polygon) {
            item.setChecked(!item.isChecked());
            roiPolygonEnabled = item.isChecked();
            binding.polygonLayout.setVisibility(roiPolygonEnabled ? View.VISIBLE : View.INVISIBLE);
            // Turning the polygon on sends the current corners as the mask; turning it off clears
            // the mask.
            motionDetector.setPolygonMask(roiPolygonEnabled ? binding.polygonLayout.getNormalizedOrderedPolygonPointsAsArray() : null);
            return true;

        } else if (item.getItemId() == R.id.menu_item_polygon_reset) {
            // Puts all four corners on the centre point, collapsing the polygon to a point.
            binding.polygonLayout.updateCorners(new PointF[]{
                    new PointF(0.5f, 0.5f),
                    new PointF(0.5f, 0.5f),
                    new PointF(0.5f, 0.5f),
                    new PointF(0.5f, 0.5f)
            });
            motionDetector.setPolygonMask(binding.polygonLayout.getNormalizedOrderedPolygonPointsAsArray());
            return true;

        } else if (item.getItemId() == R.id.menu_item_polygon_default) {
            // The same square as the defaults read in onCreateView.
            PointF[] defaults = new PointF[]{
                    new PointF(0.25f, 0.25f),
                    new PointF(0.75f, 0.25f),
                    new PointF(0.75f, 0.75f),
                    new PointF(0.25f, 0.75f)
            };
            binding.polygonLayout.updateCorners(defaults);
            motionDetector.setPolygonMask(binding.polygonLayout.getNormalizedOrderedPolygonPointsAsArray());
            return true;

        } else if (item.getItemId() == R.id.menu_item_save_motion) {
            item.setChecked(!item.isChecked());
            detectorSettings.setSaveMotionPicturesEnabled(item.isChecked());
            return true;

        } else if (item.getItemId() == R.id.menu_item_test) {
            // Shows a test snackbar whose action asks for the camera permission.
            Snackbar.make(snackbarAnchor, "test", Snackbar.LENGTH_SHORT).setAction(R.string.open, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    permissionHelper.requestCameraPermission(storagePermissionLauncher, null);
                }
            }).show();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.warn(TAG, "onPause()");
        FirebaseCrashlytics.getInstance().setCustomKey("md_fragment_resume_status", false);

        cancelAllTimers();

        // The camera fragment is removed here and a new one is added by the next onResume.
        if (cameraFragment != null) {
            FragmentTransaction transaction = ((FragmentActivity) activityRef.get()).getSupportFragmentManager().beginTransaction();
            transaction.remove(cameraFragment);
            transaction.commit();
        }

        paused = true;
        wifiNsdPublisher.pause();

        // The jump to the initial state runs the current state's exit hooks before the machine
        // stops.
        if (stateMachine != null) {
            stateMachine.dispatch(StateMachine.StateEvent.EVENT_SYSTEM_JUMP_TO_INITIAL);
            stateMachine.stop();
        }

        // The player is cleared so that the next resume's background task sees no player and
        // adopts its new one.
        if (alarmPlayer != null) {
            alarmPlayer.stopLooper();
            alarmPlayer.interrupt();

            alarmPlayer = null;
        }

        // Adds the time since the last resume or camera toggle to the static total.
        accumulatedMillis += new Date().getTime() - resumeTimeMillis;

        ((FragmentActivity) activityRef.get()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (activityRef.get() != null && ringerReceiver != null) {
            ((FragmentActivity) activityRef.get()).unregisterReceiver(ringerReceiver);
            ringerReceiver = null;
        }

        if (keepAwakeHelper != null) {
            keepAwakeHelper.pause();
        }

        // The detector is both stopped and paused; onResume creates a new one in any case.
        if (motionDetector != null) {
            motionDetector.stop();
            motionDetector.pause();
        }

        // Drops every queued runnable on the shared handler, including the alarm end runnable and
        // anything the keep-awake helper queued.
        handler.removeCallbacksAndMessages(null);

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        // save the state
        Activity activity = (Activity) activityRef.get();
        // The switch is always saved, but corners only when one has been moved, so an untouched
        // polygon keeps its stored values.
        SharedPreferences sharedPref = activity.getSharedPreferences(
                PREFS_MOTION_DETECTOR_FRAGMENT,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_ROI_POLYGON_ENABLED, roiPolygonEnabled);
        if (binding.polygonLayout.isAnyCornerMoved()) {
            Logger.debug(TAG, "isAnyCornerMoved is true, writing coordinates");
            PointF[] current = binding.polygonLayout.getNormalizedOrderedPolygonPoints();
            Logger.warn(TAG, "points: " + current[0] + ", " + current[1]);

            editor.putFloat(KEY_CORNER_0_X, current[0].x);
            editor.putFloat(KEY_CORNER_0_Y, current[0].y);
            editor.putFloat(KEY_CORNER_1_X, current[1].x);
            editor.putFloat(KEY_CORNER_1_Y, current[1].y);
            editor.putFloat(KEY_CORNER_2_X, current[2].x);
            editor.putFloat(KEY_CORNER_2_Y, current[2].y);
            editor.putFloat(KEY_CORNER_3_X, current[3].x);
            editor.putFloat(KEY_CORNER_3_Y, current[3].y);
        }
        // Writes synchronously so the polygon is on disk before the fragment can be stopped.
        editor.commit();

        adView.pause();

        if (phoneStateMonitor != null && phoneStateMonitor.isTelephonySupported()) {
            phoneStateMonitor.stopMonitoring();
        }

        // Saves the total use time kept by the activity's duration helper.
        UseDurationKeeper.saveTotalUseDuration((Context) activityRef.get());

        ToastUtils.cancelToast();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger.warn(TAG, "onPrepareOptionsMenu");

        if (cameraFragment != null) {

            // Set supported picture size
            if (cameraFragment instanceof Camera1Fragment) {

                // The submenu with id 456 is removed before being added again so repeated prepares
                // do not stack copies.
                menu.removeItem(456);
                Menu capturePictureSizeMenu = menu.addSubMenu(
                        Menu.NONE, 456, Menu.NONE, "Capture Picture Size");
                if (capturePictureSizeMenu != null) {
                    capturePictureSizeMenu.clear();
                }

                List supportedSizes = cameraFragment.getSupportedSizes();
                if (supportedSizes != null && supportedSizes.size() > 0) {
                    // Each size gets its list index as its menu order, and that order is what a
                    // click stores as the chosen index.
                    for (int i = 0; i < supportedSizes.size(); i++) {
                        PictureSize size = (PictureSize) supportedSizes.get(i);
                        capturePictureSizeMenu
                            .add(Menu.NONE, Menu.NONE, i, Integer.toString(size.getWidth()) + "x" + Integer.toString(size.getHeight()))
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.isCheckable()) {
                                        item.setChecked(!item.isChecked());
                                    }
                                    // A click applies the size to the camera at once and saves its
                                    // index for later sessions.
                                    cameraFragment.setPreviewParams(size);
                                    Logger.warn(TAG, "selected: " + size + ", item.getOrder(): " + item.getOrder());
                                    cameraPictureSizeIndex = item.getOrder();

                                    SharedPreferences.Editor editor = appContext
                                            .getSharedPreferences(PREFS_MOTION_DETECTOR_FRAGMENT, Context.MODE_PRIVATE).edit();
                                    editor.putInt(KEY_CAMERA_PICTURE_SIZE_INDEX, item.getOrder());
                                    editor.commit();
                                    return true;
                                }
                            });
                    }
                }
                // Makes the sizes an exclusive group, so checking one unchecks the others.
                capturePictureSizeMenu.setGroupCheckable(Menu.NONE, true, true);

                // A stored index past the end checks the last size: index 7 with 5 sizes checks
                // item 4.
                if (capturePictureSizeMenu.size() > 0) {
                    if (cameraPictureSizeIndex > capturePictureSizeMenu.size() - 1) {
                        capturePictureSizeMenu.getItem(capturePictureSizeMenu.size() - 1).setChecked(true);
                    } else {
                        capturePictureSizeMenu.getItem(cameraPictureSizeIndex).setChecked(true);
                    }
                }
            }
        }

        Logger.warn(TAG, "mSettingsDevice.getMotionRectanglesEnabled(): " + deviceSettings.getMotionRectanglesEnabled());
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.menu_item_show_motion_argb);
        if (menuItem != null) {
            menuItem.setChecked(deviceSettings.getMotionRectanglesEnabled());
        }

        menuItem = menu.findItem(R.id.menu_item_show_fps);
        if (menuItem != null) {
            menuItem.setChecked(deviceSettings.isMotionHistoryEnabled());
        }

        menuItem = menu.findItem(R.id.menu_item_vibration);
        if (menuItem != null) {
            menuItem.setChecked(detectorSettings.isMotionSoundOn());
        }

        menuItem = menu.findItem(R.id.menu_item_motion_detector);
        if (menuItem != null) {
            menuItem.setChecked(alarmSettings.isAlarmEnabled());
        }

        menuItem = menu.findItem(R.id.menu_item_show_rectangles);
        if (menuItem != null) {
            menuItem.setChecked(alarmSettings.isAlarmSoundEnabled());
            menuItem.setEnabled(alarmSettings.isAlarmEnabled());
        }

        menuItem = menu.findItem(R.id.menu_item_save_motion);
        if (menuItem != null) {
            menuItem.setChecked(detectorSettings.isSaveMotionPicturesEnabled());
        }

        menuItem = menu.findItem(R.id.menu_item_raw_frames);
        if (menuItem != null) {
            menuItem.setChecked(detectorSettings.isShutterSoundEnabled());
        }

        menuItem = menu.findItem(R.id.menu_item_use_camera2);
        if (menuItem != null) {
            menuItem.setChecked(detectorSettings.isVideoRecordingEnabled());
        }

        // Only one of the two polygon items is marked, whichever matches the current switch.
        if (roiPolygonEnabled) {
            menuItem = menu.findItem(R.id.menu_item_polygon);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }

        } else {
            menuItem = menu.findItem(R.id.menu_item_no_polygon);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        // The polygon type item can only be used while the region of interest is on.
        menuItem = menu.findItem(R.id.menu_item_polygon_type);
        if (menuItem != null) {
            Logger.warn(TAG, "menu_item_polygon_type, roiPolygonEnabled: " + roiPolygonEnabled);
            menuItem.setEnabled(roiPolygonEnabled);
        } else {
            Logger.warn(TAG, "menu_item_polygon_type, menuItem: " + menuItem + ", " + roiPolygonEnabled);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.debug(TAG, "onRequestPermissionsResult, requestCode " + requestCode);

        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        FirebaseCrashlytics.getInstance().setCustomKey("md_fragment_resume_status", true);

        {
            Logger.debug(TAG, "in motion detector, isCustomAudioFileSelected: " +
                    alarmSettings.isCustomAudioFileSelected());
            Logger.debug(TAG, "in motion detector, uri: " + alarmSettings.getCustomAudioFileUriString());
        }
        // The machine starts from the five state objects and the stored alarm switch.
        stateMachine = new StateMachine(
                alarmState, alarmCandidateState, initialState, shakingState, surveillanceState, alarmSettings.isAlarmEnabled());

        initSensors();

        // The detector reports when it starts or stops running, and the keep-awake helper shows or
        // hides the indicator to match.
        StateListener stateListener = new StateListener() {
            @Override
            public void onStateChanged(boolean isRunning) {
                Logger.debug(TAG, "onDetectorStateChanged, isRunning: " + isRunning);
                if (isRunning) {
                    keepAwakeHelper.startIndicator(detectorIndicator);
                } else {
                    keepAwakeHelper.stopIndicator(detectorIndicator);
                }
            }
        };
        // The detector gets this fragment as its listener, the stored thresholds, and the polygon
        // as a mask only when the region of interest is on.
        motionDetector = new OpenCvMotionDetector(
                this, detectorSettings.getResolution(),
                detectorSettings.getPixDifThreshold(), detectorSettings.getMotionAreaThreshold(), stateListener,
                roiPolygonEnabled ? binding.polygonLayout.getNormalizedOrderedPolygonPointsAsArray() : null
        );

        // Frames are accepted again only after the new detector exists.
        paused = false;
        wifiNsdPublisher.resume();

        // Starts the stretch of resumed time that onPause and the camera toggle add to the total.
        resumeTimeMillis = new Date().getTime();
        ((FragmentActivity) activityRef.get()).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FirebaseCrashlytics.getInstance().setCustomKey("custom_audio", alarmSettings.isCustomAudioFileSelected());

        // These checks only log the custom sound problems; the background task below decides which
        // sound is used.
        if (alarmSettings.isCustomAudioFileSelected()) {
            Activity activity = (Activity) activityRef.get();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                FirebaseCrashlytics.getInstance().log("isCustomAudioFileSelected but no permission");
            }
            if (alarmSettings.getCustomAudioFileUriString().isEmpty()) {
                FirebaseCrashlytics.getInstance().log("isCustomAudioFileSelected but CustomAudioFileUriString is empty");
            }
        }

        // The MediaPlayer is created off the main thread. The result is adopted in onPostExecute
        // only if the fragment has not been stopped meanwhile and holds no player from a later
        // resume yet, and otherwise it is released.
        new AsyncTask<Void, Void, Void>() {
            private MediaPlayer mMediaPlayerToBeCreated;

            @Override
            protected Void doInBackground(Void... voids) {
                Activity activity = (Activity) activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return null;
                }

                // The custom sound is used when its URI is set and the storage permission is not
                // needed or is granted; MediaPlayer.create returns null on failure, in which case
                // the default sound is loaded.
                if ((
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) && alarmSettings.isCustomAudioFileSelected() &&
                        !alarmSettings.getCustomAudioFileUriString().isEmpty()) {
                    mMediaPlayerToBeCreated = MediaPlayer.create(activity, Uri.parse(alarmSettings.getCustomAudioFileUriString()));
                    if (mMediaPlayerToBeCreated == null) {
                        mMediaPlayerToBeCreated = MediaPlayer.create(activity, alarmSettings.getDefaultAlarmSoundResId());
                    }

                } else {
                    mMediaPlayerToBeCreated = MediaPlayer.create(activity, alarmSettings.getDefaultAlarmSoundResId());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Logger.warning(TAG, "onPostExecute mMediaPlayerToBeCreated: " + mMediaPlayerToBeCreated);
                if (mMediaPlayerToBeCreated != null) {

                    // A player finished after onStop, or after another resume already installed
                    // one, is released instead of being used.
                    if (!stopped && alarmPlayer == null) {
                        mMediaPlayerToBeCreated.setLooping(true);
                        alarmPlayer = new VolumeController(mMediaPlayerToBeCreated);
                        alarmPlayer.start();

                    } else {
                        Logger.warning(TAG, "MediaPlayer was stopped while preparing");
                        mMediaPlayerToBeCreated.release();
                        mMediaPlayerToBeCreated = null;
                    }
                }
            }
        }.execute();

        // Re-reads the ringer mode whenever it changes and passes the silent flag to the alarm
        // player.
        ringerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Logger.debug(TAG, "RINGER_MODE_CHANGED_ACTION, " +
                        audioManager.getRingerMode());

                phoneSilent = isPhoneSilent();
                if (alarmPlayer != null) {
                    alarmPlayer.setPhoneSilent(phoneSilent);
                }
                Logger.debug(TAG, "mIsPhoneSilent: " + phoneSilent);
            }
        };
        IntentFilter ringerFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        ((FragmentActivity) activityRef.get()).registerReceiver(ringerReceiver, ringerFilter);

        if (keepAwakeHelper != null) {
            keepAwakeHelper.resume();
        }

        // With the camera permission, a camera fragment is added now; otherwise the permission is
        // requested and a snackbar explains why.
        if (permissionHelper.hasCameraPermission()) {
            Bundle args = getArguments();

            Logger.debug(TAG, "args: " + args);
            int cameraVersion = -1;
            if (args != null) {
                // An argument of 1 selects the legacy camera; any other value, including the
                // default -1 when the argument is missing, selects CameraX.
                cameraVersion = args.getInt("CAMERA_API", -1);
            }

            if (cameraVersion == 1) {
                Logger.debug(TAG, "starting with camera api: " + cameraVersion);
                cameraFragment = Camera1Fragment.newInstance(deviceSettings.isCameraIdOne());
            } else {
                cameraFragment = CameraXFragmentBase.createCameraFragment(
                        deviceSettings.isCameraIdOne(), detectorSettings.isVideoRecordingEnabled());
                if (detectorSettings.isVideoRecordingEnabled()) {
                    messageSink.onMessageResId(R.string.camera_switched_to_legacy);
                }
            }

            cameraFragment.setListeners(this, this,
                    this, this, this, videoCallback);

            FragmentTransaction transaction = ((FragmentActivity) activityRef.get()).getSupportFragmentManager().beginTransaction();
            // Uses add rather than replace because onPause removed the previous camera fragment.
            transaction.add(R.id.container, cameraFragment);
            transaction.commit();
        } else {
            Logger.error(TAG, "no camera permission");
            permissionHelper.requestCameraPermission(storagePermissionLauncher, new PermissionRationale() {
                @Override
                public void showRationale(String[] permissions) {
                    Snackbar.make(snackbarAnchor,
                        ((FragmentActivity) activityRef.get()).getString(R.string.motion_detector_permission_request),
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.open, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    permissionHelper.requestCameraPermission(storagePermissionLauncher, null);
                                }
                            }).show();
                }
            });
        }

        if (orientationListener != null) {
            orientationListener.enable();
        }

        // The start overlay stays hidden until onCameraOpened decides whether the user has to tap
        // it.
        if (startOverlay != null) {
            startOverlay.setVisibility(View.GONE);
        }

        binding.polygonLayout.setVisibility(roiPolygonEnabled ? View.VISIBLE : View.INVISIBLE);
        previewImage.setVisibility(View.GONE);

        // Warns when calls are enabled but either the phone state or the call permission is
        // missing.
        if (alarmSettings.isPhoneCallEnabled() && !(permissionHelper.hasPhoneStatePermission() && permissionHelper.hasCallPhonePermission())) {
            Logger.debug(TAG, getString(R.string.allow_phone_call));
            messageSink.onMessageResId(R.string.allow_phone_call);
        }

        adView.resume();
        adView.loadAd(new AdRequest.Builder().build());

        // Monitoring starts only with the phone state permission; otherwise it waits for the
        // permission launcher's result.
        if (phoneStateMonitor != null && phoneStateMonitor.isTelephonySupported() && alarmSettings.isPhoneCallEnabled()) {
            // Make sure that the required permission is granted first
            if (permissionHelper.hasPhoneStatePermission()) {
                phoneStateMonitor.startMonitoring();
            } else {
                Logger.warning(TAG, "no PERMISSIONS_FOR_READ_PHONE_STATE");
            }
        }

        UseDurationKeeper.startSession();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.warn(TAG, "onStart()");

        wifiNsdPublisher.start();
        wifiNsdPublisher.registerService();

        stopped = false;

        hideAllIndicators();
    }

    @Override
    public void onStop() {
        Logger.warn(TAG, "onStop()");

        stopped = true;

        wifiNsdPublisher.stop();

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((FragmentActivity) activityRef.get()).setVolumeControlStream(AudioManager.STREAM_MUSIC);

        navController = Navigation.findNavController(view);

        audioManager = (AudioManager) ((FragmentActivity) activityRef.get()).getSystemService(Context.AUDIO_SERVICE);

        alarmIcon = binding.alarmIcon;
        previewImage = binding.previewImage;

        ((FragmentActivity) activityRef.get()).setVolumeControlStream(AudioManager.STREAM_MUSIC);


        alarmIcon = binding.alarmIcon;
        motionIcon = binding.motionIcon;
        shakeIcon = binding.shakeIcon;

        // region gallery
        galleryButton = binding.galleryButton;
        galleryButton.setVisibility(View.GONE);
        // endregion

        startOverlay = binding.startOverlay;
        // Tapping the overlay clears the waiting flag and starts surveillance; before the first
        // onResume there is no machine and the tap does nothing.
        startOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = getArguments();
                if (args != null) {
                    args.putBoolean("let_user_start_detector", false);
                }

                Logger.debug(TAG, "672");
                if (stateMachine != null) {
                    Logger.debug(TAG, "677");
                    stateMachine.dispatch(StateMachine.StateEvent.EVENT_START_SURVEILLANCE);

                    startOverlay.setVisibility(View.GONE);
                }
            }
        });
        // region gallery
        galleryButton.setOnClickListener(new ThumbnailClickListener(this));
        // endregion

        AnalyticsHelper.logEvent(TAG + "+onCreate");

        // The stop button returns to surveillance; leaving the alarm cancels its display timer and
        // the delayed return.
        binding.stopAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.stopAlarmButton.setVisibility(View.INVISIBLE);

                stateMachine.dispatch(StateMachine.StateEvent.EVENT_START_SURVEILLANCE);
            }
        });

        // The argument decides between the real publisher and a no-op one; this runs before
        // onStart, which calls the publisher.
        boolean isWifiNsdPublishEnabled = false;
        if (getArguments() != null) {
            isWifiNsdPublishEnabled = getArguments().getBoolean("is_wifi_nsd_publisher");
        }
        Logger.debug(TAG, "preview started with WifiNSD option: " + isWifiNsdPublishEnabled);

        if (isWifiNsdPublishEnabled) {
            binding.wifiNsdPanel.setVisibility(View.VISIBLE);
            initWifiNsdPublisher();
        } else {
            wifiNsdPublisher = new NoOpWifiNsdPublisher();
        }

        snackbarAnchor = binding.coordinator;

        overlayImage = binding.overlayImage;
        statusIconRight = binding.statusIconRight;
        statusIconLeft = binding.statusIconLeft;
        overlayImage.setVisibility(View.GONE);
        statusIconRight.setVisibility(View.GONE);
        statusIconLeft.setVisibility(View.GONE);

        // The media reader must exist before restoreLastPicture, which queries it on Android N and
        // later.
        mediaStore = new MediaStoreReader(getContext());
        restoreLastPicture();
    }

    /**
     * Hides the three icons, then the stop button and countdown, which exist only while the view
     * is bound.
     */
    protected void hideAllIndicators() {
        if (shakeIcon != null) {
            shakeIcon.setVisibility(View.INVISIBLE);
        }
        if (motionIcon != null) {
            motionIcon.setVisibility(View.INVISIBLE);
        }
        if (alarmIcon != null) {
            alarmIcon.setVisibility(View.INVISIBLE);
        }

        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (binding == null) {
            return;
        }

        binding.stopAlarmButton.setVisibility(View.INVISIBLE);

        binding.countdownProgress.setVisibility(View.INVISIBLE);
        binding.countdownText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.warn(TAG, "Received an \"Activity Result\"" +
                "requestCode: " + requestCode +
                ", resultCode: " + resultCode);

        if (requestCode == REQUEST_CODE_RESOLVE_PHONE_STATE) {
            lastPhoneCheckMillis = new Date().getTime();
        }
    }
    // endregion


    public void captureImage(Motion event) {
        Logger.warn(TAG, "captureImage begins");

        if (cameraFragment != null) {
            pendingEvent = event;

            String path = CapturePaths.nextCapturePath();
            cameraFragment.capturePicture(path);
        }
    }

    /**
     * Shows the alarm delay countdown and triggers the alarm when it runs out, ticking every 200
     * ms.
     */
    void startCandidateCountdown() {
        Logger.warn("StateMachine", "startCountdownToTriggerAlarm()");

        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (binding == null)
            return;

        // Any earlier countdown is cancelled first, so only one can dispatch the alarm trigger.
        stopCandidateCountdown();

        binding.countdownProgress.setVisibility(View.VISIBLE);
        binding.countdownProgress.setMax(alarmSettings.getAlarmDelaySeconds());
        binding.countdownProgress.setProgress(alarmSettings.getAlarmDelaySeconds());
        TextView textCountdown = binding.countdownText;
        textCountdown.setVisibility(View.VISIBLE);
        textCountdown.setText(String.valueOf(alarmSettings.getAlarmDelaySeconds()));

        final long timeStarted = new Date().getTime();
        candidateTimer = new CountDownTimer(alarmSettings.getAlarmDelaySeconds() * 1000, 200)
        {
            public void onTick(long millisUntilFinished)
            {
                // The remaining time is shown rounded up: with a 5 second delay, 4999 ms shows 5
                // and 3200 ms shows 4.
                int progress = (int) ((millisUntilFinished / (float) 1000) + 1);
                    binding.countdownProgress.setProgress(progress);
                    textCountdown.setText(String.valueOf(progress));
            }
            public void onFinish()
            {
                Logger.warn("StateMachine", "onFinish() after "
                    + (new Date().getTime() - timeStarted) + " msecs");
                Logger.warn("StateMachine", "x: "
                    + (alarmSettings.getAlarmDelaySeconds() * 1000));
                // The candidate's countdown is hidden before the alarm is dispatched, so the
                // alarm's own countdown shows; the alarm fires even after the view is gone.
                if (binding != null) {
                    binding.countdownProgress.setVisibility(View.INVISIBLE);
                    binding.countdownText.setVisibility(View.INVISIBLE);
                }
                stateMachine.dispatch(StateMachine.StateEvent.EVENT_TRIGGER_ALARM);
                }
        }.start();
    }

    /**
     * Asks again for the given permissions with the storage launcher and no rationale.
     */
    private void retryStoragePermission(String[] permissions, View v) {
        permissionHelper.requestPermissionsIfNeeded(permissions, storagePermissionLauncher, null);
    }

    /**
     * Shown as the rationale for the phone state permission; its action asks again for the same
     * permissions.
     */
    private void showPermissionSnackbar(String[] permissions) {
        Logger.debug(TAG, "Snackbar");
        Snackbar.make(getView(), R.string.phone_state_permission_request,
                Snackbar.LENGTH_LONG).setAction(R.string.open, v -> retryStoragePermission(permissions, v)).show();
    }

    /**
     * The timer is cancelled even when the activity is gone; the views are hidden only while they
     * are bound.
     */
    private void stopCandidateCountdown() {
        if (candidateTimer != null) {
            candidateTimer.cancel();
            candidateTimer = null;
        }

        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (binding == null) {
            return;
        }

        binding.countdownProgress.setVisibility(View.INVISIBLE);
        binding.countdownText.setVisibility(View.INVISIBLE);
    }

    /**
     * The player is silenced, and the alarm icon and stop button hidden, only while the activity
     * and binding are still present.
     */
    private void resetAlarmIndicators() {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (binding == null) {
            return;
        }

        if (alarmPlayer != null) {
            alarmPlayer.setTargetVolume(0.f);
        }

        if (alarmIcon != null) {
            alarmIcon.setVisibility(View.INVISIBLE);
        }

        binding.stopAlarmButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts an alarm: shows the alarm icon and stop button, writes a motion record, may capture a
     * picture and place an emergency call, plays the sound and schedules the return to
     * surveillance.
     */
    private void onAlarmEntered() {
        Logger.warn(TAG, "in stateEnteredAlarm()");

        // Runs before the activity check, so the detector is paused even when the rest of the
        // alarm is skipped.
        resetOverlays();
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (binding == null) {
            return;
        }

        if (alarmIcon != null) {
            alarmIcon.setVisibility(View.VISIBLE);
        }
        if (motionIcon != null) {
            motionIcon.setVisibility(View.INVISIBLE);
        }

        binding.stopAlarmButton.setVisibility(View.VISIBLE);

        // The record carries the last motion level, which is -1 when a no-motion frame came last.
        final Motion event = new Motion(new Date().getTime(), lastMotionLevel);
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MotionRepository.getInstance(getContext())
                        .insertEvent(event);
                Logger.warn(TAG, "events, " + MotionRepository.getInstance(getContext()).getAllEvents());
            }
        });

        Logger.warn(TAG, "stateEnteredAlarm 1767");
        if (alarmSettings.isCapturePictureOnAlarm()) {
            Logger.warn(TAG, "stateEnteredAlarm 1769");
            // On Android P and older, pictures need write access; when it is missing, it is
            // requested and this alarm takes no picture.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                    !permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Logger.warn(TAG, "stateEnteredAlarm 1775");
                permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storagePermissionLauncher, new PermissionRationale() {
                    @Override
                    public void showRationale(String[] permissions) {
                        Logger.warn(TAG, "stateEnteredAlarm 1780");
                        Snackbar.make(snackbarAnchor, ((FragmentActivity) activityRef.get()).getString(R.string.allow_gallery_access), Snackbar.LENGTH_SHORT).setAction(R.string.open, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                permissionHelper.requestStoragePermissions(storagePermissionLauncher, new PermissionRationale() {
                                    @Override
                                    public void showRationale(String[] permissions) {
                                        permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storagePermissionLauncher, null);
                                    }
                                });
                            }
                        }).show();
                    }
                });

            } else {
                Logger.warn(TAG, "calling captureImage");
                captureImage(event);
            }
        }

        // A call needs telephony, the call setting, a number, the phone state permission, cell
        // service and more than 10000 ms since the last phone-state result.
        if (phoneStateMonitor != null && phoneStateMonitor.isTelephonySupported()
                && alarmSettings.isPhoneCallEnabled()) {

            if (alarmSettings.getEmergencyPhoneNumber() != null &&
                    !alarmSettings.getEmergencyPhoneNumber().isEmpty()) {
                if (permissionHelper.hasPhoneStatePermission()) {
                    if (phoneStateMonitor.hasCellService()) {
                        long now = new Date().getTime();
                        if (now - lastPhoneCheckMillis > 10000) {

                            // Without the call permission, the permission is requested and no call
                            // is made for this alarm.
                            if (!permissionHelper.hasCallPhonePermission()) {
                                Logger.warn(TAG, "no phone call permission");
                                permissionHelper.requestCallPhonePermission(phoneStatePermissionLauncher, new PermissionRationale() {
                                    @Override
                                    public void showRationale(String[] permissions) {
                                        Snackbar.make(snackbarAnchor,
                                                activity.getString(R.string.allow_phone_call),
                                                Snackbar.LENGTH_LONG).setAction("Grant", new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                permissionHelper.requestCallPhonePermission(phoneStatePermissionLauncher, null);
                                            }
                                        }).show();
                                    }
                                });

                            } else {
                                if (phoneStateMonitor != null) {
                                    phoneStateMonitor.makeCall(this, alarmSettings.getEmergencyPhoneNumber());
                                }
                            }
                        }
                    } else {
                        ToastFactory.createToast(activity, R.string.no_cell_service_message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    PermissionRationale rationale = permissions -> showPermissionSnackbar(permissions);
                    permissionHelper.requestPhoneStatePermission(phoneStatePermissionLauncher, rationale);
                }
            } else {
                messageSink.onMessageResId(R.string.no_emergency_phone_number_string);
            }
        }

        // With sound on, the full alarm plays; otherwise the player is faded to zero.
        if (alarmSettings.isAlarmSoundEnabled() &&
                alarmPlayer != null) {
            alarmPlayer.playFullAlarm();
            Logger.warn(TAG, "playFullAlarm: ");
        } else if (alarmPlayer != null) {
            alarmPlayer.setTargetVolume(0.f);
        }

        // This ends the alarm by returning to surveillance after the configured duration: 30
        // seconds gives a 30000 ms delay. The countdown timer below only drives the display.
        // Leaving the alarm removes this post, and onPause clears it through
        // removeCallbacksAndMessages.
        alarmEndRunnable = new Runnable() {
            @Override
            public void run() {
                stateMachine.dispatch(StateMachine.StateEvent.EVENT_START_SURVEILLANCE);
            }
        };
        handler.postDelayed(alarmEndRunnable, (alarmSettings.getAlarmDurationSeconds() * 1000));

        binding.countdownProgress.setVisibility(View.VISIBLE);
        binding.countdownProgress.setMax(alarmSettings.getAlarmDurationSeconds());
        binding.countdownProgress.setProgress(alarmSettings.getAlarmDurationSeconds());
        binding.countdownText.setVisibility(View.VISIBLE);

        // Uses the same tick and rounding as the candidate countdown; with 30 seconds it counts
        // down from 30.
        alarmTimer = new CountDownTimer(alarmSettings.getAlarmDurationSeconds() * 1000, 200)
        {
            public void onTick(long millisUntilFinished)
            {
                int progress = (int) ((millisUntilFinished / (float) 1000) + 1);
                binding.countdownProgress.setProgress(progress);
                binding.countdownText.setText(String.valueOf(progress));
            }

            public void onFinish()
            {
                if (binding == null) {
                    return;
                }
                binding.countdownProgress.setVisibility(View.INVISIBLE);
                binding.countdownText.setVisibility(View.INVISIBLE);
            }

        }.start();
    }

    /**
     * Vibrate counts as silent, so the shutter sound is suppressed in both modes.
     */
    private boolean isPhoneSilent() {
        int ringerMode = audioManager.getRingerMode();
        return ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    // region MotionDetector
    private void onMotionDetected(final Mat frame) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final float level = MotionLevel.compute(frame);

        wifiNsdPublisher.onMotionLevel(level);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (binding == null) {
                    return;
                }

                lastMotionLevel = level;
                // Clears the no-motion debounce so that a later no-motion needs another full 500
                // ms.
                firstNoMotionMillis = 0;

                // The state machine decides what motion means in the current state; a motion
                // result while in the alarm is only logged.
                stateMachine.dispatch(StateMachine.StateEvent.EVENT_MOTION);
                if (stateMachine.getCurrentType() == StateMachine.StateType.STATE_ALARM) {
                    Logger.error(TAG, "in onMotionDetectedInCurrentFrame, motion when alarm");
                }

                // Handle the alarm volume
                if (stateMachine.getCurrentType() != StateMachine.StateType.STATE_ALARM
                        && alarmSettings.isAlarmSoundEnabled()
                        && alarmPlayer != null) {
                    alarmPlayer.resumePlaying();
                    alarmPlayer.setTargetVolume(level);
                }

                // Records are made at most once every 3000 ms: motion at 0, 1500 and 3200 ms
                // writes records at 0 and 3200 only.
                if (new Date().getTime() - lastRegisterMillis > 3000) {

                    Logger.warn(TAG, "time to register motion");
                    lastRegisterMillis = new Date().getTime();
                    final Motion event = new Motion(lastRegisterMillis,
                            lastMotionLevel);

                    dbExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            MotionRepository.getInstance(getContext())
                                    .insertEvent(event);
                            Logger.warn(TAG, "events, " + MotionRepository.getInstance(getContext()).getAllEvents());
                        }
                    });


                    if (detectorSettings.isSaveMotionPicturesEnabled()) {
                        Logger.warn(TAG, "save motion");

                        // A motion picture also needs more than 5000 ms since the last saved
                        // picture, so a record at 3200 ms gets no picture if one was saved at 0.
                        if (new Date().getTime() - lastSaveMillis > 5000) {
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                                    !permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                PermissionRationale rationale = new PermissionRationale() {
                                    @Override
                                    public void showRationale(String[] permissions) {
                                        Logger.warn(TAG, "1");
                                        Snackbar.make(snackbarAnchor, ((FragmentActivity) activityRef.get()).getString(R.string.allow_gallery_access), Snackbar.LENGTH_LONG).setAction(R.string.open, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Logger.warn(TAG, "2");
                                                permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storagePermissionLauncher, null);
                                            }
                                        }).show();
                                    }
                                };
                                permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storagePermissionLauncher, rationale);
                            } else {
                                captureImage(event);
                            }
                        }
                    }
                }

                motionIcon.setVisibility(View.VISIBLE);

                // This runs on every motion frame, so recording starts as soon as motion arrives
                // when it is not already running.
                if (detectorSettings.isVideoRecordingEnabled()) {
                    // With video recording on, each motion frame asks to start recording.
                    // startVideoRecording returns at once while a recording is already running.
                    startVideoRecording();
                }

                // Single frame drawing
                if (deviceSettings.getMotionRectanglesEnabled() &&
                        graphOverlay != null) {
                    graphOverlay.drawMotion(frame);
                }
            }
        });
    }

    @Override
    public void onNoMotion() {
        if (paused) {
            return;
        }

        long newFrameMillis = new Date().getTime();
        if (newFrameMillis - lastFrameMillis > 500) {
            stateMachine.getCurrentState().onNoMotionFrame();
        }

        long nowMillis = System.currentTimeMillis();
        // A recording is stopped once 3000 ms pass without a motion frame.
        if (nowMillis - lastFrameMillis > 3000) {
            if (cameraFragment != null && cameraFragment.getVideoRecorder().isRecording()) {
                cameraFragment.getVideoRecorder().stopRecording(); // stop recording after 3 seconds without motion
            }
        }
    }

    @Override
    public void onMotion(Mat frame) {
        if (paused) {
            return;
        }
        stateMachine.getCurrentState().onMotionFrame(frame);
        lastFrameMillis = new Date().getTime();
    }

    /**
     * Debounces no-motion on the UI thread: the first frame stores its time, and one 600 ms later
     * dispatches no-motion unless a motion frame reset the time in between.
     */
    private void onNoMotionDetected() {

        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                lastMotionLevel = -1.f;
                if (motionIcon != null) {
                    motionIcon.setVisibility(View.INVISIBLE);
                }

                if (firstNoMotionMillis == 0) {
                    firstNoMotionMillis = new Date().getTime();

                } else {

                    // the delay protects against a premature no-motion event
                    if (new Date().getTime() - firstNoMotionMillis >= 500) {
                        stateMachine.dispatch(StateMachine.StateEvent.EVENT_NO_MOTION);
                    }
                }

                // In surveillance, with the motion sound setting on, the player is faded to zero
                // once motion stops.
                if (stateMachine.getCurrentType() == StateMachine.StateType.STATE_SURVEILLANCE) {
                    if (detectorSettings.isMotionSoundOn() &&
                            alarmPlayer != null) {
                        alarmPlayer.setTargetVolume(0.f);
                    }
                }
            }
        });
    }
    // endregion


    // region FragmentViewListener
    @Override
    public void onCameraViewCreated() {
        Logger.debug(TAG, "in onFragmentViewCreated");
        if (cameraFragment != null) {
            View fragmentView = cameraFragment.getView();
            if (fragmentView != null) {
                graphOverlay = fragmentView.findViewById(R.id.graph_overlay);
            }
            if (graphOverlay != null) {
                graphOverlay.setMotionHistoryAvailable(deviceSettings.isMotionHistoryEnabled());
                if (cameraFragment instanceof Camera1Fragment) {
                    graphOverlay.setConfigureTransform(true);
                }
            }
            if (cameraFragment == null || graphOverlay == null) {
                Logger.error(TAG, "mViewOverlay is NULL");
            }
        }
    }
    // endregion

    @Override
    public void onCameraViewClicked(View view) {
        Logger.warn(TAG, "in onClickedCameraCapture");
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Logger.warn(TAG, "1581");
            PermissionRationale rationale = new PermissionRationale() {
                @Override
                public void showRationale(String[] permissions) {
                    Snackbar.make(snackbarAnchor, ((FragmentActivity) activityRef.get()).getString(R.string.allow_gallery_access), Snackbar.LENGTH_SHORT).setAction(R.string.open, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionHelper.requestStoragePermissions(storagePermissionLauncher, new PermissionRationale() {
                                @Override
                                public void showRationale(String[] permissions) {
                                    permissionHelper.requestPermissionsIfNeeded(permissions, storagePermissionLauncher, null);
                                }
                            });
                        }
                    }).show();
                }
            };
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    storagePermissionLauncher, rationale);
        } else {
            String nextCapturePath = CapturePaths.nextCapturePath();
            Logger.warn(TAG, "calling captureImage for " + nextCapturePath);
            cameraFragment.capturePicture(nextCapturePath);
        }
    }

    // region helpers
    private void resetOverlays() {
        if (motionDetector != null) {
            motionDetector.pause();
        }

        if (graphOverlay != null) {
            graphOverlay.clearOverlay();
        }

        if (cameraFragment != null && cameraFragment.getVideoRecorder().isRecording()) {
                cameraFragment.getVideoRecorder().stopRecording();
        }
    }

    /**
     * Rebuilds the camera fragment with the same facing and the current recording setting, keeping
     * the current camera API family.
     */
    private void switchCameraFragment() {
        if (cameraFragment == null) {
            return;
        }

        FragmentTransaction transaction = ((FragmentActivity) activityRef.get()).getSupportFragmentManager().beginTransaction();

        if (cameraFragment instanceof CameraXFragmentBase) {
            cameraFragment = CameraXFragmentBase.createCameraFragment(
                    deviceSettings.isCameraIdOne(), detectorSettings.isVideoRecordingEnabled());
            if (detectorSettings.isVideoRecordingEnabled()) {

                messageSink.onMessageResId(R.string.camera_switched_to_legacy);
            }
        } else {
            cameraFragment = Camera1Fragment.newInstance(deviceSettings.isCameraIdOne());
        }
        cameraFragment.setListeners(this, this,
                this, this, this, videoCallback);
        transaction.replace(R.id.container, cameraFragment);
        transaction.commit();
    }

    /**
     * Lets the paused detector analyse frames again.
     */
    private void resumeDetection() {
        if (motionDetector != null) {
            motionDetector.resume();
        }
    }

    /**
     * Posts to the view so that Glide loads the URI as a round thumbnail on the UI thread, using
     * the application context.
     */
    private void setThumbnailFromUri(final ImageView mediaView, final Uri uri) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
         return;
        }
        Logger.debug(TAG, "in setGalleryThumbnail, " + uri);

        mediaView.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "in setGalleryThumbnail");
                mediaView.setPadding(4, 4, 4, 4);
                Glide.
                        with(activity.getApplicationContext()).
                        load(uri).
                        apply(RequestOptions.circleCropTransform()).into(mediaView);

                mediaView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same as the URI variant, but for a file path coming from the media store query.
     */
    private void setThumbnailFromPath(final ImageView mediaView, final String path) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Logger.debug(TAG, "setGalleryThumbnail, filename: " + path);

        mediaView.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "in setGalleryThumbnail");
                mediaView.setPadding(4, 4, 4, 4);
                Glide.
                        with(activity.getApplicationContext()).
                        load(path).
                        apply(RequestOptions.circleCropTransform()).into(mediaView);

                mediaView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Android M and later load the thumbnail with Glide, older versions decode it directly.
     */
    private void setGalleryThumbnail(ImageView mediaView, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setThumbnailFromUri(mediaView, uri);
        } else {
            setThumbnailLegacy(mediaView, uri);
        }
    }

    /**
     * Decodes the whole picture on the UI thread and centre-crops it to 128 by 128; a read failure
     * or lack of memory hides the view instead.
     */
    private void setThumbnailLegacy(final ImageView imageView, final Uri uri) {
        Logger.debug(TAG, "in setGalleryThumbnailLegacy, " + uri);

        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        imageView.post(new Runnable() {
            @Override
            public void run() {
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);

                    if (bitmap != null) {
                        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 128, 128);
                        imageView.setImageBitmap(thumbnail);

                        imageView.setVisibility(View.VISIBLE);
                    }
                } catch (OutOfMemoryError | IOException ex) {
                    Logger.warning(TAG, " open failed: ENOENT (No such file or directory)");
                    ex.printStackTrace();
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                }
                imageView.invalidate();
            }
        });
    }

    /**
     * Starts video recording. It is skipped while a recording is already
     * running.
     */
    private void startVideoRecording() {
        if (cameraFragment != null) {
            if (cameraFragment.getVideoRecorder().isRecording()) {
                return;
            }
        }

        // Without write access on Android P and older, the permission is requested and no
        // recording starts this time.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storagePermissionLauncher, new PermissionRationale() {
                @Override
                public void showRationale(String[] permissions) {
                    Logger.warn(TAG, "1");
                    Snackbar.make(snackbarAnchor, ((FragmentActivity) activityRef.get()).getString(R.string.allow_storage_access), Snackbar.LENGTH_LONG).setAction(R.string.open, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.warn(TAG, "2");
                            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storagePermissionLauncher, null);
                        }
                    }).show();
                }
            });
        } else {

            // note: camera can be unavailable
            if (cameraFragment != null) {
                cameraFragment.getVideoRecorder().startRecording();
            }
        }
    }

    /**
     * Uses views from the binding, so it can only run once the view exists, as it does from
     * onViewCreated.
     */
    private void initWifiNsdPublisher() {
        wifiNsdPublisher = new WifiNsdPublisherImpl(getActivity(),
                handler, keepAwakeHelper, previewImage,
                binding.wifiNsdStatus, binding.wifiNsdPanel,
                new WifiNsdPublisherImpl.Listener() {
                    @Override
                    public void onReady() {

                    }
                });
    }
    // endregion

    private void restoreLastPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            EmptyCoroutineContext coroutineContext = EmptyCoroutineContext.INSTANCE;
            // The thumbnail is set when the query ends, without blocking the calling thread; a
            // failed query sets none.
            CompletableFuture futureResult = FutureKt.future(CoroutineScopeKt.CoroutineScope(coroutineContext),
                    coroutineContext, CoroutineStart.DEFAULT,
                    (scope, continuation) ->
                            loadLastPicture(scope, continuation));

            // The callback only posts the thumbnail load to the button, so it does not matter
            // which thread completes the future.
            futureResult.thenAccept(value -> {
                if (value != null &&
                        !((String) value).isEmpty()) {
                    Logger.debug(TAG, "suspendResult.get() is NOT empty");

                    setThumbnailFromPath(galleryButton, (String) value);
                }
            });
        } else if (permissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            FragmentActivity activity = (FragmentActivity) activityRef.get();
            SharedPreferences preferences = activity.getSharedPreferences("prefs_last_saved_path", Context.MODE_PRIVATE);
            lastSavedPath = preferences.getString("keyLastSavedMotionPicturePath", null);
            Logger.debug(TAG, "lastSavedMotionPicturePath: " + lastSavedPath);

            // A stored path whose file no longer exists leaves the button hidden.
            if (lastSavedPath != null) {
                File file = new File(lastSavedPath);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    if (uri != null) {
                        setGalleryThumbnail(galleryButton, uri);
                    }
                }
            }
        }
    }

    /**
     * Calls the suspending query with the given continuation; following Kotlin's convention, it
     * returns either the result or the suspension marker.
     */
    private Object loadLastPicture(CoroutineScope scope, Continuation continuation) {
        return mediaStore.queryLatest(continuation);
    }

    /**
     * Registers for accelerometer updates each resume, which onPause undoes, and picks the shake
     * threshold from the sensitivity setting.
     */
    private void initSensors() {
        sensorManager = (SensorManager) ((FragmentActivity) activityRef.get())
                .getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (accelerometer != null) {
                sensorManager.registerListener(this,
                    accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        // Lower thresholds react to gentler movement; an unknown setting gets 1.5, the same as
        // "h".
        switch (deviceSettings.getShakeSensitivity()) {
            case "l": shakeThreshold = 5.0f; break;
            case "m": shakeThreshold = 2.5f; break;
            case "h": shakeThreshold = 1.5f; break;
            default: shakeThreshold = 1.5f;
        }
    }

    /**
     * Builds the banner ad in code and adds it as the first child of the ad container; its
     * visibility is decided once an ad has loaded.
     */
    private void loadAdView() {
        adView = new AdView(getContext());
        adView.setId(1120);
        adView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.warn(TAG, "onAdClicked: ");

                FirebaseCrashlytics.getInstance().log("AdListener::onAdClicked in PurchaseFragment");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.warn(TAG, "onAdLoaded");
                updateAdVisibility();
            }

        });
        binding.adContainer.addView(adView, 0);
    }

    /**
     * Shows or hides the banner after each loaded ad according to shouldShowAd.
     */
    private void updateAdVisibility() {

        Logger.debug(TAG, "Updating the UI. Thread: " +  Thread.currentThread().getName());
        if (shouldShowAd()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Trace of the rule: if purchased, or with trial days left, no ad; otherwise the ad shows
     * unless the user is both subscribed and in a subscription trial.
     */
    private boolean shouldShowAd() {
        boolean isPurchased = Boolean.TRUE.equals(viewModel.getPurchased().getValue());
        boolean isTrialActive = ((Integer) viewModel.getTrialDaysLeft().getValue()).intValue() > 0;


        if (!isPurchased && !isTrialActive) {
            boolean isSubscribed = Boolean.TRUE.equals(viewModel.getSubscribed().getValue());
            boolean isSubscriptionTrialActive = Boolean.TRUE.equals(viewModel.getSubscriptionTrial().getValue());
            return !isSubscribed || !isSubscriptionTrialActive;
        }
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        String shakeSensitivity = deviceSettings.getShakeSensitivity();

        if (shakeSensitivity.compareTo("i") == 0) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            if (stateMachine == null) {
                return;
            }
            if (stateMachine.getCurrentType() == StateMachine.StateType.STATE_INITIAL) {
                return;
            }

            long now = System.currentTimeMillis();

            // Samples closer than 100 ms to the last evaluated one are skipped, so a burst of
            // readings cannot spike the average.
            if ((now - lastSensorMillis) > 100) {
                long diffTime = now - lastSensorMillis;
                lastSensorMillis = now;
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // Per-second rate of change: deltas of 0.2, 0.1 and 0.1 over 200 ms give 0.4 / 200
                // * 1000 = 2.0.
                float speed = (Math.abs(x - lastAccelX) + Math.abs(y - lastAccelY) + Math.abs(z - lastAccelZ)) / diffTime * 1000f;

                // low-pass filter
                float alpha = 0.6f;
                // Continuing that example with a previous average of 1.0 gives 0.6 * 2.0 + 0.4 *
                // 1.0 = 1.6, which is above a threshold of 1.5 and dispatches a shake.
                smoothedShake = speed * alpha + (1 - alpha) * smoothedShake;

                // threshold
                if (smoothedShake > shakeThreshold) {
                    stateMachine.dispatch(StateMachine.StateEvent.EVENT_SHAKE);

                } else {
                    stateMachine.dispatch(StateMachine.StateEvent.EVENT_NO_SHAKE);
                }
                lastAccelX = x;
                lastAccelY = y;
                lastAccelZ = z;
            }
        }
    }

    /**
     * Cancels the three countdowns and clears each field, so later null checks see them as gone.
     */
    private void cancelAllTimers() {
        if (candidateTimer != null) {
            candidateTimer.cancel();
            candidateTimer = null;
        }
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        if (alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer = null;
        }
    }

}
