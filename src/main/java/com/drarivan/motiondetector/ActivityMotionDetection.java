package com.drarivan.motiondetector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivan.motiondetector.app.App;
import com.drarivan.motiondetector.camera.CameraFragment;
import com.drarivan.motiondetector.camera.camera1.Camera1Fragment;
import com.drarivan.motiondetector.camera.camera1.ViewOverlay;
import com.drarivan.motiondetector.state.CameraStateMachine;
import com.drarivan.motiondetector.state.DetectionStates;
import com.drarivan.motiondetector.state.DetectionStates.DetectionState;
import com.drarivan.motiondetector.state.DetectionStates.Event;
import com.drarivan.motiondetector.state.PassiveStateMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the sensor, state-machine, camera-fragment and click listener interfaces, so every
 * input and every state change arrives at this one object and is handled on the UI thread where
 * views are touched.
 */
public class ActivityMotionDetection extends FragmentActivity implements SensorEventListener, DetectionStates.StateListener,
        CameraFragment.CameraOpenListener, CameraFragment.PictureListener,
        CameraFragment.MotionListener, CameraFragment.CameraToggleListener,
        Camera1Fragment.Camera1OpenListener,
        ClickHandler {

    /**
     * Obtained in setupSensors and unregistered only in onDestroy, so accelerometer events keep
     * arriving while paused; onSensorChanged ignores them then because onPause forces the null
     * state.
     */
    private SensorManager sensorManager = null;
    /**
     * Created with the activity and started or stopped with resume and pause; it blinks registered
     * icons through the shared handler.
     */
    protected IconBlinker iconBlinker = new IconBlinker();
    /**
     * Low-pass filtered rate of acceleration change, in sensor units per second, compared against
     * shakeThreshold on each accepted reading.
     */
    private float shakeLevel = 0;

    /**
     * Set in onCreate to the camera or passive variant chosen by App.isCameraMode; it is null
     * before that, which onSensorChanged checks for.
     */
    protected DetectionStates stateMachine = null;
    /**
     * Looked up from the camera fragment's view in onFragmentViewCreated; null until a fragment
     * view exists, so every use checks it.
     */
    private ViewOverlay viewOverlay = null;

    /**
     * Created only when the siren sound loads in onResume's background task and set to null in
     * onPause, so every use null-checks it.
     */
    private SirenPlayer sirenPlayer = null;
    /**
     * Created once in onCreate; it must be registered in onResume and unregistered in onPause as a
     * pair, or unregisterReceiver throws.
     */
    private BroadcastReceiver ringerReceiver;

    /**
     * Counts down the alarm delay while in the alarm-candidate state; it is cancelled by
     * cancelTimers, clearCountdown, or a new candidate entry.
     */
    private CountDownTimer triggerTimer = null;
    /**
     * Posted on entering the alarm state to stop it after the configured duration; exiting the
     * alarm removes it so it cannot fire later.
     */
    private Runnable alarmStopRunnable = null;
    /**
     * Drives the 8 second positioning countdown; it is cancelled on leaving the countdown state
     * and by cancelTimers.
     */
    private CountDownTimer countdownTimer = null;

    /**
     * Derived from the shake sensitivity setting in setupSensors; a lower value makes smaller
     * shakes count.
     */
    private double shakeThreshold = 0;
    /**
     * Milliseconds the scene has been quiet; noMotionStart of 0 means no quiet period is being
     * timed, and any above-threshold motion resets it to 0.
     */
    private long noMotionDuration = 0;
    private long noMotionStart = 0;

    /**
     * Label written by the phone listener; it starts as "NONE", so calls and SMS are refused until
     * a service-state callback reports "In Service".
     */
    private String serviceState = "NONE";

    /**
     * Times of the last sent SMS and started call, used for the two-minute hold-off; starting at 0
     * lets the first alarm always try.
     */
    private long lastSmsTime = 0;
    private long lastCallTime = 0;
    /**
     * Static, so the running total of resumed time survives across activity instances; it grows
     * only at onPause and on a camera toggle.
     */
    private static long totalMotionTime = 0;

    /**
     * Set when a picture arrives, not when one is requested, so a request that yields no picture
     * does not block later saves.
     */
    private long lastPhotoTime;
    /**
     * Start of the current 3 second window in which only one motion record is logged.
     */
    private long lastMotionTime;
    /**
     * Refreshed only by the ringer receiver; silent and vibrate both count as silent, and it stays
     * false until that receiver first runs.
     */
    private boolean phoneSilent;
    /**
     * Last level reported by onMotionDetected; it feeds the siren level and the level stored in
     * motion and alarm records.
     */
    private float motionLevel;
    /**
     * Start of the current stretch of timed activity; it is set on resume and reset on a camera
     * toggle.
     */
    private long resumeTime;

    /**
     * Previous accelerometer values, so each accepted reading is compared with the last one; all
     * start at 0.
     */
    private float lastAccelX, lastAccelY, lastAccelZ;
    /**
     * Starts at 0, so the first accepted reading gets an enormous diffTime and a near-zero speed
     * instead of a spike from the gravity difference.
     */
    private long lastSensorTime;
    /**
     * Written in onStart and onStop and read when the siren finishes loading, to decide whether to
     * keep or release the player.
     */
    public volatile boolean stopped;

    // Camera fragment related stuff
    CameraFragment cameraFragment;
    /**
     * A new instance is started on every resume and shut down on pause; preview frames arriving
     * while it is null are dropped.
     */
    private FrameProcessor frameProcessor;

    private AudioManager audioManager = null;

    /**
     * wifiView is hidden in onCreate and never shown again here; redLedView shows only during the
     * alarm.
     */
    protected ImageView wifiView, redLedView;
    /**
     * The icon that blinks while in the surveillance state, through iconBlinker.
     */
    private ImageView surveillanceImage;

    // Handler for messages and delayed tasks
    protected Handler handler = new Handler() {
        // Messages are only logged; the handler is used for its delayed-post queue (icon blinking
        // and alarm auto-stop), on the thread that created the activity.
        @Override
        public void handleMessage(Message msg) {
            Logger.info("ActivityMotionDetection", "handleMessage" + msg);
        }
    };

    // **********************
// Phone state Listener
// **********************
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Call-state changes are passed to the superclass only; no call state is tracked.
        public void onCallStateChanged(int state, final String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // Reset first, so any state not listed below leaves "NONE", and isCarrierInService
            // then reports false; for example STATE_OUT_OF_SERVICE gives "Out of Service", which
            // also fails the check.
            ActivityMotionDetection.this.serviceState = "NONE";
            switch (serviceState.getState()) {
                case ServiceState.STATE_EMERGENCY_ONLY:
                    ActivityMotionDetection.this.serviceState = "Emergency";
                    break;

                case ServiceState.STATE_IN_SERVICE:
                    ActivityMotionDetection.this.serviceState = "In Service";
                    break;

                case ServiceState.STATE_OUT_OF_SERVICE:
                    ActivityMotionDetection.this.serviceState = "Out of Service";
                    break;

                case ServiceState.STATE_POWER_OFF:
                    ActivityMotionDetection.this.serviceState = "Power off";
                    break;

                default:
                    break;
            }

            super.onServiceStateChanged(serviceState);
        }
    };

    // ********************************
// Camera fragment callbacks
// ********************************
    @Override
    public void onCameraOpened(final boolean isCamera1, final boolean opened) {
        // Posted to the UI thread so the state machine, preferences and overlay are used there
        // whatever thread reports the camera.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isCamera1) {
                    Logger.debug("ActivityMotionDetection", "Camera1 opened: " + opened);
                } else {
                    Logger.debug("ActivityMotionDetection", "Camera2 opened: " + opened);
                }

                if (opened) {
                    // A successful open starts the positioning countdown; a failed open leaves the
                    // state machine where it is.
                    ActivityMotionDetection.this.stateMachine.handleEvent(Event.EVENT_START_COUNTDOWN);

                    Logger.debug("ActivityMotionDetection", "mPreview.changeCamera(mOpenedCamera);");

                    // The reported camera choice is stored in App and in the "keyFirstCamera"
                    // preference, so the next onPostResume reopens the same camera.
                    App.getInstance().setFirstCamera(isCamera1);

                    SharedPreferences preferences = getSharedPreferences("MyPreferences",
                            Context.MODE_PRIVATE);
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("keyFirstCamera", isCamera1);
                        editor.apply();
                    }

                    // The overlay accepts clicks only once a camera is open; toggling the camera
                    // makes it unclickable again.
                    if (viewOverlay != null) {
                        viewOverlay.setClickable(true);
                    }
                }
            }
        });
    }

    @Override
    public void onPictureTaken(final MotionRecord motionRecord, final byte[] data) {
        // Stamping the time here throttles motion photos in onMotionDetected to one per 5 seconds.
        lastPhotoTime = new Date().getTime();

        boolean animated = false;
        // Shows capture feedback by squashing the preview to zero height over 250 ms and restoring
        // it over another 250 ms; without a fragment view or on APIs before 16, a toast is shown
        // instead.
        if (null != cameraFragment && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final View preview = cameraFragment.getView().findViewById(R.id.camera_preview);

            if (null != preview) {
                animated = true;
                preview.animate()
                        .setDuration(250)
                        .scaleY(0f)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                    preview.animate()
                                            .setDuration(250)
                                            .scaleY(1f);
                                }
                            }
                        });
            }
        }

        if (!animated) {
            Toast.makeText(this, getString(R.string.picture_is_saved), Toast.LENGTH_SHORT).show();
        }

        // Play shutter sound only when the phone is not silent
        if (!phoneSilent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
        }

        // File writing and media scanning run off the UI thread. The record's image URI is set
        // only in the scan callback, which may come after this method has returned. The name is
        // built here, from the camera fragment that took the picture.
        final String fileName = buildPhotoFileName();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info("ActivityMotionDetection", "Runnable()");

                // Photos go to a "motion-detector" folder under the public DCIM directory.
                String appFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
                        + File.separator
                        + "motion-detector";
                File appDir = new File(appFolder);

                Logger.debug("ActivityMotionDetection", "appDir: " + appDir);

                // The folder is created only if missing; if creation fails, nothing is written and
                // the record never gets an image URI.
                if (!appDir.exists() && !appDir.mkdirs()) {
                    Logger.warn("ActivityMotionDetection", "Unable to create app dir!");
                } else {
                    String fullFileName = appFolder + File.separator + fileName;

                    try {
                        Logger.debug("ActivityMotionDetection", "try a gir");
                        // try-with-resources closes the stream before the file is handed to the
                        // media scanner.
                        try (FileOutputStream outStream = new FileOutputStream(fullFileName)) {
                            Logger.debug("ActivityMotionDetection", "outStream: " + outStream);
                            outStream.write(data);
                        }
                        Logger.debug("ActivityMotionDetection", "onPictureTaken - wrote bytes: " + data.length);
                        Thread.sleep(200);

                        // Scanning with null MIME types; the callback fills in the URI on the
                        // record already added to the event log, so the log entry gains its image
                        // later.
                        MediaScannerConnection.scanFile(ActivityMotionDetection.this, new String[]{fullFileName},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        motionRecord.setImageUri(uri);
                                        Logger.info("ActivityMotionDetection", "Scanned " + path + ":");
                                        Logger.info("ActivityMotionDetection", "-> uri=" + uri);
                                    }
                                }
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();

        Logger.debug("ActivityMotionDetection", "onPictureTaken - jpeg");
    }

    /**
     * Static last-seen preview size; -1 means no frame has been seen, and it is used only to log
     * size changes.
     */
    static int previewWidth = -1, previewHeight = -1;

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        // Logs only when the size differs, for example the first 640x480 frame after the -1 start,
        // not every frame.
        if (width != previewWidth || height != previewHeight) {
            Logger.debug("ActivityMotionDetection", "onPreviewFrame (" + width + " x " + height + ")");
            previewWidth = width;
            previewHeight = height;
        }

        // Frames arrive whether or not a processor is running; before onResume or after onPause
        // they are dropped.
        if (null != frameProcessor) {
            frameProcessor.processFrame(data, width, height);
        }
    }

    /**
     * Binds viewOverlay to the new fragment's overlay view; if the fragment has no view yet, the
     * previous reference is kept.
     */
    @Override
    public void onFragmentViewCreated() {
        Logger.debug("ActivityMotionDetection", "onFragmentViewCreated");

        if (cameraFragment != null) {
            final View cameraContainer = cameraFragment.getView();
            if (cameraContainer != null) {
                viewOverlay = (ViewOverlay) cameraContainer.findViewById(R.id.overlay);
            }
            if (viewOverlay == null) {
                Logger.error("ActivityMotionDetection", "mViewOverlay is NULL");
            }
        }
    }

    /**
     * Sensors and phone-state listening start before the state machine exists; onSensorChanged
     * guards the null machine until it is set just below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("ActivityMotionDetection", "onCreate'd");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupSensors();
        listenPhoneState();

        // Tell the system to use the media "song" volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        surveillanceImage = (ImageView) findViewById(R.id.imageViewSurv);

        // Camera mode gets a CameraStateMachine, otherwise a PassiveStateMachine; both feed this
        // activity through the StateListener callbacks.
        if (App.getInstance().isCameraMode()) {
            stateMachine = new CameraStateMachine(this);
        } else {
            stateMachine = new PassiveStateMachine(this);
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        redLedView = (ImageView) findViewById(R.id.imageViewRedLed);
        wifiView = (ImageView) findViewById(R.id.imageViewWifi);
        wifiView.setVisibility(View.GONE);

        // On every ringer change the silent flag is recomputed; becoming silent or vibrate pauses
        // a playing siren at once, and becoming loud does not restart it.
        ringerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("ActivityMotionDetection", "RINGER_MODE_CHANGED_ACTION, " + audioManager.getRingerMode());
                phoneSilent = isPhoneSilent();
                Logger.debug("ActivityMotionDetection", "mIsPhoneSilent: " + phoneSilent);

                if (phoneSilent && sirenPlayer != null) {
                    sirenPlayer.pausePlaying();
                }
            }
        };
    }

    /**
     * Undoes the sensor registration from onCreate, then writes alarm and device settings only
     * when they are flagged changed, clearing each flag after saving.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("ActivityMotionDetection", "onDestroy()");

        if (sensorManager != null) {
            sensorManager.unregisterListener(ActivityMotionDetection.this);
        }

        if (App.getInstance().getAlarmSettings().isChanged()) {
            SettingsSaver.save(ActivityMotionDetection.this, App.getInstance().getAlarmSettings());
            App.getInstance().getAlarmSettings().setChanged(false);
            Logger.info("ActivityMotionDetection", "getAlarmSettings().isChanged()");
        }

        if (App.getInstance().getDeviceSettings().isChanged()) {
            SettingsSaver.save(ActivityMotionDetection.this, App.getInstance().getDeviceSettings());
            App.getInstance().getDeviceSettings().setChanged(false);
            Logger.info("ActivityMotionDetection", "getDeviceSettings().isChanged()");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("ActivityMotionDetection", "onStart()");

        stopped = false;
        hideIndicators();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("ActivityMotionDetection", "onStop()");
        stopped = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("ActivityMotionDetection", "onResume()");

        // This is to start measuring the total motion time
        resumeTime = new Date().getTime();

        // Keeps the screen on only while resumed; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The alarm sound should be loaded in the background thread
        new AsyncTask<Void, Void, Void>() {
            MediaPlayer player = null;

            @Override
            protected Void doInBackground(Void... params) {
                if (App.getInstance().getAlarmSettings().isDefaultSiren()) {
                    player = MediaPlayer.create(ActivityMotionDetection.this, R.raw.siren);
                } else if (App.getInstance().getAlarmSettings().getSoundUri() != null) {
                    player = MediaPlayer.create(ActivityMotionDetection.this, App.getInstance().getAlarmSettings().getSoundUri());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after loading; the looping player is wrapped and started
                // only if the activity has not stopped meanwhile.
                if (player != null) {
                    if (!stopped) {
                        player.setLooping(true);
                        sirenPlayer = new SirenPlayer(player);
                        sirenPlayer.start();
                    } else {
                        Logger.warn("ActivityMotionDetection", "MediaPlayer was stopped while preparing");
                        player.release();
                    }
                }
            }
        }.execute();

        // Subscribes again on each resume, matching the unsubscribe in onPause.
        listenPhoneState();

        IntentFilter ringerIntentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Paired with unregisterReceiver in onPause; the receiver field from onCreate is reused
        // each time.
        registerReceiver(ringerReceiver, ringerIntentFilter);

        if (null != iconBlinker) {
            iconBlinker.startBlinking();
        }

        // A fresh processor per resume, since onPause shuts down, interrupts and discards the
        // previous one.
        frameProcessor = new FrameProcessor(this);
        frameProcessor.start();
    }

    /**
     * A new fragment is added on each resume using the remembered camera; its open callback later
     * starts the countdown.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        Logger.info("ActivityMotionDetection", "onPostResume()");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        cameraFragment = Camera1Fragment.newInstance(App.getInstance().isFirstCamera());
        fragmentTransaction.add(R.id.fragment_container, cameraFragment);
        fragmentTransaction.commit();
    }

    /**
     * The fragment is removed first, then the state machine jumps to null while sirenPlayer still
     * exists, so the exit and entry handlers can pause sound before the player is shut down.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("ActivityMotionDetection", "onPause()");

        if (cameraFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.remove(cameraFragment);
            fragmentTransaction.commit();

            cameraFragment = null;
        }

        stateMachine.handleEvent(Event.EVENT_SYSTEM_JUMP_TO_NULL);

        if (sirenPlayer != null) {
            sirenPlayer.shutdown();
            sirenPlayer.interrupt();
            sirenPlayer = null;
        }

        cancelTimers();

        // Stopping motion time measuring
        totalMotionTime += new Date().getTime() - resumeTime;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopListeningPhoneState();
        unregisterReceiver(ringerReceiver);

        if (null != iconBlinker) {
            iconBlinker.stopBlinking();
        }

        if (frameProcessor != null) {
            frameProcessor.shutdown();
            frameProcessor.interrupt();
            frameProcessor = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("ActivityMotionDetection", "Received an \"Activity Result\"" +
                "requestCode: " + requestCode + ", resultCode: " + resultCode);

        // For request code 1001 a successful result records the call time; the finished event is
        // sent whether or not it succeeded.
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    this.lastCallTime = new Date().getTime();
                }
                stateMachine.handleEvent(Event.EVENT_PHONE_CALL_FINISHED);
                break;

            default:
                break;
        }
    }

    /**
     * Cancels only the two countdown timers; the alarm auto-stop runnable is removed separately
     * when the alarm state is exited.
     */
    private void cancelTimers() {
        if (triggerTimer != null) {
            triggerTimer.cancel();
            triggerTimer = null;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Registers for accelerometer updates at normal rate, then maps sensitivity to a threshold: 0
     * gives 5.0, 1 gives 2.5, and 2 or any other value gives 1.5.
     */
    @SuppressLint("NewApi")
    private void setupSensors() {
        // Start listening to motion sensors
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if ((null != sensorManager)
                && (null != sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))) {
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometerSensor != null) {
                sensorManager.registerListener(ActivityMotionDetection.this, accelerometerSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        // Initialize threshold for the level of the shaking
        switch (App.getInstance().getShakeSensitivity()) {
            case 0:
                shakeThreshold = 5.0;
                break;
            case 1:
                shakeThreshold = 2.5;
                break;
            case 2:
                shakeThreshold = 1.5;
                break;
            default:
                shakeThreshold = 1.5;
                break;
        }
    }

    /**
     * Opens the preview-size picker only when the fragment reports sizes and the siren has loaded,
     * since the dialog is given the siren player; the chosen size goes back to the same fragment.
     */
    @Override
    public void onClickedOverlay(View view) {
        List<Point> points = null;

        if (cameraFragment != null) {
            points = cameraFragment.getPreviewSizes();
        }

        if (points != null && sirenPlayer != null) {
            new PointSelectionDialog(this, points, sirenPlayer, new PointSelectionDialog.PointSelectionListener() {
                @Override
                public void onPointSelected(Point size) {
                    cameraFragment.setPreviewSize(size.x, size.y);
                }
            })
                    .show();
        }
    }

    /**
     * Removing the surveillance icon from the blinker sets it GONE; every other indicator is only
     * made INVISIBLE, keeping its layout space.
     */
    protected void hideIndicators() {
        iconBlinker.removeIcon(surveillanceImage);

        ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewPhoneShake))
                .setVisibility(View.INVISIBLE);
        ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewInstantMotion))
                .setVisibility(View.INVISIBLE);

        if (redLedView != null) {
            redLedView.setVisibility(View.INVISIBLE);
        }

        ((ImageButton) ActivityMotionDetection.this.findViewById(R.id.imageButtonStopAlarm))
                .setVisibility(View.INVISIBLE);
        ((ProgressBar) ActivityMotionDetection.this.findViewById(R.id.progressBar1))
                .setVisibility(View.INVISIBLE);
        ((TextView) ActivityMotionDetection.this.findViewById(R.id.textView_countdown_numbers))
                .setVisibility(View.INVISIBLE);
        ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewChrono))
                .setVisibility(View.INVISIBLE);
    }

    /**
     * Shows an 8 second countdown; its finish sends the start-surveillance event, and leaving the
     * countdown state earlier cancels the timer.
     */
    private void enterCountdownState() {
        Logger.info("ActivityMotionDetection", "stateEnteredCountdown()");

        final ProgressBar progressBar = (ProgressBar) ActivityMotionDetection.this.findViewById(R.id.progressBar1);
        progressBar.setMax(8);
        progressBar.setVisibility(View.VISIBLE);
        final TextView countdownNumbers = (TextView) ActivityMotionDetection.this
                .findViewById(R.id.textView_countdown_numbers);
        countdownNumbers.setVisibility(View.VISIBLE);

        final ImageView chronoView = (ImageView) ActivityMotionDetection.this
                .findViewById(R.id.imageViewChrono);
        chronoView.setVisibility(View.VISIBLE);

        ((ImageButton) ActivityMotionDetection.this.findViewById(R.id.imageButtonStopAlarm))
                .setVisibility(View.INVISIBLE);

        Toast.makeText(ActivityMotionDetection.this, R.string.position_your_camera, Toast.LENGTH_LONG).show();

        progressBar.setProgress(8);
        countdownNumbers.setText(String.valueOf(8));

        // Define and start countdown timer
        countdownTimer = new CountDownTimer(8000, 200) {
            public void onTick(long millisUntilFinished) {
                // Truncates 1 plus the remaining seconds, for example 7 950 ms gives 8.95 and
                // shows 8, while 450 ms gives 1.45 and shows 1, so the display runs 8 down to 1.
                int numbers = (int) (1 + millisUntilFinished / (float) 1000);
                progressBar.setProgress(numbers);
                countdownNumbers.setText(String.valueOf(numbers));
            }

            public void onFinish() {
                progressBar.setVisibility(View.INVISIBLE);
                countdownNumbers.setVisibility(View.INVISIBLE);
                chronoView.setVisibility(View.INVISIBLE);

                // Hides the countdown views before asking the state machine to move on to
                // surveillance.
                stateMachine.handleEvent(Event.EVENT_START_SURVEILLANCE);
            }
        }.start();
    }

    /**
     * Runs the alarm-delay countdown in seconds from App; if it finishes without the state being
     * left, the alarm is triggered.
     */
    private void enterTriggerCandidateState() {
        Logger.info("ActivityMotionDetection", "stateEnteredTriggerCandidate()");

        final ProgressBar progressBar = (ProgressBar) ActivityMotionDetection.this
                .findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(App.getInstance().getAlarmDelay());
        progressBar.setProgress(App.getInstance().getAlarmDelay());
        final TextView countdownNumbers = (TextView) ActivityMotionDetection.this
                .findViewById(R.id.textView_countdown_numbers);
        countdownNumbers.setVisibility(View.VISIBLE);
        ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewChrono))
                .setVisibility(View.VISIBLE);

        // Cancels any earlier trigger timer so re-entering this state never leaves two countdowns
        // running.
        if (triggerTimer != null) {
            triggerTimer.cancel();
            triggerTimer = null;
        }

        Logger.info("ActivityMotionDetection", "mTimerToTriggerAlarm starts with period: " + App.getInstance().getAlarmDelay());

        // Define and start countdown timer
        progressBar.setProgress(App.getInstance().getAlarmDelay());
        countdownNumbers.setText(String.valueOf(App.getInstance().getAlarmDelay()));

        // Duration is the delay in milliseconds plus 1, for example a 5 second delay gives 5 001
        // ms, and a tick at 4 801 ms shows 1 + 4.801 truncated to 5.
        triggerTimer = new CountDownTimer(App.getInstance().getAlarmDelay() * 1000 + 1, 200) {
            public void onTick(long millisUntilFinished) {
                Logger.info("ActivityMotionDetection", "onTick() with millisUntilFinished: " + millisUntilFinished);
                int secsUntilFinished = (int) (1 + millisUntilFinished / (float) 1000);
                Logger.info("ActivityMotionDetection", "secsUntilFinished: " + secsUntilFinished);
                progressBar.setProgress(secsUntilFinished);
                countdownNumbers.setText(String.valueOf(secsUntilFinished));
            }

            public void onFinish() {
                Logger.info("ActivityMotionDetection", "onFinish()");
                // Sends the trigger event before hiding the views; exiting the candidate state
                // already runs clearCountdown, which hides the same views.
                stateMachine.handleEvent(Event.EVENT_TRIGGER_ALARM);

                progressBar.setVisibility(View.INVISIBLE);
                ((TextView) ActivityMotionDetection.this
                        .findViewById(R.id.textView_countdown_numbers))
                        .setVisibility(View.INVISIBLE);
                ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewChrono))
                        .setVisibility(View.INVISIBLE);
            }
        }.start();

        // Sound the siren at the current motion level while the alarm countdown runs
        if (App.getInstance().isSoundAlarmEnabled() && !phoneSilent && sirenPlayer != null) {
            // While the countdown runs, the siren follows the last motion level, unless sound
            // alarms are off, the phone is silent or no siren loaded.
            sirenPlayer.setLevel(motionLevel);
        }
    }

    /**
     * Pauses the siren and hides the red LED and stop button; used on leaving the alarm and when
     * the candidate state goes back to null or countdown.
     */
    private void stopAlarmSound() {
        if (sirenPlayer != null) {
            sirenPlayer.pausePlaying();
        }
        if (redLedView != null) {
            redLedView.setVisibility(View.INVISIBLE);
        }
        ((ImageButton) ActivityMotionDetection.this.findViewById(R.id.imageButtonStopAlarm))
                .setVisibility(View.INVISIBLE);
    }

    /**
     * Resumes frame detection, which resetIndicators paused in the null, shaking and alarm states,
     * starts blinking the surveillance icon and mutes the siren level.
     */
    private void enterSurveillanceState() {
        if (frameProcessor != null) {
            frameProcessor.resumeDetection();
        }

        iconBlinker.addIcon(surveillanceImage);
        ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewPhoneShake))
                .setVisibility(View.INVISIBLE);

        if (redLedView != null) {
            redLedView.setVisibility(View.INVISIBLE);
        }

        if (sirenPlayer != null) {
            sirenPlayer.setLevel(0);
        }
    }

    private void enterShakingState() {
        // Pausing frame detection here means camera motion is ignored while the phone itself is
        // being shaken.
        resetIndicators();

        if (sirenPlayer != null) {
            sirenPlayer.pausePlaying();
        }

        ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewPhoneShake))
                .setVisibility(View.VISIBLE);
        ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewInstantMotion))
                .setVisibility(View.INVISIBLE);

        if (redLedView != null) {
            redLedView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the alarm, logs a record, then optionally saves a photo, sends an SMS, places a call
     * and plays the siren, and finally schedules the automatic stop.
     */
    private void enterAlarmState() {
        if (redLedView != null) {
            redLedView.setVisibility(View.VISIBLE);
        }

        resetIndicators();

        ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewInstantMotion))
                .setVisibility(View.INVISIBLE);
        ((ImageButton) ActivityMotionDetection.this.findViewById(R.id.imageButtonStopAlarm))
                .setVisibility(View.VISIBLE);

        // The record is logged before the photo request so the scan callback can attach the image
        // URI to the entry already in the log.
        MotionRecord motionRecord = new MotionRecord(new Date().getTime(), motionLevel);
        EventLog.getInstance().addRecord(motionRecord);

        if (App.getInstance().getAlarmSettings().isPhotoOnAlarm()) {
            if (ContextCompat.checkSelfPermission(ActivityMotionDetection.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                saveCapture(motionRecord);
            } else {
                Toast.makeText(this, getString(R.string.permission_denied_storage), Toast.LENGTH_SHORT).show();
            }
        }

        if (App.getInstance().isSmsEnabled() == true) {
            // Check if SMS was sent not long ago, 2 minutes
            if ((new Date().getTime() - this.lastSmsTime) > 120000) {
                sendAlarmSms(getString(R.string.message_alarm_sms));
            } else {
                Toast.makeText(this, getString(R.string.permission_denied_send_sms), Toast.LENGTH_SHORT).show();
            }
        }

        boolean isCalled = false;
        if (App.getInstance().isCallEnabled() == true) {
            // Check if a call was made not long ago, 2 minutes
            if ((new Date().getTime() - this.lastCallTime) > 120000) {
                isCalled = makePhoneCall();
                Logger.info("ActivityMotionDetection", "isPhoneCalled: " + isCalled);
            }
        }

        // Start sound only if no call is made
        if (App.getInstance().isSoundAlarmEnabled() && !isCalled && sirenPlayer != null) {
            // The siren plays only if no call was started and the phone is not silent or on
            // vibrate.
            if (!phoneSilent) {
                sirenPlayer.playAlarm();
            }
        }

        // Initiate timer for stopping Alarm sound after set duration; leaving the alarm removes it
        alarmStopRunnable = new Runnable() {
            public void run() {
                onClickedStopAlarm(null);
            }
        };
        // Alarm duration is in seconds, so 30 posts the stop after 30 000 ms; the stop re-enters
        // the countdown through onClickedStopAlarm.
        handler.postDelayed(alarmStopRunnable, App.getInstance().getAlarmSettings().getAlarmDuration() * 1000);
    }

    /**
     * Only readings in an active state count, and only one every 100 ms or more, which keeps
     * diffTime at or above 101 ms.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();

        // Processing an acceleration sensor data
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // If we are in one of passive states, handle motion sensor input
            if (null != stateMachine
                    && stateMachine.getState() != DetectionState.STATE_NULL
                    && stateMachine.getState() != DetectionState.STATE_COUNTDOWN) {
                // Now with Low Pass Filter
                long curTime = System.currentTimeMillis();
                // A reading that arrives too soon is dropped entirely, and the previous values and
                // time stay as they were.
                if ((curTime - lastSensorTime) > 100) {
                    long diffTime = (curTime - lastSensorTime);
                    lastSensorTime = curTime;

                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];

                    // Sum of the acceleration changes per second
                    float speed = (Math.abs(x - lastAccelX) + Math.abs(y - lastAccelY) + Math.abs(z - lastAccelZ)) / diffTime * 1000;
                    final float alpha = (float) 0.6;
                    // Smoothing with weight 0.6 on the new value: a previous level of 1.0 and a
                    // speed of 3.0 give 0.6*3 + 0.4*1 = 2.2, below the 2.5 threshold of
                    // sensitivity 1.
                    shakeLevel = alpha * speed + (1 - alpha) * shakeLevel;

                    // EVENT_SHAKE is sent on every accepted reading above threshold, while
                    // EVENT_NO_SHAKE is sent only while in the shaking state.
                    if (shakeLevel > shakeThreshold) {
                        stateMachine.handleEvent(Event.EVENT_SHAKE);
                    } else {
                        if (stateMachine.getState() == DetectionState.STATE_SHAKING) {
                            stateMachine.handleEvent(Event.EVENT_NO_SHAKE);
                        }
                    }

                    lastAccelX = x;
                    lastAccelY = y;
                    lastAccelZ = z;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Handler for the "STOP ALARM" button
     *
     * @param view Understandably the STOP ALARM button
     */
    public void onClickedStopAlarm(View view) {
        // Hide the button
        ((ImageButton) ActivityMotionDetection.this.findViewById(R.id.imageButtonStopAlarm))
                .setVisibility(View.INVISIBLE);

        // Do kind of fast camera reset
        stateMachine.handleEvent(Event.EVENT_START_COUNTDOWN);
    }

    /**
     * Returns Total time in milliseconds that motion detection was in progress
     */
    public static long getTotalMotionTime() {
        // Covers only completed stretches; time since the last resume or toggle is added only at
        // the next pause or toggle.
        return totalMotionTime;
    }

    /**
     * resetIndicators then hideIndicators clear everything; the siren is paused here only if
     * sound-on-motion is enabled.
     */
    private void enterNullState() {
        resetIndicators();
        hideIndicators();

        if (App.getInstance().getAlarmSettings().isSoundOnMotion() == true) {
            Logger.info("ActivityMotionDetection", "mVolumeContr.pausePlaying() is called");

            if (sirenPlayer != null) {
                sirenPlayer.pausePlaying();
            }
        }
    }

    /**
     * Forces the null state and stops timers, closes the current timed stretch and starts a new
     * one, then replaces the fragment with one for the other camera.
     */
    @Override
    public void onClickedToggleCamera(View view) {
        stateMachine.handleEvent(Event.EVENT_SYSTEM_JUMP_TO_NULL);

        cancelTimers();

        // Stopping motion time measuring; the next stretch starts now
        totalMotionTime += new Date().getTime() - resumeTime;
        resumeTime = new Date().getTime();

        if (cameraFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Passes the opposite of App's stored choice; App itself is not updated here.
            boolean isFirstCamera = !App.getInstance().isFirstCamera();

            cameraFragment = Camera1Fragment.newInstance(isFirstCamera);
            fragmentTransaction.replace(R.id.fragment_container, cameraFragment);
            fragmentTransaction.commit();
        }

        // The old overlay is cleared and made unclickable until the new camera reports it is open;
        // onFragmentViewCreated then rebinds viewOverlay.
        if (viewOverlay != null) {
            viewOverlay.clearAll();
            viewOverlay.setClickable(false);
        }
    }

    // ***********************************
// Phone call Logic
// ***********************************
    private boolean makePhoneCall() {
        Logger.info("ActivityMotionDetection", "makePhoneCallIfPermissionGranted()");
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.permission_denied_call_phone), Toast.LENGTH_SHORT).show();
        } else {
            if (App.getInstance().getCallNumber().length() == 0) {
                Toast.makeText(getBaseContext(),
                        R.string.enter_target_phone_number,
                        Toast.LENGTH_SHORT).show();
            } else if (!isCarrierInService()) {
                Toast.makeText(getBaseContext(),
                        R.string.mobile_network_is_not_available,
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + App.getInstance().getCallNumber()));
                // If no activity handles the call intent, the exception is swallowed and false is
                // returned, so the siren may still sound.
                try {
                    startActivity(callIntent);
                    this.lastCallTime = new Date().getTime();
                    return true;
                } catch (android.content.ActivityNotFoundException ex) {
                    // Some error occurred in making phone call
                }
            }
        }
        return false;
    }

    // **************************
// SMS Sending Logic
// **************************
    protected void sendAlarmSms(String alarmMessage) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.permission_denied_send_sms), Toast.LENGTH_SHORT).show();
        } else {
            if (App.getInstance().getSmsNumber().length() == 0) {
                Toast.makeText(getBaseContext(),
                        R.string.enter_target_phone_number,
                        Toast.LENGTH_SHORT).show();
            } else if (!isCarrierInService()) {
                Toast.makeText(getBaseContext(),
                        R.string.mobile_network_is_not_available,
                        Toast.LENGTH_SHORT).show();
            } else {
                String phoneNumber = App.getInstance().getSmsNumber();

                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    smsManager.sendTextMessage(phoneNumber, null, alarmMessage, null, null);
                    Toast.makeText(getApplicationContext(),
                            "SMS sent.",
                            Toast.LENGTH_SHORT).show();

                    this.lastSmsTime = new Date().getTime();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            "SMS failed, please try again.",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    // ***********************************
// Support functions
// ***********************************
    private void listenPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE |
                PhoneStateListener.LISTEN_DATA_ACTIVITY |
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTH |
                PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /**
     * LISTEN_NONE cancels every subscription made for this listener.
     */
    private void stopListeningPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * An exact string match against the label set by the phone listener.
     */
    public boolean isCarrierInService() {
        return (this.serviceState.compareTo("In Service") == 0);
    }

    /**
     * Without a fragment nothing happens; otherwise the picture returns through onPictureTaken
     * with the same record.
     */
    public void saveCapture(final MotionRecord motionRecord) {
        Logger.info("ActivityMotionDetection", "captureImage begins");

        if (cameraFragment != null) {
            cameraFragment.takePicture(motionRecord);
        }
    }

    /**
     * Builds a name of the form yyyy-MM-dd-HH-mm-ss, then a dash, then the width x height of the
     * picture size, then .jpg, for example a 1920 by 1080 picture ends in 1920x1080.jpg; with no
     * fragment it returns null.
     */
    private String buildPhotoFileName() {
        String fileName = null;

        if (cameraFragment != null) {
            int[] dimensions = cameraFragment.getPictureSize();
            final String imageDateFormat = "yyyy-MM-dd-HH-mm-ss";

            SimpleDateFormat sdf = new SimpleDateFormat(imageDateFormat, Locale.getDefault());
            String currentDt = sdf.format(new Date());

            fileName = currentDt + "-" + dimensions[0] + "x" + dimensions[1] + ".jpg";
        }

        return fileName;
    }

    /**
     * Vibrate is treated like silent, so both suppress the siren and the shutter sound.
     */
    private boolean isPhoneSilent() {
        return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * A Runnable that re-posts itself every 200 ms and toggles all registered icons on every 8th
     * tick, one visibility change per 1.6 seconds.
     */
    class IconBlinker implements Runnable {
        private List<ImageView> icons = new ArrayList<ImageView>();
        private boolean blinkOn;
        private int tick;
        private boolean running;

        /**
         * Duplicates are ignored; a new icon starts INVISIBLE and appears on the next toggle that
         * shows icons.
         */
        public void addIcon(ImageView icon) {
            if (!icons.contains(icon)) {
                icons.add(icon);
                icon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Sets the icon GONE even if it was not registered.
         */
        public void removeIcon(ImageView icon) {
            icons.remove(icon);
            icon.setVisibility(View.GONE);
        }

        @Override
        public void run() {
            tick++;

            if (tick % 8 == 0) {
                toggleIcons();
            }

            // Re-posts unconditionally, so only removeCallbacks in stopBlinking ends the loop.
            handler.postDelayed(this, 200);
        }

        private void startBlinking() {
            Logger.info("ActivityMotionDetection", "start IconBlinker");

            // The running flag prevents a second post, which would double the blink rate.
            if (!running) {
                running = true;
                handler.postDelayed(this, 200);
            }
        }

        public void stopBlinking() {
            Logger.info("ActivityMotionDetection", "stopDetection");

            handler.removeCallbacks(this);
            running = false;

            // Hides the icons but keeps them registered, so they blink again after the next
            // startBlinking.
            for (int i = 0; i < icons.size(); ++i) {
                if (icons.get(i) != null) {
                    icons.get(i).setVisibility(View.GONE);
                }
            }
        }

        private void toggleIcons() {
            // All icons share one phase: each toggle gives every icon the same visibility, then
            // flips the phase.
            for (int i = 0; i < icons.size(); ++i) {
                if (icons.get(i) != null) {
                    icons.get(i).setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                }
            }

            blinkOn = !blinkOn;
        }
    }

    /**
     * On the UI thread, a level at or above the threshold counts as motion, for example 0.12 gives
     * 12, which meets a threshold of 10; below it, the callback counts toward the quiet period
     * like onNoMotion.
     */
    @Override
    public void onMotionDetected(final float level, final float[] rectangles) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewInstantMotion))
                        .setVisibility(View.VISIBLE);
                motionLevel = level;

                if (100 * level >= App.getInstance().getMotionThreshold()) {
                    noMotionStart = 0;
                    // Motion clears the quiet clock and feeds the state machine; the siren follows
                    // the level only with sound-on-motion enabled and the phone loud.
                    stateMachine.handleEvent(Event.EVENT_MOTION);

                    if (App.getInstance().getAlarmSettings().isSoundOnMotion() && !phoneSilent && sirenPlayer != null) {
                        sirenPlayer.setLevel(motionLevel);
                    }

                    // Logs at most one record per 3 seconds; lastMotionTime starting at 0 lets the
                    // first motion through.
                    if ((new Date().getTime() - lastMotionTime) > 3000) {
                        Logger.info("ActivityMotionDetection", "time to register motion");
                        lastMotionTime = new Date().getTime();

                        MotionRecord motionRecord = new MotionRecord(lastMotionTime, motionLevel);
                        EventLog.getInstance().addRecord(motionRecord);

                        if (App.getInstance().getMotionSettings().isSavePhotos()) {
                            Logger.info("ActivityMotionDetection", "save motion");

                            if (ContextCompat.checkSelfPermission(ActivityMotionDetection.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                // Save an image only if none was saved in the last 5 seconds
                                if ((new Date().getTime() - lastPhotoTime) > 5000) {
                                    saveCapture(motionRecord);
                                }
                            } else {
                                Toast.makeText(ActivityMotionDetection.this, getString(R.string.permission_denied_storage), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    // The first quiet report starts the clock at 0; for example with quiet at 1
                    // 000 ms, a report at 1 300 ms gives 300, and one at 1 600 ms gives 600, which
                    // sends EVENT_NO_MOTION again on every later quiet report.
                    if (noMotionStart == 0) {
                        noMotionStart = new Date().getTime();
                        noMotionDuration = 0;
                    } else {
                        noMotionDuration = new Date().getTime() - noMotionStart;
                    }

                    if (noMotionDuration >= 500) {
                        stateMachine.handleEvent(Event.EVENT_NO_MOTION);
                    }
                }

                // Rectangles are updated for every report, above or below threshold.
                if (viewOverlay != null) {
                    viewOverlay.setNewMotionRectangles(rectangles);
                }
            }
        });
    }

    /**
     * Shares the quiet clock with below-threshold motion reports, so both kinds of report add up
     * toward the 500 ms limit.
     */
    @Override
    public void onNoMotion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewInstantMotion))
                        .setVisibility(View.INVISIBLE);

                if (noMotionStart == 0) {
                    noMotionStart = new Date().getTime();
                    noMotionDuration = 0;
                } else {
                    noMotionDuration = new Date().getTime() - noMotionStart;
                }

                if ((noMotionDuration >= 500)) {
                    stateMachine.handleEvent(Event.EVENT_NO_MOTION);
                }

                // Mutes the siren level only in surveillance and only with sound alarms enabled.
                if ((stateMachine.getState() == DetectionState.STATE_SURVEILLANCE)
                        && (App.getInstance().isSoundAlarmEnabled() == true)
                        && (sirenPlayer != null)) {
                    sirenPlayer.setLevel(0);
                }

                // Clears only the motion rectangles, unlike clearAll in resetIndicators.
                if (viewOverlay != null) {
                    viewOverlay.clearRectangles();
                }
            }
        });
    }

    /**
     * Releases what each state's entry started: the positioning timer, the alarm sound and its
     * scheduled stop, or the candidate countdown with its siren level.
     */
    @Override
    public void onStateExited(DetectionState state) {
        Logger.debug("ActivityMotionDetection", "stateExited" + state);

        switch (state) {
            case STATE_COUNTDOWN:
                // Clean up counter
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                break;

            case STATE_ALARM:
                // Stop the alarm sound if it was playing
                stopAlarmSound();
                handler.removeCallbacks(alarmStopRunnable);
                break;

            case STATE_ALARM_CANDIDATE:
                // Make sure the motion level is 0 - no sound
                if (sirenPlayer != null) {
                    sirenPlayer.setLevel(0);
                }

                // Stop the countdown period until ALARM
                clearCountdown();
                break;

            default:
                break;
        }
    }

    /**
     * Handles actions that depend on the pair of states; for example, leaving the countdown for
     * surveillance shows the start toast, which a forced jump to null does not.
     */
    @Override
    public void onStateTransition(DetectionState oldState, DetectionState newState) {
        Logger.debug("ActivityMotionDetection", "stateTransition: " + oldState + " -> " + newState);

        switch (oldState) {
            case STATE_ALARM:
                if (newState == DetectionState.STATE_NULL) {
                    // Make sure the alarm sound is stopped
                    if ((App.getInstance().isSoundAlarmEnabled() == true) && (sirenPlayer != null)) {
                        sirenPlayer.pausePlaying();
                    }
                }
                if (newState == DetectionState.STATE_SURVEILLANCE) {
                    // Make sure the motion level is 0 - no sound
                    if ((App.getInstance().isSoundAlarmEnabled() == true) && (sirenPlayer != null)) {
                        sirenPlayer.setLevel(0);
                    }
                }
                break;

            case STATE_COUNTDOWN:
                if (newState == DetectionState.STATE_SURVEILLANCE) {
                    Toast.makeText(getBaseContext(),
                            R.string.motion_detection_started,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case STATE_ALARM_CANDIDATE:
                if ((newState == DetectionState.STATE_NULL) || (newState == DetectionState.STATE_COUNTDOWN)) {
                    // Make sure the alarm sound is stopped
                    stopAlarmSound();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Cancels only the alarm-delay timer and hides its views; the positioning countdown is handled
     * on exiting the countdown state.
     */
    private void clearCountdown() {
        if (triggerTimer != null) {
            triggerTimer.cancel();
            triggerTimer = null;
        }

        ((ProgressBar) ActivityMotionDetection.this.findViewById(R.id.progressBar1))
                .setVisibility(View.INVISIBLE);

        ((TextView) ActivityMotionDetection.this.findViewById(R.id.textView_countdown_numbers))
                .setVisibility(View.INVISIBLE);

        ((ImageView) ActivityMotionDetection.this.findViewById(R.id.imageViewChrono))
                .setVisibility(View.INVISIBLE);
    }

    /**
     * Dispatches each entered state to its setup method; states not listed only get logged.
     */
    @Override
    public void onStateEntered(DetectionState newState) {
        switch (newState) {
            case STATE_NULL:
                enterNullState();
                break;

            case STATE_COUNTDOWN:
                enterCountdownState();
                break;

            case STATE_ALARM:
                enterAlarmState();
                break;

            case STATE_ALARM_CANDIDATE:
                enterTriggerCandidateState();
                break;

            case STATE_SURVEILLANCE:
                enterSurveillanceState();
                break;

            case STATE_SHAKING:
                enterShakingState();
                break;

            default:
                break;
        }

        Logger.debug("ActivityMotionDetection", "stateEntered: " + newState);
    }

    /**
     * Pauses frame detection until surveillance resumes it, clears the overlay and stops the
     * surveillance icon from blinking.
     */
    private void resetIndicators() {
        if (frameProcessor != null) {
            frameProcessor.pauseDetection();
        }

        if (viewOverlay != null) {
            viewOverlay.clearAll();
        }

        iconBlinker.removeIcon(surveillanceImage);
    }
}
