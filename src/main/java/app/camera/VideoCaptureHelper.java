/*
 * Drives CameraX video recording. startCamera obtains the camera provider on the main executor,
 * probes each default lens for the video qualities it supports, and then binds frame analysis,
 * Recorder-backed video capture and an optional preview to the caller's lifecycle. Recording goes
 * through the videoCaptureControl object built in the constructor, which starts a MediaStore
 * recording whose events come back on the main executor. The Finalize event clears
 * currentRecording and reports either the saved Uri or an error. Results go to
 * captureResultListener and cameraCallback.
 */
package app.camera;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import app.callback.CameraCallbacks;
import app.callback.FragmentCallbacks;
import app.callback.FrameCallbacks;
import app.motion.Logger;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.camera.BaseCameraFragment;
import com.drarivan.motiondetector.service.ServiceLifecycleOwner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class VideoCaptureHelper extends CameraXHelperBase {

    /**
     * Holds the latest event that is not a Status event, because Status events keep arriving
     * during a recording and would otherwise overwrite the Start or Finalize kept here.
     */
    private VideoRecordEvent lastRecordEvent;
    /**
     * Has one entry for each default lens that detectCameraCapabilities could bind, back before
     * front, with that lens's selector and its supported qualities among UHD, FHD, HD and SD.
     */
    private final List<StateItems> cameraQualities = new ArrayList<>();
    /**
     * Set by startCamera and used both for the provider listener and for recording events, so both
     * run on the main thread.
     */
    private Executor mainExecutor;
    /**
     * Non-null from a successful start until the Finalize event arrives, so a recording that has
     * been asked to stop still counts as recording until it is finalized.
     */
    Recording currentRecording = null;

    VideoCaptureHelper(FragmentCallbacks cameraCallback, BaseCameraFragment.CameraViewListener cameraViewListener,
                       BaseCameraFragment.FragmentViewListener fragmentViewListener,
                       FrameCallbacks photoSaveListener, CameraCallbacks frameListener,
                       CaptureResultListener captureResultListener) {
        super(cameraCallback, cameraViewListener, fragmentViewListener,
                photoSaveListener, frameListener, captureResultListener);
        // Recording control exposed through the base class; starting and stopping only act on
        // currentRecording, which the Finalize handler clears.
        videoCaptureControl = new VideoCaptureCallbacks() {
            @Override
            public void stopRecording() {
                Logger.warn("CameraXHelperVideoCapture", "stopCaptureVideo, currentRecording: "+currentRecording);
                if (currentRecording == null) return;
                Logger.warn("CameraXHelperVideoCapture", "737");
                if (currentRecording != null) {
                    // stop() only requests the end of the recording; currentRecording is cleared
                    // later, in onVideoRecordEvent, once Finalize is delivered.
                    currentRecording.stop();
                }
            }

            @Override
            public boolean isRecording() {
                return currentRecording != null;
            }

            @Override
            public void startRecording() {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("CameraXFragmentWithVideoCapture::startCaptureVideo is called");
                // A second start while a recording is live is ignored. onCaptureReady is sent once
                // the start attempt returns, including when that attempt raised onCaptureError.
                if (currentRecording == null) {
                    VideoCaptureHelper.this.startRecording();
                    if (captureResultListener != null) {
                        captureResultListener.onCaptureReady();
                    }
                }
            }
        };
    }

    /**
     * Finds the list position by reference, which matches because cameraQualities and lensSelector
     * both use the DEFAULT_BACK_CAMERA and DEFAULT_FRONT_CAMERA constants; a selector with no
     * entry maps to index 0, the first detected lens.
     */
    private int indexOfCameraSelector(CameraSelector selector) {
        for (int i=0; i<cameraQualities.size(); i++) {
            if (cameraQualities.get(i).selector == selector) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Binds each default lens in turn, with no use cases, to a throwaway lifecycle owner only to
     * read its CameraInfo, and records the qualities that lens supports.
     */
    private void detectCameraCapabilities() {
        // Releases existing bindings before probing; bindCameraUseCases unbinds again before its
        // real bind, which drops these probe bindings.
        cameraProvider.unbindAll();
        CameraSelector[] cameraOptions = {CameraSelector.DEFAULT_BACK_CAMERA, CameraSelector.DEFAULT_FRONT_CAMERA};

        List<Quality> knownQualities = Arrays.asList(
                Quality.UHD,
                Quality.FHD,
                Quality.HD,
                Quality.SD
        );
        for (CameraSelector camSelector: cameraOptions) {
            try {
                 if (cameraProvider.hasCamera(camSelector)) {
                     Logger.warn("CameraXHelperVideoCapture", "for camSelector: "+camSelector);
                     LifecycleOwner lifecycleOwner = new ServiceLifecycleOwner();
                     Camera boundCamera = cameraProvider.bindToLifecycle(lifecycleOwner, camSelector);

                     List<Quality> supportedQ = new ArrayList<>();
                     for (Quality q : QualitySelector.getSupportedQualities(boundCamera.getCameraInfo())) {
                         Logger.warn("CameraXHelperVideoCapture", "162 quality: "+q);
                         // Keeps only the four qualities that QualityHelper.getAspectRatio
                         // accepts, in the order getSupportedQualities returned them; a lens with
                         // none of them still gets an entry with an empty list.
                         if (knownQualities.contains(q)) {
                             supportedQ.add(q);
                         }
                     }
                     cameraQualities.add(new StateItems(camSelector, supportedQ));
                     Logger.debug("CameraXHelperVideoCapture", "camSelector: "+camSelector+", supportedQ: "+supportedQ);
                 }
            } catch (Exception e) {
                Logger.error("CameraXHelperVideoCapture", "Camera Face $camSelector is not supported");
            }
        }
    }

    /**
     * Runs on mainExecutor, the main executor, so the Finalize branch changes currentRecording on the
     * same thread as startCaptureVideo.
     */
    private void onVideoRecordEvent(VideoRecordEvent videoRecordEvent){
        Logger.warn("CameraXHelperVideoCapture", "718, videoRecordEvent: "+videoRecordEvent);
        // remember the latest event
        if (!(videoRecordEvent instanceof VideoRecordEvent.Status)) {
            lastRecordEvent = videoRecordEvent;
        }
        if (videoRecordEvent instanceof VideoRecordEvent.Start) {
            Logger.warn("CameraXHelperVideoCapture", "724, videoRecordEvent: "+videoRecordEvent);
        } else if (videoRecordEvent instanceof VideoRecordEvent.Finalize) {
            // Clearing currentRecording here is what makes isRecording return false and lets a new
            // start go ahead.
            currentRecording.close();
            currentRecording = null;

            final VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) videoRecordEvent;
            // On success the MediaStore Uri of the saved file goes to onVideoSaved; on error the
            // error code is only logged and the listener receives a fixed message.
            if (!finalizeEvent.hasError()) {
                Logger.warn("CameraXHelperVideoCapture", "707");
                Uri savedUri = finalizeEvent.getOutputResults().getOutputUri();
                String msgStr = "Video capture succeeded: "+savedUri;
                Logger.warn("CameraXHelperVideoCapture", "msg: "+msgStr);
                if (captureResultListener != null) {
                    captureResultListener.onVideoSaved(savedUri);
                }
            } else {
                Logger.error("CameraXHelperVideoCapture", "710");
                String msgStr = "Error: "+finalizeEvent.getError();
                Logger.error("CameraXHelperVideoCapture", "msg: "+msgStr);
                if (captureResultListener != null) {
                    captureResultListener.onCaptureError("video capture error 710");
                }
            }
        }
    }

    /**
     * Needs startCamera to have set mainExecutor and bindCameraUseCases to have set videoController
     * first. The cast holds because videoController is built from a Recorder.
     */
    private void startRecording() {
        Logger.warn("CameraXHelperVideoCapture", "startRecording, currentRecording: "+currentRecording);
        Logger.warn("CameraXHelperVideoCapture", "681");
        // The file name is motdet- followed by the local time down to milliseconds, with dashes
        // between the fields, then .mp4, so starts in different milliseconds get different names.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault())
                .format(System.currentTimeMillis());

        String fileName = "motdet-"+timestamp+".mp4";
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        // Output goes to the external video collection in MediaStore, so the Uri that onVideoSaved
        // later receives is a content Uri.
        MediaStoreOutputOptions mediaStoreOutput = new MediaStoreOutputOptions.Builder(
                context.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        ).setContentValues(contentValues).build();

        try {
            Recorder recorder = (Recorder) videoController.getOutput();
            // Events are delivered on mainExecutor to onVideoRecordEvent. If preparing or starting
            // throws, currentRecording keeps its value (null when called through
            // videoCaptureControl) and only onCaptureError is raised.
            currentRecording = recorder.prepareRecording(context, mediaStoreOutput)
                .start(mainExecutor, videoRecordEvent -> onVideoRecordEvent(videoRecordEvent));
        } catch (Exception e) {
            if (captureResultListener != null) {
                captureResultListener.onCaptureError("video capture error 448");
            }
        }
        Logger.warn("CameraXHelperVideoCapture", "732");
    }

    @Override
    public void onInfo(String message) {
        Logger.debug("CameraXHelperVideoCapture", "I'm dancing with myself");
    }

    @Override
    public void startCamera(boolean isBack, LifecycleOwner lifeCycOwner,
                             boolean hasPreview, PreviewView view) {
        Logger.warn("CameraXHelperVideoCapture", "in setUpCamera()");

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("camerax_key", 3);

        // Returns before mainExecutor is set, so recording must not be started after this early
        // return.
        if (context == null) return;

        Logger.warn("CameraXHelperVideoCapture", "57");
        // Must be set before the listener below is added, since that listener runs on it and
        // recordings later use it too.
        mainExecutor = ContextCompat.getMainExecutor(context);
        Logger.warning("CameraXHelperVideoCapture", context.getString(R.string.video_capture_setup));

        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        // Runs on the main thread once the provider future completes, so lens detection,
        // capability probing and the first bind all happen after startCamera has returned.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                Logger.warn("CameraXHelperVideoCapture", "in run()");
                // If the future fails the provider stays null, the error goes to captureResultListener,
                // and a later bindCameraUseCases throws IllegalStateException.
                cameraProvider = null;
                try {
                    cameraProvider = future.get();
                } catch (ExecutionException | CancellationException | InterruptedException e) {
                    e.printStackTrace();
                    if (captureResultListener != null) {
                        captureResultListener.onCaptureError("camera provider error " + e);
                    }
                    return;
                }
                boolean hasFront = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
                boolean hasBack = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
                // Lens presence comes from hasCamera alone, so a lens can be reported as present
                // and still get no cameraQualities entry if probing it failed.
                if (cameraCallback != null) {
                    cameraCallback.onCamerasDetected(hasBack, hasFront);
                }

                detectCameraCapabilities();
                Logger.warn("CameraXHelperVideoCapture", "cameraCapabilities.size(): "+cameraQualities.size());

                // bindCameraUseCases indexes cameraQualities, so it is only reached when at least
                // one lens was probed.
                if (cameraQualities.isEmpty()) {
                    Logger.warn("CameraXHelperVideoCapture", "Error: This device does not have any camera, bailing out");
                    if (captureResultListener != null) {
                        captureResultListener.onNoCameraFound();
                    }
                } else {
                    bindCameraUseCases(isBack, lifeCycOwner, hasPreview, view);
                }
           }
        }, mainExecutor);
    }

    /**
     * Throws IllegalStateException when no provider was obtained. Binding errors are printed and
     * reported to captureResultListener, and onCameraOpened is skipped then.
     */
    public void bindCameraUseCases(boolean isBackCamera, LifecycleOwner lifeCycOwner,
                                   boolean hasPreview, PreviewView view) {
        if (cameraProvider == null) {
            throw new IllegalStateException("Camera initialization failed.");
        }

        // The value that the inherited ROTATION_MAP holds for Surface.ROTATION_0 becomes the
        // preview's target rotation.
        int rotation = ROTATION_MAP.get(Surface.ROTATION_0);
        Logger.warn("CameraXHelperVideoCapture", "rotation: "+rotation);
        Logger.warn("CameraXHelperVideoCapture", "rotation: "+rotation);
        Logger.warn("CameraXHelperVideoCapture", "isBackCamera: "+isBackCamera);
        Logger.warn("CameraXHelperVideoCapture", "cameraSelector: "+lensSelector.toString());

        // If probing did not find the requested lens, indexOfCameraSelector falls back to entry 0,
        // and that lens's qualities are used for this one.
        lensSelector = isBackCamera ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
        int screenAspectRatio = AspectRatio.RATIO_4_3;
        Logger.debug("CameraXHelperVideoCapture", "Preview aspect ratio: $screenAspectRatio"+screenAspectRatio);

        int cameraIndex = indexOfCameraSelector(lensSelector);
        Logger.debug("CameraXHelperVideoCapture", "cameraIndex: "+cameraIndex);
        // use the first supported quality of the camera, else fall back
        StateItems selectorQualities = cameraQualities.get(cameraIndex);
        // HD is the fallback when the lens reported none of the four known qualities, so every
        // value reaching QualityHelper.getAspectRatio is one it accepts. For example, a lens
        // offering only SD plus an unlisted quality gets SD and a 4:3 ratio.
        Quality quality = Quality.HD;
        if (!selectorQualities.qualities.isEmpty()) {
            quality = (Quality) selectorQualities.qualities.get(0);
        }
        Logger.debug("CameraXHelperVideoCapture", "QualityHelper.getAspectRatio(quality): "+ QualityHelper.getAspectRatio(quality));

        // A selector built from a single quality with no fallback strategy asks the Recorder for
        // exactly that quality.
        QualitySelector qualitySelector = QualitySelector.from(quality);

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so frames
        // never queue up behind a slow analysis.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Frames go to a VideoFrameAnalyzer with no first-frame listener, mirrored only for
        // the front camera.
        imageAnalysis.setAnalyzer(
                executor,
                new VideoFrameAnalyzer(
                    frameListener, lensSelector == CameraSelector.DEFAULT_FRONT_CAMERA, null
            )
        );

        Recorder.Builder recorderBuilder = new Recorder.Builder();
        recorderBuilder.setQualitySelector(qualitySelector);

        // videoController is replaced on every bind; startRecording reads its Recorder output, so
        // recordings use the quality chosen here.
        videoController = VideoCapture.withOutput(recorderBuilder.build());

        try {
            // Drops the probe bindings and any earlier use cases before the new set is bound.
            cameraProvider.unbindAll();
            if (hasPreview) {
                Preview preview = new Preview.Builder()
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .setTargetRotation(rotation)  // set the target rotation
                        .build();

                // Analysis, video capture and preview are bound in one call to the same lens; the
                // preview's surface provider is attached only after binding succeeds.
                camera = cameraProvider.bindToLifecycle(
                        lifeCycOwner,
                        lensSelector,
                        imageAnalysis,
                        videoController,
                        preview);
                // connect the preview use case to the previewView
                preview.setSurfaceProvider(view.getSurfaceProvider());
            } else {
                camera = cameraProvider.bindToLifecycle(
                        lifeCycOwner,
                        lensSelector,
                        imageAnalysis,
                        videoController);
            }
            Logger.debug("CameraXHelperVideoCapture", "before mCallback at 203 setSafeToTakePicture");
            // onCameraOpened and setSafeToTakePicture(true) both depend on cameraCallback; without
            // it the bind still happens but neither of them runs.
            if (cameraCallback != null) {
                Logger.debug("CameraXHelperVideoCapture", "calling onCameraOpened");
                cameraCallback.onCameraOpened(isBackCamera, true);
                setSafeToTakePicture(true);
                Logger.debug("CameraXHelperVideoCapture", "done setSafeToTakePicture 212");
            }
        } catch(Exception exc) {
            exc.printStackTrace();
            if (captureResultListener != null) {
                captureResultListener.onCaptureError("camera bind error " + exc);
            }
        }
    }
}
