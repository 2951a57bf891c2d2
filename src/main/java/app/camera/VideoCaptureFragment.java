/*
 * Hosts the camera preview and, through a CameraXHelperBase built in onViewCreated, records video
 * into the MediaStore video collection and hands still capture to that helper. Recording state
 * lives in currentRecording. The video callbacks set in onCreate start a recording only when none
 * is active and only request a stop. handleVideoRecordEvent runs on the main executor fixed in
 * onAttach, clears that field when the Finalize event arrives and reports success or failure.
 * binding ties UI updates to the view lifecycle and is checked before each use, because timers and
 * record events can arrive after onDestroyView. onPause stops recording, marks the fragment
 * paused, unbinds the camera and cancels the posted camera start.
 */
package app.camera;

import android.annotation.TargetApi;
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
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.content.ContextCompat;

import app.callback.PictureSize;
import app.databinding.DetectorCameraBinding;
import app.motion.Logger;
import app.motion.StoragePaths;
import app.settings.DetectorSettings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import camerainterop.CameraCharacteristicsHelper;

/**
 * Fragment that records video through the binder's video controller into the MediaStore video
 * collection and reports each result to captureResultListener.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class VideoCaptureFragment  extends CameraXFragmentBase {
	/**
	 * Camera start posted to previewView in onViewCreated, kept so onPause can remove it if it has
	 * not run yet.
	 */
	Runnable pendingPreviewTask;
	/**
	 * Non-null from a successful start until the Finalize event arrives. isRecording() in the
	 * callbacks reads only this field.
	 */
	Recording currentRecording = null;
	private Executor mainExecutor;
	/**
	 * Read only for logging in the startRecording callback.
	 */
	private VideoRecordEvent lastRecordEvent;
	private final List pendingEvents = new ArrayList<>();

	/**
	 * On the first analyzed frame, starts an eight-second timer ticking every 200 ms that hides
	 * countText when it ends; the timer is created on the UI thread because it posts its ticks to
	 * the thread that started it.
	 */
	private VideoFrameAnalyzer.FirstFrameListener analysisStartedListener = new VideoFrameAnalyzer.FirstFrameListener() {
		@Override
		public void onFirstFrame() {
			Logger.warn("CameraXFragmentWithVideoCapture", "IImageAnalysisStartedListener::onStarted");
			// Nothing is scheduled when the activity is gone or finishing.
			Activity activity = (Activity) activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new CountDownTimer(8000, 200) {
							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								// The timer can outlive the view, and binding is null after onDestroyView().
								if (binding != null) {
									binding.countText.setVisibility(View.GONE);
								}
							}
						}.start();
					}
				});
			}
		}
	};

	protected DetectorCameraBinding binding;

	/**
	 * SimpleDateFormat pattern for recording names, down to milliseconds, so starts within the
	 * same second still get distinct names.
	 */
	private final String fileNameFormat;
	private final double fourThreeRatio;
	private final double sixteenNineRatio;

	// display rotation -> degrees
	static {
		ORIENTATIONS.append(Surface.ROTATION_0, 0);
		ORIENTATIONS.append(Surface.ROTATION_90, 90);
		ORIENTATIONS.append(Surface.ROTATION_180, 180);
		ORIENTATIONS.append(Surface.ROTATION_270, 270);
	}

	public VideoCaptureFragment() {
		fileNameFormat = "yyyy-MM-dd-HH-mm-ss-SSS";
		fourThreeRatio = 4.0 / 3.0;
		sixteenNineRatio = 16.0 / 9.0;
	}

	/**
	 * Returns false only when the path is missing and mkdirs() fails; a path that exists or is
	 * created here gives true.
	 */
	private boolean ensureDirectory(File outputDir) {
		if (!outputDir.exists()) {
			Logger.debug("CameraXFragmentWithVideoCapture", outputDir + " does not exist");
			boolean madeDir = outputDir.mkdirs();
			if (!madeDir) {
				Logger.warning("CameraXFragmentWithVideoCapture", "cannot create dir " + outputDir);
				return false;
			}
			Logger.debug("CameraXFragmentWithVideoCapture", outputDir + " created");
		}
		else {
			Logger.debug("CameraXFragmentWithVideoCapture", outputDir + " exists");
		}
		return true;
	}

	/**
	 * Runs on mainExecutor for every event of the current recording. Events of type Status never
	 * replace lastRecordEvent, so it keeps the latest event of any other kind.
	 */
	private void handleVideoRecordEvent(VideoRecordEvent videoRecordEvent) {
		Logger.warn("CameraXFragmentWithVideoCapture", "718, videoRecordEvent: " + videoRecordEvent);
		if (!(videoRecordEvent instanceof VideoRecordEvent.Status)) {
			lastRecordEvent = videoRecordEvent;
		}

		// A Start event shows imageView, the recording indicator.
		if (videoRecordEvent instanceof VideoRecordEvent.Start) {
			Logger.warn("CameraXFragmentWithVideoCapture", "724, videoRecordEvent: " + videoRecordEvent);
			if (binding != null) {
				binding.imageView.setVisibility(View.VISIBLE);
			}
		}
		else if (videoRecordEvent instanceof VideoRecordEvent.Finalize) {
			if (binding != null) {
				binding.imageView.setVisibility(View.GONE);
			}
			// The recording is closed and cleared before the outcome is reported, so isRecording()
			// turns false and a new start is allowed whether or not the recording succeeded.
			currentRecording.close();
			currentRecording = null;
			String msg;
			VideoRecordEvent.Finalize finalizeEvent =
					(VideoRecordEvent.Finalize) videoRecordEvent;
			// Handle the case where the recording failed to complete.
			if (finalizeEvent.hasError()) {
				Logger.error("CameraXFragmentWithVideoCapture", "710");
				// onPause() requests the stop and then sets paused. A result delivered after that is
				// only logged, with no toast and no captureResultListener callback.
				if (!paused) {
					msg = "Error: " + finalizeEvent.getError();
					Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
					if (captureResultListener != null) {
						captureResultListener.onCaptureError("video capture error 710");
					}
				}
			}
			else {
				Logger.warn("CameraXFragmentWithVideoCapture", "707");
				if (!paused) {
					// getOutputUri() gives the MediaStore entry the recorder wrote to.
					Uri uri = finalizeEvent.getOutputResults().getOutputUri();
					msg = "Video capture succeeded: " + uri;
					Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
					if (captureResultListener != null) {
						captureResultListener.onVideoSaved(uri);
					}
				}
			}
		}
	}

	/**
	 * Returns without any callback when the activity is gone. Otherwise names the file "motdet-"
	 * plus a millisecond timestamp plus ".mp4" and targets the external video collection.
	 */
	private void startRecording() {
		Logger.warn("CameraXFragmentWithVideoCapture", "startRecording, currentRecording: " + currentRecording);
		Activity activity = (Activity) activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		Logger.warn("CameraXFragmentWithVideoCapture", "681");
		String fileName = "motdet-" + new SimpleDateFormat(fileNameFormat, Locale.getDefault())
				.format(System.currentTimeMillis()) + ".mp4";
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

		MediaStoreOutputOptions outputOptions =
				new MediaStoreOutputOptions.Builder(
						activity.getContentResolver(),
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				).setContentValues(contentValues).build();

		// The indicator is shown before the controller is checked and is hidden again on each
		// failure path below.
		if(binding != null) {
			binding.imageView.setVisibility(View.VISIBLE);
		}

		// With CameraXHelper the controller is always null, because nothing there sets it. That
		// case is reported as an error and nothing is recorded.
		VideoCapture videoCapture = useCaseBinder.getVideoController();
		if (videoCapture == null) {
			if (binding != null) {
				binding.imageView.setVisibility(View.GONE);
			}
			if (captureResultListener != null) {
				captureResultListener.onCaptureError("video capture error 697");
			}
			return;
		}
		// Any exception from the cast or the start hides the indicator and is passed to captureResultListener,
		// and currentRecording keeps its previous value.
		try {
			// getOutput() is cast to Recorder; any other output type throws here and is reported
			// through the catch below.
			Recorder recorder = (Recorder) videoCapture.getOutput();
			// Events from start() arrive on mainExecutor, so handleVideoRecordEvent runs on the
			// main thread.
			currentRecording = recorder.prepareRecording(
					requireContext(),
					outputOptions
			).start(
					mainExecutor, event -> handleVideoRecordEvent(event)
			);
		} catch (Exception e) {
			if (binding != null) {
				binding.imageView.setVisibility(View.GONE);
			}
			if (captureResultListener != null) {
				captureResultListener.onCaptureError("video capture error " + e);
			}
		}
	}

	/**
	 * On older releases, returns without capturing if the output directory cannot be created; the
	 * capture itself is done by useCaseBinder.takePicture with the same fileName.
	 */
	private void takePhotoWithMediaStore(String fileName) {
		File outputDir = StoragePaths.baseDirectory;
		Logger.warn("CameraXFragmentWithVideoCapture", "in takePhotoWithMediaStore(), fileName: " + fileName);

		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			//One can use the DIRECTORY_DCIM / DIRECTORY_PICTURES based folder path to save to primary and Context.getExternalMediaDirs() to save into SD card.
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
					Environment.DIRECTORY_PICTURES+ File.separator + "motion-detector");
			new ImageCapture.OutputFileOptions.Builder(
					context.getContentResolver(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					contentValues
			).build();
		}
		else {
			if (!ensureDirectory(outputDir)) {
				Logger.warning("CameraXFragmentWithVideoCapture", "Unable to create outputDir: " + outputDir);
				return;
			}
			File photoFile = new File(outputDir, fileName);
			Logger.warn("CameraXFragmentWithVideoCapture", "photoFile: " + photoFile);
			new ImageCapture.OutputFileOptions.Builder(photoFile).build();
		}
		Logger.debug("CameraXFragmentWithVideoCapture", "imageCaptureUseCase.takePicture");
		useCaseBinder.takePicture(fileName);
	}

	/**
	 * The identity comparison works because CameraXHelper assigns the CameraSelector constants
	 * themselves; the result is false before the helper exists.
	 */
	@Override
	public boolean isFrontCamera() {
		return useCaseBinder != null && useCaseBinder.lensSelector == CameraSelector.DEFAULT_FRONT_CAMERA;
	}

	@Override
	public void setPreviewParams(PictureSize size) {

	}

	/**
	 * Always 0, whatever the camera reports.
	 */
	@Override
	public int getSensorOrientation() {
		return 0;
	}

	/**
	 * Lists the JPEG output sizes of the camera named by cameraIdHolder, read from its camera2
	 * stream configuration. Returns null when there is no activity reference, when the activity is
	 * gone or finishing, or when there is no camera id holder.
	 */
	@Override
	public List getSupportedSizes() {
		Logger.debug("CameraXFragmentWithVideoCapture", "in getSupportedPictureSizes");
		if (activityRef == null) {
			return null;
		}
		Activity activity = (Activity) activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		if (cameraIdHolder == null) {
			return null;
		}
		CameraCharacteristics characteristics = CameraCharacteristicsHelper.getCharacteristics(cameraIdHolder.getCameraId());
		StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

		Size[] surfaceSizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
		Logger.debug("CameraXFragmentWithVideoCapture", "outputSizes:" + surfaceSizes.length);
		List list = new ArrayList<>();
		for (Size size: surfaceSizes) {
			list.add(new PictureSize(size.getWidth(), size.getHeight()));
		}
		return list;
	}

	@Override
	public void capturePicture(String fileName) {
		Logger.warn("CameraXFragmentWithVideoCapture", "in takePhoto():  filename: " + fileName);
		takePhotoWithMediaStore(fileName);
	}

	/**
	 * mainExecutor is fixed at attach, before any recording can start, and all record events are
	 * delivered on it.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Logger.warn("CameraXFragmentWithVideoCapture", "onAttach()");
		mainExecutor = ContextCompat.getMainExecutor(requireContext());
	}

	@Override
	public void onClick(View v) {
		Logger.warn("CameraXFragmentWithVideoCapture", "onClick()");
		super.onClick(v);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.warn("CameraXFragmentWithVideoCapture", "in onConfigurationChanged()" + newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces emptyCallbacks with an implementation driven by currentRecording;
		// startRecording starts only when no recording is held, so a second start while one is
		// active is ignored.
		emptyCallbacks = new VideoCaptureCallbacks() {
			@Override
			public void stopRecording() {
				Logger.warn("CameraXFragmentWithVideoCapture", "stopCaptureVideo, currentRecording: " + currentRecording);
				if (currentRecording == null) {
					return;
				}
				Logger.warn("CameraXFragmentWithVideoCapture", "737");
				if (currentRecording != null) {
					// Only requests the stop. currentRecording stays set until the Finalize event
					// reaches handleVideoRecordEvent.
					currentRecording.stop();
					// onPause() calls this before setting paused, so the indicator is still hidden when
					// the fragment pauses.
					if (binding != null && !paused) {
						Activity activity = (Activity) activityRef.get();
						if (activity != null && !activity.isFinishing()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									binding.imageView.setVisibility(View.GONE);
								}
							});
						}
					}
				}
			}

			@Override
			public boolean isRecording() {
				return currentRecording != null;
			}

			@Override
			public void startRecording() {
				Logger.warn("CameraXFragmentWithVideoCapture", "startCaptureVideo, currentRecording: " + currentRecording + ", recordingState: " + lastRecordEvent);
				FirebaseCrashlytics.getInstance().log("CameraXFragmentWithVideoCapture::startCaptureVideo is called");
				if (currentRecording == null) {
					VideoCaptureFragment.this.startRecording();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.warn("CameraXFragmentWithVideoCapture", "onCreateView");
		// Inflated without attaching to container, because the fragment framework attaches the
		// returned root itself.
		binding = DetectorCameraBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void onDestroy() {
		Logger.debug("CameraXFragmentWithVideoCapture", "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Cleared before super, so pending timers and record events, which all check binding, stop
		// touching the destroyed view.
		binding = null;
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.warn("CameraXFragmentWithVideoCapture", "onOptionsItemSelected, item: " + item);
		// The vids item requests a recording stop and consumes the menu event.
		if (item.getItemId() == R.id.vids) {
			getVideoRecorder().stopRecording();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Logger.warn("CameraXFragmentWithVideoCapture", "onPause()");
		FirebaseCrashlytics.getInstance().log("CameraXFragmentWithVideoCapture::onPause is called");
		// The stop request comes before paused is set, so stopRecording still hides the indicator,
		// and the Finalize result that follows is only logged.
		getVideoRecorder().stopRecording();
		paused = true;
		// Unbinding releases the camera while paused; cameraProvider here is read from the
		// fragment, not from useCaseBinder.
		if (cameraProvider != null) {
			cameraProvider.unbindAll();
		}
		if (pendingPreviewTask != null) {
			Logger.debug("CameraXFragmentWithVideoCapture", "xxx done xxx");
			// Removing the posted start keeps it from binding the camera after the fragment has
			// paused.
			previewView.removeCallbacks(pendingPreviewTask);
		}
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.warn("CameraXFragmentWithVideoCapture", "in onResume()");
		FirebaseCrashlytics.getInstance().log("CameraXFragmentWithVideoCapture::onResume is called");
	}

	@Override
	public void onStop() {
		Logger.warn("CameraXFragmentWithVideoCapture", "onStop()");
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.warn("CameraXFragmentWithVideoCapture", "onViewCreated()");
		// The flip button gets this fragment as its click handler but starts hidden; setCameraOpen
		// later shows or hides it.
		previewView = binding.previewView;
		View flipButton = binding.flipButton;
		flipButton.setVisibility(View.GONE);
		flipButton.setOnClickListener(this);

		View titleText = binding.titleText;
		if (titleText != null) {
			titleText.setVisibility(View.GONE);
		}
		DetectorSettings detectorSettings = DetectorSettings.getInstance(context);
		// The ninth argument selects the helper: detectorSettings.isVideoRecordingEnabled() true gives
		// VideoCaptureHelper, false gives CameraXHelper. isBackCamera() is passed as the
		// defaultLens flag.
		useCaseBinder = CameraXHelperBase.create(
				context,
				isBackCamera(),
				cameraCallback,
				cameraViewListener,
				fragmentViewListener,
				pictureCallback,
				frameListener,
				captureResultListener,
				detectorSettings.isVideoRecordingEnabled(),
				getViewLifecycleOwner(),
				true,
				previewView
		);
		// create has already started the camera once. This task calls startCamera again when the
		// preview's message queue runs it, and with CameraXHelper each start ends in bindUseCases,
		// which unbinds and rebinds all use cases.
		pendingPreviewTask = new Runnable() {
			@Override
			public void run() {
				useCaseBinder.startCamera(isBackCamera(),
						getViewLifecycleOwner(),
						true,
						previewView);
			}
		};
		previewView.post(pendingPreviewTask);
	}

	@Override
	public void setCameraOpen(boolean open) {
		if (binding == null) {
			return;
		}
		// INVISIBLE rather than GONE keeps the button's layout space while the camera is closed.
		binding.flipButton.setVisibility(open ? View.VISIBLE  : View.INVISIBLE);
	}
}
