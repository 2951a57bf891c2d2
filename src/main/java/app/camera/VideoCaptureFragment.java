package app.camera;

import M.P_2;
import M.Z_2;
import M.l0_2;
import M.r_2;
import M.y0_2;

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

import androidx.camera.core.n_2;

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

import x.h_2;
import y.p_2;

/**
 * Fragment that records video through the binder's video controller into the MediaStore video
 * collection and reports each result to settings.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class VideoCaptureFragment  extends CameraXFragmentBase {
	Runnable pendingPreviewTask;
	/**
	 * Non-null from a successful start until the y0_2.a_2 event arrives. isRecording() in the
	 * callbacks reads only this field.
	 */
	Z_2 currentRecording = null;
	private Executor executor2;
	private y0_2 lastRecordEvent;
	private final List pendingEvents = new ArrayList<>();

	/**
	 * Hides countText 8000 ms after the first analyzed frame, and the 200 ms ticks do nothing.
	 * CountDownTimer posts to the Looper of the thread that creates it, so it is started on the UI
	 * thread.
	 */
	private VideoFrameAnalyzer.FirstFrameListener analysisStartedListener = new VideoFrameAnalyzer.FirstFrameListener() {
		@Override
		public void onFirstFrame() {
			Logger.warn("CameraXFragmentWithVideoCapture", "IImageAnalysisStartedListener::onStarted");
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
								// The timer can outlive the view, and binding is null after g1().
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
	 * Runs on executor2 for every event of the current recording. Events of type y0_2.e_2 never
	 * replace lastRecordEvent, so it keeps the latest event of any other kind.
	 */
	private void handleVideoRecordEvent(y0_2 videoRecordEvent) {
		Logger.warn("CameraXFragmentWithVideoCapture", "718, videoRecordEvent: " + videoRecordEvent);
		if (!(videoRecordEvent instanceof y0_2.e_2)) {
			lastRecordEvent = videoRecordEvent;
		}

		if (videoRecordEvent instanceof y0_2.d_2) {
			Logger.warn("CameraXFragmentWithVideoCapture", "724, videoRecordEvent: " + videoRecordEvent);
			if (binding != null) {
				binding.imageView.setVisibility(View.VISIBLE);
			}
		}
		else if (videoRecordEvent instanceof y0_2.a_2) {
			if (binding != null) {
				binding.imageView.setVisibility(View.GONE);
			}
			// Clearing the field here is what lets startCaptureVideo() start a new recording.
			// Until this event arrives, isRecording() stays true even after a stop was requested.
			currentRecording.close();
			currentRecording = null;
			String msg;
			y0_2.a_2 finalizeEvent =
					(y0_2.a_2) videoRecordEvent;
			// Handle the case where the recording failed to complete.
			if (finalizeEvent.k()) {
				Logger.error("CameraXFragmentWithVideoCapture", "710");
				// p1() requests the stop and then sets paused. A result delivered after that is
				// only logged, with no toast and no settings callback.
				if (!paused) {
					msg = "Error: " + finalizeEvent.i();
					Toast.makeText(d2(), msg, Toast.LENGTH_SHORT).show();
					if (settings != null) {
						settings.onCaptureError("video capture error 710");
					}
				}
			}
			else {
				Logger.warn("CameraXFragmentWithVideoCapture", "707");
				if (!paused) {
					Uri uri = finalizeEvent.j().a();
					msg = "Video capture succeeded: " + uri;
					Toast.makeText(d2(), msg, Toast.LENGTH_SHORT).show();
					if (settings != null) {
						settings.onVideoSaved(uri);
					}
				}
			}
		}
	}

	/**
	 * Does nothing without a live activity. The name is "motdet-" plus the time to the millisecond
	 * in the yyyy-MM-dd-HH-mm-ss-SSS pattern plus ".mp4", so two starts in the same second still
	 * get distinct names.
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

		r_2 outputOptions =
				new r_2.a_2(
						activity.getContentResolver(),
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				).b(contentValues).a();

		if(binding != null) {
			binding.imageView.setVisibility(View.VISIBLE);
		}

		// Null until the binder sets it, since CameraXHelperBase starts it as null. That case is
		// reported as error 697 and no recording starts.
		l0_2 vc = useCaseBinder.getVideoController();
		if (vc == null) {
			if (settings != null) {
				settings.onCaptureError("video capture error 697");
			}
			return;
		}
		// Any exception from the cast or the start is passed to settings, and currentRecording
		// keeps its previous value.
		try {
			P_2 cp = (P_2) vc.C0();
			currentRecording = cp.h0(
					d2(),
					outputOptions
			).h(
					executor2, event -> handleVideoRecordEvent(event)
			);
		} catch (Exception e) {
			if (settings != null) {
				settings.onCaptureError("video capture error " + e);
			}
		}
	}

	private void takePhotoWithMediaStore3(String fileName) {
		File outputDir = StoragePaths.baseDirectory;
		Logger.warn("CameraXFragmentWithVideoCapture", "in takePhotoWithMediaStore(), fileName: " + fileName);

		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			//One can use the DIRECTORY_DCIM / DIRECTORY_PICTURES based folder path to save to primary and Context.getExternalMediaDirs() to save into SD card.
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
					Environment.DIRECTORY_PICTURES+ File.separator + "motion-detector");
			new n_2.g_2.a_2(
					context.getContentResolver(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					contentValues
			).a();
		}
		else {
			boolean ok = ensureDirectory(outputDir);
			if (!ok) {
				Logger.warning("CameraXFragmentWithVideoCapture", "Unable to create outputDir: " + outputDir);
				return;
			}
			File photoFile = new File(outputDir, fileName);
			Logger.warn("CameraXFragmentWithVideoCapture", "photoFile: " + photoFile);
			new n_2.g_2.a_2(photoFile).a();
		}
		Logger.debug("CameraXFragmentWithVideoCapture", "imageCaptureUseCase.takePicture");
	}

	@Override
	public boolean isCameraReady() {
		return cameraState == p_2.c;
	}

	@Override
	public void setPreviewParams(PictureSize size) {

	}

	@Override
	public int getResolution() {
		return 0;
	}

	/**
	 * Returns null when there is no live activity or no cameraIdHolder. Otherwise it returns one
	 * PictureSize per JPEG output size, in the order the stream configuration map returns them.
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
		CameraCharacteristics characteristics = h_2.a(cameraIdHolder.a());
		StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

		Size[] surfaceSizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
		Logger.debug("CameraXFragmentWithVideoCapture", "outputSizes:" + surfaceSizes.length);
		List list = new ArrayList<>();
		for (Size x: surfaceSizes) {
			list.add(new PictureSize(x.getWidth(), x.getHeight()));
		}
		return list;
	}

	@Override
	public void showError(String fileName) {
		Logger.warn("CameraXFragmentWithVideoCapture", "in takePhoto():  filename: " + fileName);
		takePhotoWithMediaStore3(fileName);
	}

	/**
	 * executor2 is fixed at attach, before any recording can start, and all record events are
	 * delivered on it.
	 */
	@Override
	public void W0(Context context) {
		super.W0(context);
		Logger.warn("CameraXFragmentWithVideoCapture", "onAttach()");
		executor2 = androidx.core.content.a_2.f(d2());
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

	/**
	 * Replaces emptyCallbacks with controls bound to currentRecording.
	 */
	@Override
	public void Z0(Bundle savedInstanceState) {
		super.Z0(savedInstanceState);
		emptyCallbacks = new VideoCaptureCallbacks() {
			@Override
			public void stopCaptureVideo() {
				Logger.warn("CameraXFragmentWithVideoCapture", "stopCaptureVideo, currentRecording: " + currentRecording);
				if (currentRecording == null) {
					return;
				}
				Logger.warn("CameraXFragmentWithVideoCapture", "737");
				if (currentRecording != null) {
					// Only requests the stop. currentRecording stays set until the y0_2.a_2 event
					// reaches handleVideoRecordEvent.
					currentRecording.p();
					// p1() calls this before setting paused, so the indicator is still hidden when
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
			public void startCaptureVideo() {
				Logger.warn("CameraXFragmentWithVideoCapture", "startCaptureVideo, currentRecording: " + currentRecording + ", recordingState: " + lastRecordEvent);
				FirebaseCrashlytics.getInstance().log("CameraXFragmentWithVideoCapture::startCaptureVideo is called");
				// Calls while a recording is running or still stopping are ignored.
				if (currentRecording == null) {
					startRecording();
				}
			}
		};
	}

	@Override
	public View d1(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.warn("CameraXFragmentWithVideoCapture", "onCreateView");
		binding = DetectorCameraBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void e1() {
		Logger.debug("CameraXFragmentWithVideoCapture", "onDestroy()");
		super.e1();
	}

	@Override
	public void g1() {
		// Cleared when the view is destroyed. The listeners and callbacks that outlive the view
		// check for null before touching it.
		binding = null;
		super.g1();
	}

	@Override
	public void h1() {
		super.h1();
	}

	@Override
	public boolean n1(MenuItem item) {
		Logger.warn("CameraXFragmentWithVideoCapture", "onOptionsItemSelected, item: " + item);
		if (item.getItemId() == R.id.vids) {
			getCallbacks().stopCaptureVideo();
			return true;
		}
		return super.n1(item);
	}

	@Override
	public void p1() {
		Logger.warn("CameraXFragmentWithVideoCapture", "onPause()");
		FirebaseCrashlytics.getInstance().log("CameraXFragmentWithVideoCapture::onPause is called");
		// Order matters here. The stop runs before paused is set so its UI update still happens.
		// Then the use cases are unbound and the posted camera start is removed so it cannot
		// rebind after the pause.
		getCallbacks().stopCaptureVideo();
		paused = true;
		if (cameraProvider != null) {
			cameraProvider.t();
		}
		if (pendingPreviewTask != null) {
			Logger.debug("CameraXFragmentWithVideoCapture", "xxx done xxx");
			previewView.removeCallbacks(pendingPreviewTask);
		}
		super.p1();
	}

	@Override
	public void r1(Menu menu) {
		super.r1(menu);
	}

	@Override
	public void u1() {
		super.u1();
		Logger.warn("CameraXFragmentWithVideoCapture", "in onResume()");
		FirebaseCrashlytics.getInstance().log("CameraXFragmentWithVideoCapture::onResume is called");
	}

	@Override
	public void x1() {
		Logger.warn("CameraXFragmentWithVideoCapture", "onStop()");
		super.x1();
	}

	@Override
	public void y1(View view, Bundle savedInstanceState) {
		super.y1(view, savedInstanceState);
		Logger.warn("CameraXFragmentWithVideoCapture", "onViewCreated()");
		// previewView must be set before create(), which receives it and starts the camera once.
		// The posted task starts it a second time, later, from the UI thread's queue.
		previewView = binding.previewView;
		View buttonProcess = binding.flipButton;
		buttonProcess.setVisibility(View.GONE);
		buttonProcess.setOnClickListener(this);

		View titleText = binding.titleText;
		if (titleText != null) {
			titleText.setVisibility(View.GONE);
		}
		DetectorSettings ds = DetectorSettings.getInstance(context);
		// The ninth argument selects the helper: ds.isMotionNotificationOn() true gives
		// VideoCaptureHelper, false gives CameraXHelper. isRecording() is passed as the
		// defaultLens flag.
		useCaseBinder = CameraXHelperBase.create(
				context,
				isRecording(),
				previewListener,
				errorListener,
				listener,
				pictureCallback,
				videoCallback,
				settings,
				ds.isMotionNotificationOn(),
				F0(),
				true,
				previewView
		);
		pendingPreviewTask = new Runnable() {
			@Override
			public void run() {
				useCaseBinder.startCamera2(isRecording(),
						F0(),
						true,
						previewView);
			}
		};
		previewView.post(pendingPreviewTask);
	}

	/**
	 * INVISIBLE keeps the button's layout space while closed. Calls after the view is destroyed
	 * are ignored.
	 */
	@Override
	public void setCameraOpen(boolean open) {
		if (binding == null) {
			return;
		}
		binding.flipButton.setVisibility(open ? View.VISIBLE  : View.INVISIBLE);
	}
}
