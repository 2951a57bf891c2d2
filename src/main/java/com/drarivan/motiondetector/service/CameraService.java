/*
 * A bound Android service that watches camera frames for motion and runs an alarm state machine.
 * onBind() calls initDetectors(), which builds the StateMachine from five State objects, starts
 * the OpenCV detector and the camera helper, loads the alarm sound in the background and listens
 * for ringer-mode changes. Camera frames go from onFrame() into the detector, whose
 * onMotion()/onNoMotion() callbacks are passed to the active State. The surveillance and
 * alarm-candidate states turn them into state events, while Timer tasks fire the alarm trigger and
 * the return to surveillance. Motion events go to MotionRepository on a single-thread executor,
 * and a taken picture is linked back to the event that asked for it. The stopped flag, set first
 * in onDestroy(), makes the callbacks and timer tasks return early.
 */
package com.drarivan.motiondetector.service;

import app.callback.CameraCallbacks;
import app.callback.FragmentCallbacks;
import app.callback.FrameCallbacks;
import app.capture.CapturePaths;

import org.opencv.core.CvType;

import app.vision.MotionLevel;

import app.camera.CameraXHelperBase;
import app.camera.CaptureResultListener;

import app.motion.Logger;
import app.motion.StateListener;
import app.motion.VolumeController;

import app.motion2.MotionDetector;
import app.motion2.MotionListener;
import app.motion2.OpenCvMotionDetector;

import app.settings.AlarmSettings;
import app.settings.DetectorSettings;
import app.settings.DeviceSettings;

import app.state.State;
import app.state.StateMachine;

import compat.NotificationChannelFactory;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.camera.BaseCameraFragment;
import com.drarivan.motiondetector.db.Motion;
import com.drarivan.motiondetector.db.MotionRepository;
import com.drarivan.motiondetector.ui.activity.service.ServiceStarterActivity;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Mat;

public class CameraService extends Service implements FragmentCallbacks, FrameCallbacks, CameraCallbacks,
        BaseCameraFragment.FragmentViewListener, BaseCameraFragment.CameraViewListener,
        MotionListener
{
    /**
     * Log tag shared by every Logger call in the service and its inner callbacks.
     */
    private static String TAG = CameraService.class.getSimpleName();
    private CameraXHelperBase cameraController;
    protected StateMachine stateMachine = null;
    /**
     * Set to true only in onDestroy() and never reset, so once destroyed, the frame, picture and
     * timer paths that check it do nothing.
     */
    private boolean stopped;
    private AlarmSettings settings;
    /**
     * Pending EVENT_TRIGGER_ALARM timer. enterAlarmCandidateState() replaces it and the candidate
     * state's exit() cancels it.
     */
    private Timer alarmCandidateTimer = null;
    private Timer surveillanceTimer = null;
    /**
     * Start of the current no-motion run in ms; 0 means no run is being timed. Each motion frame
     * resets it to 0.
     */
    private long noMotionSince = 0;
    /**
     * Last computed motion level; handleNoMotion() sets it to -1, so an alarm entered right after
     * a no-motion call records -1.
     */
    private float motionLevel;
    private DetectorSettings detectionSettings;
    private DeviceSettings cameraSettings;
    /**
     * Event waiting for its picture. captureImage() sets it and onPictureSaved() reads it, so a
     * second capture before the first save replaces it.
     */
    private Motion pendingMotionEvent;
    private long lastSaveTime;
    private String lastSavedPath;
    /**
     * Updated only by ringerReceiver; false until that receiver runs.
     */
    private boolean phoneSilent;
    private AudioManager audioManager = null;
    private VolumeController alarmPlayer;
    /**
     * Time of the last motion written to the database. Starting at 0 means the first motion frame
     * is always recorded.
     */
    private long lastMotionTime;
    private BroadcastReceiver ringerReceiver;
    private final IBinder binder = new LocalBinder();
    /**
     * The single bound client, or null; every call on it is null-checked because
     * unregisterClient() can clear it at any time.
     */
    private ServiceClient client;
    /**
     * Read without locking in onFrame() and onDestroy(); volatile makes the instance written in
     * initDetectors() visible to whichever thread delivers those callbacks.
     */
    private volatile MotionDetector detector;
    /**
     * The lifecycle the camera is bound to; onDestroy() moves it to destroyed, which unbinds the
     * camera.
     */
    private ServiceLifecycleOwner lifecycleOwner;
    /**
     * Runs the database inserts one after another off the calling thread; shut down in
     * onDestroy().
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    /**
     * Callbacks to the bound UI. Some of them run on Timer threads, because timer tasks drive
     * state changes whose enter() methods call onStateChanged().
     */
    public static interface ServiceClient {
        void onMotionDetected();
        void onMotionEnded();
        void onImageSaved(Uri uri);
        void onError(String error);
        void onAlarmStarted();
        void onAlarmStopped();
        void onStateChanged(StateMachine.StateType state);
        void onDetectorRunningChanged(boolean isRunning);
        void setAlarmActive(boolean value);
        void onCaptureResult(boolean success);
    }

    /**
     * Hands the service instance to a client in the same process, which then calls
     * registerClient() on it.
     */
    public class LocalBinder extends Binder {
        public CameraService getService() {
            return CameraService.this;
        }
    }

    /**
     * Ignores frames while the alarm runs, since enterAlarmState() pauses the detector; it is left
     * only when surveillanceTimer sends EVENT_START_SURVEILLANCE.
     */
    private State alarmState = new State(StateMachine.StateType.STATE_ALARM) {
        @Override
        public void enter() {
            Logger.warn(TAG, "in stateStrategyAlarm");
            showNotification("Alarm started");
            if (client != null){
                client.onStateChanged(StateMachine.StateType.STATE_ALARM);
            }

            enterAlarmState();
        }

        @Override
        public void exit() {
            // Mutes the alarm volume and clears the client's alarm flag on every exit from the
            // alarm.
            stopAlarm();
            showNotification("Alarm stopped");
        }

        @Override
        public void onFrame(Mat frame) {
        }

        @Override
        public void onNoMotion() {
        }
    };

    /**
     * Keeps processing frames while the alarm delay runs, so continued motion or a long enough
     * quiet period can still move the machine on before the timer fires.
     */
    private State alarmCandidateState = new State(StateMachine.StateType.STATE_ALARM_CANDIDATE) {

        @Override
        public void enter() {
            Logger.warn(TAG, "in stateStrategyAlarmCandidate");

            if (client != null){
                client.onStateChanged(StateMachine.StateType.STATE_ALARM_CANDIDATE);
            }

            enterAlarmCandidateState();
        }

        @Override
        public void exit() {
            // Silences the motion sound and cancels the trigger timer, so leaving this state
            // before the delay ends does not fire a late EVENT_TRIGGER_ALARM.
            if (alarmPlayer != null) {
                alarmPlayer.setTargetVolume(0f);
            }
            cancelAlarmCandidateTimer();
        }

        @Override
        public void onFrame(Mat frame) {
            handleMotionFrame(frame);
        }

        @Override
        public void onNoMotion() {
            handleNoMotion();
        }
    };


    /**
     * Idle state: entering it pauses the detector, stops recording and pauses the player. It is
     * also where onDestroy() sends the machine.
     */
    private State initialState = new State(StateMachine.StateType.STATE_INITIAL) {
        @Override
        public void enter() {
            Logger.warn(TAG, "in stateStrategyInitial");
            if (client != null){
                client.onStateChanged(StateMachine.StateType.STATE_INITIAL);
            }

            stopDetectors();
            // During onDestroy() stopped is already true, so stopAlarm() returns at once and only
            // the detector pause and pausePlaying() take effect.
            stopAlarm();
            Logger.warn(TAG, "mVolumeContr.pausePlaying() is called");
            if (alarmPlayer != null) {
                alarmPlayer.pausePlaying();
            }
        }
        @Override
        public void exit() {
            Logger.warn(TAG, "in stateStrategyInitial" + "::exiting");
        }

        @Override
        public void onFrame(Mat frame) {

        }
        @Override
        public void onNoMotion() {
        }
    };



    /**
     * Silences everything and tells the client motion and alarm are over. Nothing here resumes
     * detection; that happens only when surveillanceState is entered again.
     */
    private State shakingState = new State(StateMachine.StateType.STATE_SHAKING) {
        @Override
        public void enter() {
            Logger.warn(TAG, "in stateStrategyShaking");
            Logger.warn(TAG, "stateEnteredShake()");

            if (client != null) {
                client.onStateChanged(StateMachine.StateType.STATE_SHAKING);
            }

            // as soon as shaking happens, immediately stop detectors
            stopDetectors();
            if (alarmPlayer != null) {
                alarmPlayer.setTargetVolume(0f);
            }

            if (client != null) {
                client.onMotionEnded();
            }

            if (client != null) {
                client.setAlarmActive(false);
            }


        }
        @Override
        public void exit() {
            Logger.warn(TAG, "in stateStrategyShaking" + "::exiting");
        }

        @Override
        public void onFrame(Mat frame) {

        }
        @Override
        public void onNoMotion() {
        }
    };

    /**
     * Entering surveillance resumes the detector, so every path back from the alarm, candidate or
     * shaking state restarts frame processing.
     */
    private State surveillanceState = new State(StateMachine.StateType.STATE_SURVEILLANCE) {
        @Override
        public void enter() {
            Logger.warn(TAG, "in stateStrategySurveillance::entering");

            resumeDetectors();
            if (client != null) {
                client.setAlarmActive(false);
            }


            if (client != null){
                client.onStateChanged(StateMachine.StateType.STATE_SURVEILLANCE);
            }

            // The camera start notification is posted only when the machine reports STATE_INITIAL
            // at this point; from any other reported state no notification is shown.
            if (stateMachine.getCurrentState().getType() == StateMachine.StateType.STATE_INITIAL) {
                // try to create message with frontal or rear camera
                try {
                    // If the string lookup or formatting throws, the notification falls back to
                    // the header text alone.
                    String camera = cameraSettings.isCameraIdOne() ? getString(R.string.rear_camera)
                            : getString(R.string.front_camera);
                    String result = String.format(getString(R.string.camera_used), camera);
                    showNotification(getString(R.string.init_notification_header) + " " + result);
                } catch (Exception e) {
                    showNotification(getString(R.string.init_notification_header));
                    e.printStackTrace();
                }
            }


        }

        @Override
        public void exit() {
            Logger.warn(TAG, "in stateStrategySurveillance" + "::exiting");
        }

        @Override
        public void onFrame(Mat frame) {
            handleMotionFrame(frame);
        }

        @Override
        public void onNoMotion() {
            handleNoMotion();
        }
    };

    /**
     * Forwards capture-helper events to the client, each mapped to exactly one ServiceClient call;
     * with no client registered they are dropped.
     */
    CaptureResultListener captureCallbacks = new CaptureResultListener() {
        @Override
        public void onNoCameraFound() {
            if (client != null) {
                client.onAlarmStarted();
            }
        }


        @Override
        public void onCaptureReady() {
            if (client != null) {
                client.onAlarmStopped();
            }
        }

        @Override
        public void onCaptureError(String message) {
            if (client != null) {
                client.onError(message);
            }
        }

        @Override
        public void onVideoSaved(Uri uri) {
            if (client != null) {
                client.onImageSaved(uri);
            }
        }
    };


    /**
     * The channel id must match the one created in createNotificationChannel(), or on API 26+ the
     * notification is not shown.
     */
    private Notification buildNotification(String text) {
        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, ServiceStarterActivity.class);
        // Request code 0 with the same intent, so each notification reuses one PendingIntent to
        // ServiceStarterActivity.
        PendingIntent contentIntent;
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there; older versions get no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }

        // Set the info for the views that show in the notification panel.
        Notification notification = new  NotificationCompat.Builder(this, "com.drarivan.motiondetector.cameraservice")
                .setContentTitle(getString(R.string.notification_header))  // the label of the entry
                .setContentText(text)  // the contents of the entry
                .setSmallIcon(R.drawable.ic_android)  // the icon of the entry
                .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        return notification;
    }


    /**
     * Creates the channel that buildNotification() and startForeground() post to; the id string
     * must stay identical in both places.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+.
        // Note that it is okay to call createNotificationChannel() repeatedly;
        // this will not result in duplicate Notification Channels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = "com.drarivan.motiondetector.cameraservice";
            CharSequence name = "Foreground Service Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = NotificationChannelFactory.create(id, name, importance);
            channel.setLightColor(android.graphics.Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Handles one motion frame: computes the level, sends EVENT_MOTION, fades the motion sound,
     * and at most every 3 s records an event and perhaps a picture.
     */
    private void handleMotionFrame(Mat frame) {
        if (stopped) {
            return;
        }

        float level = motionLevel = MotionLevel.compute(frame);
        // Ends any no-motion run being timed, so the 500 ms count in handleNoMotion() restarts
        // after each motion frame.
        noMotionSince = 0;
        // The event is sent before the state is read, so the checks below see the state after the
        // transition.
        stateMachine.handleEvent(StateMachine.StateEvent.EVENT_MOTION);

        if (stateMachine.getState() == StateMachine.StateType.STATE_ALARM) {
            Logger.error(TAG, "in onMotionDetectedInCurrentFrame, motion when alarm");
        }

        //fade in / fade out volume depending on motion level
        if (stateMachine.getState() != StateMachine.StateType.STATE_ALARM) {
            if (detectionSettings.isMotionSoundOn()) {
                VolumeController player = alarmPlayer;
                if (player != null) {
                    player.resumePlaying();
                    // The player's target volume follows the computed level while not in the
                    // alarm, so stronger motion makes the motion sound louder.
                    player.setTargetVolume(level);
                }
            }
        }

        // Rate limit, e.g. lastMotionTime 10000: a frame at 12000 (2000 ms later) is not recorded,
        // one at 13500 is, and lastMotionTime becomes 13500.
        if ((new Date().getTime() - lastMotionTime) > 3000) {
            Logger.warn(TAG, "time to register motion");
            lastMotionTime = new Date().getTime();

            // Record the motion event in the database
            final Motion event = new Motion(lastMotionTime, motionLevel);
            // The single-thread executor keeps inserts in submit order and off the frame thread.
            dbExecutor.execute(new Runnable() {
                public void run() {
                    MotionRepository.getInstance(getApplicationContext()).insertEvent(event);
                }
            });

            if (detectionSettings.isSavePicturesOnMotion()) {
                Logger.warn(TAG, "save motion");

                // lastSaveTime is set only in onPictureSaved(), so a failed capture does not hold
                // off the next try. A successful save blocks new pictures for 5000 ms.
                if ((new Date().getTime() - lastSaveTime) > 5000) {
                    // Above API 28 no storage permission is needed; on API 28 and below
                    // WRITE_EXTERNAL_STORAGE must be granted, or only a notification is shown.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        Logger.warn(TAG, "calling captureImage");
                        captureImage(event);
                    } else {
                        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (perm == PackageManager.PERMISSION_GRANTED) {
                            Logger.warn(TAG, "calling captureImage");
                            captureImage(event);
                        } else {
                            showNotification(getString(R.string.permission_denied));
                        }
                    }
                }

            }
        }

        if (client != null) {
            client.onMotionDetected();
        }
    }

    /**
     * Handles a no-motion report: the first call starts timing, and EVENT_NO_MOTION is sent only
     * once no motion has lasted at least 500 ms.
     */
    private void handleNoMotion() {
        if (stopped) {
            return;
        }

        motionLevel = -1f;

        if (client != null) {
            client.onMotionEnded();
        }

        // E.g. first call at 1000 sets noMotionSince to 1000; a call at 1300 (300 ms) sends
        // nothing, one at 1600 (600 ms) sends EVENT_NO_MOTION, as does every later call until
        // motion returns.
        if (noMotionSince == 0) {
            noMotionSince = new Date().getTime();
        } else {
            long duration = new Date().getTime() - noMotionSince;
            if (duration >= 500) {
                stateMachine.handleEvent(StateMachine.StateEvent.EVENT_NO_MOTION);
            }
        }

        // Mutes the motion sound only in surveillance; the candidate and alarm states manage
        // volume in their own enter/exit code.
        if (stateMachine.getState() == StateMachine.StateType.STATE_SURVEILLANCE) {
            if (detectionSettings.isMotionSoundOn()) {
                VolumeController player = alarmPlayer;
                if (player != null) {
                    player.setTargetVolume(0f);
                }
            }
        }
    }

    /**
     * Called from onBind(). Settings are loaded first because the state machine, the detector, the
     * camera helper and the sound task all read them.
     */
    private void initDetectors() {

        settings = AlarmSettings.getInstance(this);
        detectionSettings = DetectorSettings.getInstance(this);
        cameraSettings = DeviceSettings.getInstance(this);

        // The machine gets all five states plus the alarm-on setting at construction and starts
        // with none of the camera work running.
        stateMachine = new StateMachine(alarmState, alarmCandidateState, initialState, shakingState, surveillanceState,
                settings.isAlarmOn());

        StateListener stateListener = new StateListener() {
            @Override
            public void onStateChanged(boolean isRunning) {
                Logger.warning(TAG, "in IDetectorStateDelegate::onDetectorStateChanged, isRunning: " + isRunning);

                if (client != null) {
                    client.onDetectorRunningChanged(isRunning);
                }
            }
        };


        // The detector is resumed before the camera is created, so frames from onFrame() are
        // processed from the start.
        detector = new OpenCvMotionDetector(this, detectionSettings.getResolution(), detectionSettings.getPixDifThreshold(),
                detectionSettings.getMotionAreaThreshold(), stateListener, null);
        detector.resume();


        // The owner moves from CREATED to STARTED before the camera helper binds to it, so the
        // camera can run as soon as it is created.
        lifecycleOwner = new ServiceLifecycleOwner();
        // mark as started
        lifecycleOwner.markStarted();

        // The service itself is passed for each callback interface it implements, so camera, frame
        // and view events all come back here.
        cameraController = CameraXHelperBase.create(this, cameraSettings.isCameraIdOne(),
                this, this, this, this, this, captureCallbacks, detectionSettings.isVideoRecordingEnabled(),
                lifecycleOwner, false, null);

        // create alarm player
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MediaPlayer mediaPlayer;
            @Override
            protected Void doInBackground(Void... params) {
                // && binds tighter than ||, so the built-in sound is used when (API ≤ 28 and no
                // READ_EXTERNAL_STORAGE) or no custom sound is selected or the custom sound string
                // is empty.
                if (
                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                                ContextCompat.checkSelfPermission(CameraService.this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED ||
                                !settings.isCustomSoundSelected() ||
                                settings
                                        .getCustomSound()
                                        .isEmpty()) {
                    mediaPlayer = MediaPlayer.create(
                            CameraService.this,
                            settings.getAlarmSound());
                } else {
                    mediaPlayer = MediaPlayer.create(
                            CameraService.this,
                            Uri.parse(settings.getCustomSound()));
                    // A custom URI that MediaPlayer cannot open returns null, so the built-in
                    // sound is tried instead.
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer.create(
                                CameraService.this,
                                settings.getAlarmSound());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                Logger.warning(TAG, "onPostExecute mMediaPlayerToBeCreated: " + mediaPlayer);

                if (mediaPlayer != null) {
                    // If the service was destroyed while loading, the player is released instead
                    // of started.
                    if (!stopped) {
                        mediaPlayer.setLooping(true);
                        alarmPlayer = new VolumeController(mediaPlayer);
                        alarmPlayer.start();
                    } else {
                        Logger.warning(TAG, "MediaPlayer was stopped while preparing");
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }

            }
        };
        task.execute();


        // Must be set before the receiver is registered, because onReceive() reads the ringer mode
        // through it.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Both silent and vibrate ringer modes count as silent. This also suppresses the shutter
        // sound in onPictureSaved().
        ringerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "RINGER_MODE_CHANGED_ACTION, " + audioManager.getRingerMode());
                phoneSilent = isPhoneSilent();
                if (alarmPlayer != null) {
                    alarmPlayer.setPhoneSilent(phoneSilent);
                }
                Logger.debug(TAG, "mIsPhoneSilent: " + phoneSilent);

            }
        };

        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Registered here and unregistered in onDestroy(); the receiver copies the silent state
        // into the player as well as into phoneSilent.
        registerReceiver(ringerReceiver, filter);
    }


    private boolean isPhoneSilent() {
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * Pauses frame analysis and stops any running recording; used when entering the initial,
     * shaking and alarm states.
     */
    private void stopDetectors() {

        if (detector != null) {
            detector.pause();
        }

        if (cameraController != null
                && cameraController.getVideoCaptureControl().isRecording()) {
            cameraController.getVideoCaptureControl().stopRecording();
        }
    }

    private void resumeDetectors() {
        Logger.warn(TAG, "in resumeDetectors");
        if (detector != null) {
            detector.resume();
        }
    }

    /**
     * Returns early while a recording runs, so repeated motion frames do not restart it. On API 28
     * and below it needs WRITE_EXTERNAL_STORAGE.
     */
    private void startVideoCapture() {
        if (cameraController != null
                && cameraController.getVideoCaptureControl().isRecording()) {
            Logger.warn(TAG, "already capturing video, returning");
            return;
        }

        Logger.debug(TAG, "1015");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            Logger.debug(TAG, "startVideoCapture");
            cameraController.getVideoCaptureControl().startRecording();
        }
    }



    /**
     * Runs on entry to the alarm state: pauses detection, records the alarm event, perhaps takes a
     * picture, plays or mutes the alarm, and schedules the return to surveillance.
     */
    private void enterAlarmState() {
        Logger.warn(TAG, "in stateEnteredAlarm()");
        // The detector is paused even when stopped is true, before the early return.
        stopDetectors();

        if (stopped) return;

        if (client != null) {
            client.setAlarmActive(true);
        }

        if (client != null) {
            client.onMotionEnded();
        }

        // The event carries motionLevel, which is -1 if the last call before the alarm was
        // handleNoMotion().
        final Motion event = new Motion(new Date().getTime(), motionLevel);
        Logger.warn(TAG, "stateEnteredAlarm 1767");
        dbExecutor.execute(new Runnable() {
            public void run() {
                MotionRepository.getInstance(CameraService.this.getApplicationContext()).insertEvent(event);
            }
        });

        //whether to write image to storage
        if (settings.isCapturePictureOnAlarm()) {
            Logger.warn(TAG, "stateEnteredAlarm 1769");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                Logger.warn(TAG, "calling captureImage");
                captureImage(event);
            } else {

                int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (perm == PackageManager.PERMISSION_GRANTED) {
                    Logger.warn(TAG, "calling captureImage");
                    captureImage(event);
                } else {
                    showNotification(getString(R.string.permission_denied));
                    if (client != null) {
                        client.onCaptureResult(false);
                    }
                }
            }
        }

        //whether to startPlaying alarm sound
        if( settings.isAlarmSoundEnabled() && alarmPlayer != null ) {
            // Plays the full alarm only when sound is enabled and the player has finished loading;
            // otherwise the volume is forced to 0.
            alarmPlayer.playFullAlarm();
            Logger.warn(TAG, "playFullAlarm: ");
        }
        else {
            if( alarmPlayer != null ) {
                alarmPlayer.setTargetVolume( 0f );
            }
        }

        //set timer for exiting this state
        if (surveillanceTimer != null) {
            surveillanceTimer.cancel();
        }
        surveillanceTimer = new Timer();
        surveillanceTimer.schedule (new TimerTask() {
            @Override
            public void run() {
                Logger.warn(TAG, "onFinish 653");
                // A timer that fires after onDestroy() has begun sends no event.
                if (stopped) return;
                stateMachine.handleEvent(StateMachine.StateEvent.EVENT_START_SURVEILLANCE);
            }
        }, settings.getAlarmDurationSeconds() * 1000 );
    }

    /**
     * Cancels the candidate timer and the alarm-state timer (surveillanceTimer).
     */
    private void cancelTimers() {
        // Called from onDestroy() before the machine is jumped to initial, so no timer task can
        // send events during shutdown.
        if( alarmCandidateTimer != null ) {
            alarmCandidateTimer.cancel();
            alarmCandidateTimer = null;
        }

        if( surveillanceTimer != null ) {
            surveillanceTimer.cancel();
            surveillanceTimer = null;
        }
    }

    private void cancelAlarmCandidateTimer() {
        if( alarmCandidateTimer != null ) {
            alarmCandidateTimer.cancel();
            alarmCandidateTimer = null;
        }
    }


    /**
     * Mutes the volume instead of stopping the player, so the looping player stays ready for the
     * next alarm.
     */
    private void stopAlarm() {
        if (stopped) return;

        if (alarmPlayer != null) {
            alarmPlayer.setTargetVolume(0f);
        }

        if (client != null) {
            client.setAlarmActive(false);
        }
    }


    /**
     * Uses id 1003, the same id passed to startForeground(), so each call replaces the text of the
     * foreground notification.
     */
    private void showNotification(String text) {
        Notification notification = buildNotification(text);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1003, notification);
    }

    /**
     * Detector callback for a frame with motion; only the surveillance and candidate states act on
     * it, and the others ignore the frame.
     */
    @Override
    public void onMotion(Mat frame) {
        if (stopped) return;

        // A video recording starts on any motion when motion notification is on, in every state.
        // It is stopped again in onNoMotion().
        if (detectionSettings.isVideoRecordingEnabled()) {
            startVideoCapture();
        }

        // Dispatches to the active State, so the state machine chooses whether the frame counts as
        // motion.
        stateMachine
                .getActiveState()
                .onFrame(frame);

    }

    @Override
    public void onOverlayClicked(View view) {
    }

    /**
     * Does nothing when no camera helper exists. The event is kept so onPictureSaved() can attach
     * the picture's uri to it.
     */
    public void captureImage(Motion event) {
        Logger.warn(TAG, "captureImage begins");
        if (cameraController != null) {
            pendingMotionEvent = event;

            // Each capture gets a fresh path from CapturePaths.
            String fullPath = CapturePaths.nextCapturePath();
            cameraController.takePicture(fullPath);
        }
    }

    /**
     * Shows the helper's message as the notification text and reports failure to the client.
     */
    @Override
    public void onPictureFailed(String message) {
        showNotification(message);
        if (client != null) {
            client.onCaptureResult(false);
        }
    }

    @Override
    public void onCloseClicked(View view) {
    }

    /**
     * Keeps one client, replacing any earlier one, and replays the current state to it. onBind()
     * must have run first, because stateMachine is read here.
     */
    public void registerClient(ServiceClient client) {
        this.client = client;

        Logger.debug(TAG, "service client is registered");
        if (stateMachine.getState() == StateMachine.StateType.STATE_SURVEILLANCE) {
            this.client.onStateChanged(StateMachine.StateType.STATE_SURVEILLANCE);
        }

        if (stateMachine.getState() == StateMachine.StateType.STATE_ALARM) {
            this.client.onStateChanged(StateMachine.StateType.STATE_ALARM);
        }

        if (stateMachine.getState() == StateMachine.StateType.STATE_INITIAL) {
            this.client.onStateChanged(StateMachine.StateType.STATE_INITIAL);
        }

        // Each listed state type gets exactly one onStateChanged() call; any other state type gets
        // none.
        if (stateMachine.getState() == StateMachine.StateType.STATE_UNDEFINED) {
            this.client.onStateChanged(StateMachine.StateType.STATE_UNDEFINED);
        }

        if (stateMachine.getState() == StateMachine.StateType.STATE_ALARM_CANDIDATE
                || stateMachine.getState() == StateMachine.StateType.STATE_SHAKING) {
            this.client.onStateChanged(stateMachine.getState());
        }
    }

    /**
     * Any earlier candidate timer is cancelled first, so at most one EVENT_TRIGGER_ALARM is
     * pending. The delay is getAlarmDelaySeconds() × 1000 ms, e.g. 3 → 3000 ms.
     */
    void enterAlarmCandidateState()
    {
        // Logged under the "StateMachine" tag, not TAG.
        Logger.warn("StateMachine", "stateEnteredAlarmCandidate()");

        if( stopped ) return;

        cancelAlarmCandidateTimer();

        // Used only to log how long the timer actually took.
        final long startTime = new Date().getTime();

        alarmCandidateTimer = new Timer();
        alarmCandidateTimer.schedule( new TimerTask() {
            @Override
            public void run() {
                Logger.warn("StateMachine", "onFinish() after " + (new Date().getTime() - startTime) + " msecs");
                Logger.warn("StateMachine", "x: " + settings.getAlarmDelaySeconds() * 1000);
                // Runs on the Timer thread, so the alarm state's enter() and its client calls also
                // run there.
                stateMachine.handleEvent(StateMachine.StateEvent.EVENT_TRIGGER_ALARM);
            }
        }, settings.getAlarmDelaySeconds() * 1000 );
    }

    /**
     * Takes a picture on demand with a level of 1 and applies the same storage-permission rule as
     * the motion paths; a refusal is reported to the client as a failed capture.
     */
    public void testCapture() {
        Logger.debug(TAG, "testCapture");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Logger.warn(TAG, "calling captureImage");
            captureImage(new Motion(new Date().getTime(), 1f));
        } else {

            int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                Logger.warn(TAG, "calling captureImage");
                captureImage(new Motion(new Date().getTime(), 1f));
            } else {
                showNotification(getString(R.string.permission_denied));
                if (client != null) {
                    client.onCaptureResult(false);
                }
            }
        }
    }

    /**
     * After this, every client callback is skipped until registerClient() is called again.
     */
    public void unregisterClient() {
        Logger.debug(TAG, "unregister");

        client = null;
    }

    @Override
    public void onCamerasDetected(boolean hasBack, boolean hasFront) {
    }

    /**
     * This is the only place that moves the machine out of the initial state. It acts only when
     * the helper reports the camera bound and the service is not stopped.
     */
    @Override
    public void onCameraOpened(boolean backCamera, boolean isBound) {
        Logger.debug(TAG, "in onCameraOpened");
        if (!isBound) {
            return;
        }

        if (stopped) return;
        showNotification(getString(R.string.init_notification_startsurveillance));

        stateMachine.handleEvent(StateMachine.StateEvent.EVENT_START_SURVEILLANCE);
    }

    @Override
    public void onPictureSaved(String fullPath, Uri uri) {
        Logger.debug(TAG,"in onPictureTaken(), fullPath: " + fullPath + ", uri: " + uri);
        if( stopped ) return;

        // Links the saved picture to the event that requested it: the event, now carrying the
        // picture's uri, is handed to insertEvent again.
        if( pendingMotionEvent != null ) {
            pendingMotionEvent.uri = uri.toString();
            final Motion event = pendingMotionEvent;
            dbExecutor.execute(new Runnable() {
                public void run() {
                    MotionRepository.getInstance(getApplicationContext()).insertEvent(event);
                }
            });
        }

        // Starts the 5000 ms hold-off checked in handleMotionFrame(); only a successful save sets
        // it.
        lastSaveTime = new Date().getTime();

        // Asks the media scanner to index the saved file so it shows up in media queries; the
        // callback only logs.
        MediaScannerConnection.scanFile(CameraService.this, new String[]{
                                new File(uri.getPath()).getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.warn(TAG, "Scanned path "+path+":");
                        Logger.warn(TAG, "-> uri="+uri);
                    }
        });

        lastSavedPath = fullPath;
        Logger.warn(TAG, "lastSavedMotionPicturePath: " + lastSavedPath);

        showNotification(getString(R.string.picture_captured));

        // Keeps the path of the last picture under a fixed preferences key; commit() writes it
        // synchronously on this thread.
        SharedPreferences.Editor editor = getSharedPreferences("prefs_last_saved_path", MODE_PRIVATE).edit();
        editor.putString("keyLastSavedMotionPicturePath", lastSavedPath);
        editor.commit();

        // The shutter sound plays only when the ringer is neither silent nor vibrate.
        if( ! phoneSilent ) {
            MediaActionSound sound = new MediaActionSound();
            sound.play(MediaActionSound.SHUTTER_CLICK);
        }

        if(client != null) {
            client.onCaptureResult(true);
        }
    }

    /**
     * Initializes detection on bind and returns the LocalBinder that clients use to reach the
     * service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "in onBind");

        initDetectors();
        return binder;
    }

    /**
     * The order matters: stopped is set first so in-flight callbacks and timer tasks return early,
     * then timers are cancelled before the machine is sent to initial and shut down.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "in CameraService::onDestroy");
        stopped = true;
        cancelTimers();
        if(stateMachine != null) {
            stateMachine.handleEvent(StateMachine.StateEvent.EVENT_SYSTEM_JUMP_TO_INITIAL);
            stateMachine.shutdown();
        }

        // The player is stopped and interrupted, then cleared, so later code that checks
        // alarmPlayer for null finds it gone.
        if( alarmPlayer != null ) {
            VolumeController player = alarmPlayer;
            player.stopLooper();
            player.interrupt();
            alarmPlayer = null;
        }

        MotionDetector activeDetector = detector;
        if (activeDetector != null) {
            activeDetector.stop();
            activeDetector.pause();
        }

        if (ringerReceiver != null) {
            unregisterReceiver(ringerReceiver);
            ringerReceiver = null;
        }

        if (lifecycleOwner != null) {
            // Moving the lifecycle to DESTROYED is what unbinds the camera from the helper.
            lifecycleOwner.markDestroyed();
        }
        // shutdown() still runs inserts already queued, but rejects new ones.
        dbExecutor.shutdown();

        super.onDestroy();

        stopSelf();
    }

    /**
     * On API 26+ the channel must exist before startForeground() posts to it. The extra
     * "inputExtra" becomes the notification text, which is null if the extra is absent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        String inputExtra = intent.getStringExtra("inputExtra");
        Notification notification = buildNotification(inputExtra);
        startForeground(1003, notification);


        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Detector callback for a frame without motion: stops any recording started in onMotion(),
     * then lets the active state decide.
     */
    @Override
    public void onNoMotion() {
        if (stopped) return;

        if (cameraController != null && cameraController.getVideoCaptureControl().isRecording()) {
            cameraController.getVideoCaptureControl().stopRecording();
        }

        stateMachine.getActiveState().onNoMotion();
    }

    /**
     * Wraps each camera frame in a new single-channel height × width Mat and submits it; frames
     * arriving before initDetectors() creates the detector are dropped.
     */
    @Override
    public void onFrame(byte[] nv21ByteArray, int width, int height) {
        if (detector != null) {
            // The Mat covers height × width bytes, the size of the luma plane that opens an NV21
            // buffer, e.g. 640×480 → 307200 bytes of a 460800-byte buffer.
            Mat mat = new Mat(height, width, CvType.CV_8UC1);
            mat.put(0, 0, nv21ByteArray);

            detector.submitFrame(mat);
        }
    }

    @Override
    public void onCameraViewCreated() {
        Logger.debug(TAG, "in onFragmentViewCreated");
    }

    @Override
    public void onCameraViewClicked(View view) {
    }

    @Override
    public void onToggleCameraClicked(View view) {
    }

    static {
        Log.d("product", "  OpenCVLoader.initDebug(), working.");

        // Loads the native library once when the class is loaded; a failure is only logged, so the
        // class still loads without it.
        try {
            System.loadLibrary("hello-jni");
            Log.d("product", "  System.loadLibrary, working.");

        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            Log.e("product", "  System.loadLibrary, not working: ");
        }
    }
}
