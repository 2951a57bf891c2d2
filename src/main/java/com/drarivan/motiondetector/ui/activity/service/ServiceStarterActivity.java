/*
 * Drives the motion detector's foreground camera service from a control panel: starting, stopping
 * and binding to it, and mirroring its callbacks into views. The start button runs
 * StartClickListener, which either starts the service or asks through one of the two permission
 * launchers, whose results start it once granted. While started, the activity polls every three
 * seconds, binds when the service runs but no binding exists, and sets the start and stop buttons
 * to match. Once connected it registers itself as the service's client, and each callback posts
 * its view change with runOnUiThread. serviceBound and bindPending decide what must later be
 * unbound.
 */
package com.drarivan.motiondetector.ui.activity.service;

import app.databinding.ControlPanelBinding;
import app.motion.Logger;
import app.motion.StoragePaths;
import app.motion.ToastFactory;
import app.permission.ActivityPermissionHandler;
import app.permission.PermissionHandler;
import app.settings.DetectorSettings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.state.StateMachine;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.service.CameraService;

import app.listener.MessageListener;

import animation.StateAnimator;

import java.io.File;
import java.util.Map;

public class ServiceStarterActivity extends AppCompatActivity implements CameraService.ServiceClient {

    private static final String TAG = "ServiceStarterActivity";

    /**
     * Set from the LocalBinder in onServiceConnected; every use checks serviceBound first, because
     * the reference itself stays set after unbinding.
     */
    CameraService cameraService;

    /**
     * True only between onServiceConnected and the next unbind or disconnect; the poller binds
     * only while it is false, and the stop, clear and onStop paths unregister and unbind only
     * while it is true.
     */
    boolean serviceBound = false;

    /**
     * Set while the poller's bindService waits for onServiceConnected, so onStop can release it.
     */
    boolean bindPending = false;

    /**
     * Same view as binding.previewImage, hidden at creation; the motion callbacks then toggle it
     * through the binding.
     */
    private ImageView statusView;

    /**
     * Animates binding.rightIcon on the shared handler; started and stopped from
     * onDetectorRunningChanged, and also stopped on pause and by the stop button.
     */
    protected StateAnimator stateAnimator;

    /**
     * Created on the main thread in onCreate, so runnables posted to it, such as statusPoller, run
     * there and may touch views directly.
     */
    private Handler handler;

    /**
     * Package-visible so StartClickListener and the retry listeners can request permissions
     * through it; both launcher callbacks feed each result back into it before checking grants.
     */
    PermissionHandler permissionHelper;

    ControlPanelBinding binding;


    /**
     * mkdirs also creates missing parent directories; a failure is only logged, so
     * StartClickListener goes on to start the service either way.
     */
    final void createDataDirectory() {
        File mediaDir = StoragePaths.baseDirectory;

        if (!mediaDir.exists()) {
            Logger.debug(TAG, mediaDir + " does not exist");
            if (mediaDir.mkdirs()) {
                Logger.debug(TAG, mediaDir + " created");
            } else {
                Logger.debug(TAG, "cannot create dir " + mediaDir);
            }
        } else {
            Logger.debug(TAG, mediaDir + " exists");
        }
    }


    /**
     * Matches the fully qualified class name against every running service the ActivityManager
     * reports; Integer.MAX_VALUE puts no cap on the list. Called by the poller every three
     * seconds, in onStart, by the stop button and by StartClickListener, so its answer drives the
     * button states.
     */
    final boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Service callback; the view change is posted with runOnUiThread because views may only be
     * changed on the main thread, and it runs at once if already there.
     */
    @Override
    public void onMotionDetected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.previewImage.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * INVISIBLE rather than GONE keeps the preview's space in the layout, so the panel does not
     * shift as motion starts and ends.
     */
    @Override
    public void onMotionEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.previewImage.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Shows leftIcon while the alarm is active and hides it, keeping its space, otherwise.
     */
    @Override
    public void setAlarmActive(boolean active) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    binding.leftIcon.setVisibility(View.VISIBLE);
                } else {
                    binding.leftIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
    }


    /**
     * ContextCompat uses startForegroundService from API 26 and plain startService before that;
     * the intent carries an "inputExtra" text for the service.
     */
    public void startCameraService() {
        Intent serviceIntent = new Intent(this, CameraService.class);
        serviceIntent.putExtra("inputExtra", "Motion Detector Foreground Service");

        // Start the service as a foreground service
        ContextCompat.startForegroundService(this, serviceIntent);
    }


    /**
     * stopService only ends the started state; a service that is still bound stays alive until
     * unbound, which is why the stop button unbinds before calling this.
     */
    public void stopCameraService() {
        Intent serviceIntent = new Intent(this, CameraService.class);

        // Stop the service
        stopService(serviceIntent);
    }

    /**
     * Runs or halts the right-icon animation to follow the detector's running state.
     */
    @Override
    public void onDetectorRunningChanged(boolean isRunning) {
        Logger.debug(TAG, "::onDetectorStateChanged, isRunning: " + isRunning);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isRunning) stateAnimator.start();
                else stateAnimator.stop();
            }
        });
    }

    /**
     * Shows a short OK or NOK toast for the reported capture result.
     */
    @Override
    public void onCaptureResult(boolean result) {
        Logger.debug(TAG, "onImageCaptured" + result);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (result) {
                    ToastFactory.createSafeToast(ServiceStarterActivity.this, "Image capture OK",
                            Toast.LENGTH_SHORT).show();
                } else {
                    ToastFactory.createSafeToast(ServiceStarterActivity.this, "Image capture NOK",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Maps the five known state types to their labels; any other value leaves stateText null,
     * which String.format writes out as "null". The copy into finalStateText is needed because the
     * Runnable can only capture an effectively final local.
     */
    @Override
    public void onStateChanged(StateMachine.StateType newState) {
        String stateText = null;
        if (newState == StateMachine.StateType.STATE_ALARM) stateText = getString(R.string.alarm);
        if (newState == StateMachine.StateType.STATE_ALARM_CANDIDATE) stateText = getString(R.string.alarm_candidate);
        if (newState == StateMachine.StateType.STATE_INITIAL) stateText = getString(R.string.initial);
        if (newState == StateMachine.StateType.STATE_SHAKING) stateText = getString(R.string.shaking);
        if (newState == StateMachine.StateType.STATE_SURVEILLANCE) stateText = getString(R.string.surveillance);

        Logger.debug(TAG, "::onStateChanged " + stateText);
        String finalStateText = stateText;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(binding != null) {
                    binding.titleText.setText(
                            String.format(getString(R.string.state_label),
                                    getString(R.string.last_detection),
                                    finalStateText));
                }
            }
        });
    }

    /**
     * Reports through messageCallback, which shows the text as a toast unless the activity is
     * finishing.
     */
    @Override
    public void onAlarmStarted() {
        messageCallback.onMessage("onVideoInitError");
    }

    /**
     * Shows logoImage again; onImageSaved is what hides it with GONE. Returns before posting when
     * binding is null.
     */
    @Override
    public void onAlarmStopped() {
        if(binding == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.logoImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Prefixes the error text and toasts it through messageCallback.
     */
    @Override
    public void onError(String error) {
        messageCallback.onMessage("onVideoCaptureError: " + error);
    }

    /**
     * Hides logoImage with GONE, so its space collapses until onAlarmStopped shows it again.
     */
    @Override
    public void onImageSaved(Uri outputFileUri) {
        Logger.debug(TAG, "onVideoCaptureStopped " + outputFileUri);
        if(binding == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.logoImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Polls the service's running state and reposts itself, first one second after onStart, then
     * every 3000 ms until onStop removes it. Example: service running and not bound starts a bind,
     * disables start, enables stop and shows titleText; service stopped enables start, disables
     * stop and hides titleText. bindPending keeps whether bindService accepted the request, so
     * onStop can release a binding not yet connected.
     */
    private Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            boolean serviceRunning = isServiceRunning(CameraService.class);

            if(!serviceBound && serviceRunning) {
                Intent intent = new Intent(ServiceStarterActivity.this, CameraService.class);
                bindPending = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }

            binding.startButton.setEnabled(!serviceRunning);
            binding.stopButton.setEnabled(serviceRunning);
            binding.titleText.setVisibility(serviceRunning ? View.VISIBLE : View.GONE);

            // Each run posts the next one; without this the poll would run only once.
            handler.postDelayed(statusPoller, 3000);
        }
    };

    /**
     * The cast assumes the service returns a CameraService.LocalBinder. onServiceDisconnected
     * fires only when the connection is lost, not on unbindService, so the manual unbind paths
     * hide the controls themselves.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serv) {
            CameraService.LocalBinder binder = (CameraService.LocalBinder) serv;
            cameraService = binder.getService();
            serviceBound = true;
            bindPending = false;

            binding.controlsLayout.setVisibility(View.VISIBLE);

            // Registered last, after cameraService and the flags are set, so the activity is
            // already marked bound when callbacks begin.
            cameraService.registerClient(ServiceStarterActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;

            binding.controlsLayout.setVisibility(View.GONE);
        }
    };


    /**
     * Given to ActivityPermissionHandler and used by onAlarmStarted and onError; both methods skip
     * the toast when the activity is finishing and post it to the main thread. Text messages go
     * through createSafeToast, resource IDs through createToast.
     */
    private MessageListener messageCallback = new MessageListener() {

        @Override
        public void onMessage(final String message) {
            final Activity activity = ServiceStarterActivity.this;
            if(activity.isFinishing()) return;
            runOnUiThread(new Runnable() {

                @Override
                public void run () {
                    ToastFactory.createSafeToast(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onMessageResId(final int messageId) {
            final Activity activity = ServiceStarterActivity.this;
            if(activity.isFinishing()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastFactory.createToast(activity, messageId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };


    /**
     * Order matters: binding must exist before any view is read, and handler before stateAnimator,
     * which runs on it. The reset, clear and save buttons are wired up but hidden at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ControlPanelBinding.inflate(getLayoutInflater());
        setContentView(binding.getRootView());
        statusView = binding.previewImage;
        statusView.setVisibility(View.INVISIBLE);

        handler = new Handler();
        
        stateAnimator = new StateAnimator(handler);
        stateAnimator.attachTo(binding.rightIcon);

        // Built before the start listener is attached, since that listener reads permissionHelper
        // on each click.
        permissionHelper = new ActivityPermissionHandler(messageCallback, this);

        Button startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(new StartClickListener(this, startButton));

        Button stopButton = findViewById(R.id.stopButton);

        // Unbinds first so stopService can actually end the service; if the service is not
        // running, it toasts and returns after unbinding, leaving the animator as it is.
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(serviceBound) {
                    cameraService.unregisterClient();
                    unbindService(serviceConnection);
                    serviceBound = false;

                    binding.controlsLayout.setVisibility(View.GONE);
                }

                if (!isServiceRunning(CameraService.class)) {
                    ToastFactory.createSafeToast(ServiceStarterActivity.this, "debug: Motion Detector Service is NOT running", Toast.LENGTH_SHORT).show();
                    return;
                }

                stopCameraService();
                binding.controlsLayout.setVisibility(View.GONE);

                stateAnimator.stop();
            }
        });


        // Binds without setting bindPending; a connection made from here is released by onStop
        // only once serviceBound is true.
        binding.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ServiceStarterActivity.this, CameraService.class);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        });

        // Releases only the binding; the service keeps running and the poller rebinds on its next
        // run.
        binding.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastFactory.createSafeToast(ServiceStarterActivity.this, "clicked", Toast.LENGTH_SHORT).show();

                if(serviceBound) {
                    cameraService.unregisterClient();
                    unbindService(serviceConnection);
                    serviceBound = false;

                    binding.controlsLayout.setVisibility(View.GONE);
                }
            }
        });

        // testCapture is called only while bound, since cameraService is otherwise not in use.
        binding.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastFactory.createSafeToast(ServiceStarterActivity.this, "clicked", Toast.LENGTH_SHORT).show();

                if(serviceBound) {
                    cameraService.testCapture();
                }
            }
        });

        binding.resetButton.setVisibility(View.GONE);
        binding.clearButton.setVisibility(View.GONE);
        binding.saveButton.setVisibility(View.GONE);
    }


    /**
     * Launcher for the camera permission request.
     */
    ActivityResultLauncher<String[]> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {

                // The result goes into permissionHelper first so hasCameraPermission and
                // hasStoragePermissions see the new grants. Example: on API 30 with camera
                // granted, storage is not required and the service starts; on API 28 with storage
                // denied, a toast appears instead. On success the buttons switch at once instead
                // of waiting for the next poll. Registering as a field initializer meets the rule
                // that registration happen before the activity is started.
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    Logger.debug(TAG, "onActivityResult, result " + result);
                    for (Map.Entry<String,Boolean> entry : result.entrySet()) {
                        Logger.debug(TAG, "permissionGranted for " + entry.getKey()
                                            + ": " + entry.getValue());
                    }
                    permissionHelper.onPermissionsResult(result);

                    if(permissionHelper.hasCameraPermission() && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || permissionHelper.hasStoragePermissions()))
                    {
                        startCameraService();
                        binding.controlsLayout.setVisibility(View.VISIBLE);

                        binding.startButton.setEnabled(false);
                        binding.stopButton.setEnabled(true);
                    }
                    else
                    {
                        ToastFactory.createSafeToast(ServiceStarterActivity.this,
                                "cannot run service without permission",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });



    /**
     * Launcher for the storage permission request.
     */
    ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {

                // Results arrive here from the storage request in StartClickListener and from the
                // storage retry listeners.
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    Logger.debug(TAG, "onActivityResult, result " + result);
                    for (Map.Entry<String,Boolean> entry : result.entrySet()) {
                        Logger.debug(TAG, "permissionGranted for " + entry.getKey()
                                + ": " + entry.getValue());
                    }
                    permissionHelper.onPermissionsResult(result);

                    // Same rule as cameraPermissionLauncher: camera always, and storage also up to
                    // API 28 (P).
                    if(permissionHelper.hasCameraPermission() && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || permissionHelper.hasStoragePermissions()))
                    {
                        startCameraService();
                        binding.controlsLayout.setVisibility(View.VISIBLE);

                        binding.startButton.setEnabled(false);
                        binding.stopButton.setEnabled(true);
                    }
                    else
                    {
                        ToastFactory.createSafeToast(ServiceStarterActivity.this,
                                "cannot run service without permission",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });


    /**
     * Stops the animation while in the background; it restarts only on the next
     * onDetectorRunningChanged(true).
     */
    @Override
    protected void onPause() {
        super.onPause();

        stateAnimator.stop();
    }

    /**
     * Indicators are reset to hidden on each resume and show again only when the service reports
     * motion, alarm or running state. statusText follows the video-recording setting read here, so
     * a change made elsewhere shows on return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        binding.rightIcon.setVisibility(View.INVISIBLE);
        binding.previewImage.setVisibility(View.INVISIBLE);
        binding.leftIcon.setVisibility(View.INVISIBLE);

        // Controls show while a binding is live; otherwise they stay hidden until a binding
        // connects or a start succeeds.
        binding.controlsLayout.setVisibility(serviceBound ? View.VISIBLE : View.GONE);

        DetectorSettings settings = DetectorSettings.getInstance(this);
        binding.statusText.setVisibility(settings.isVideoRecordingEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the buttons from the current running state at once, then schedules the first poll one
     * second later.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (isServiceRunning(CameraService.class)) {
            ToastFactory.createSafeToast(
                    ServiceStarterActivity.this,
                    "Motion Detector Service is running",
                    Toast.LENGTH_SHORT).show();

            binding.startButton.setEnabled(false);
            binding.stopButton.setEnabled(true);

        } else {
            binding.startButton.setEnabled(true);
            binding.stopButton.setEnabled(false);

            ToastFactory.createSafeToast(
                    ServiceStarterActivity.this,
                    "Motion Detector Service is NOT running",
                    Toast.LENGTH_SHORT).show();
        }

        handler.postDelayed(statusPoller, 1000);
    }


    /**
     * Unregisters as client before unbinding; a bind still pending is also released, and the
     * poller is removed so it cannot rebind while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(serviceBound) {
            cameraService.unregisterClient();
            unbindService(serviceConnection);
            serviceBound = false;
        } else if (bindPending) {
            unbindService(serviceConnection);
            bindPending = false;
        }

        handler.removeCallbacks(statusPoller);
    }

}
