/*
 * Drives CameraX for still capture and frame analysis once a camera provider is available.
 * startCamera fetches the process camera provider asynchronously and reports through
 * cameraCallback which of the default front and back cameras exist. It then calls bindUseCases,
 * which builds an ImageCapture and an ImageAnalysis, plus a Preview when asked, unbinds everything
 * and binds them to the given lifecycle owner. takePicture needs that binding to have produced
 * imageCapture; it writes a JPEG through MediaStore on newer Android or into a file under
 * StoragePaths.baseDirectory otherwise, and reports the outcome through photoSaveListener.
 * Failures in getting the provider or in binding go to captureResultListener instead of being
 * thrown.
 */
package app.camera;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import app.callback.CameraCallbacks;
import app.callback.FragmentCallbacks;
import app.callback.FrameCallbacks;
import app.motion.Logger;
import app.motion.StoragePaths;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.camera.BaseCameraFragment;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import com.google.common.util.concurrent.ListenableFuture;

public class CameraXHelper extends CameraXHelperBase {
	private final String fileNameFormat = "yyyy-MM-dd-HH-mm-ss-SSS";
	/**
	 * Maps Surface rotation constants to degrees; it hides the base class field of the same name,
	 * which holds identical entries.
	 */
	protected static final SparseIntArray ROTATION_MAP = new SparseIntArray();

	static {
		ROTATION_MAP.append(Surface.ROTATION_0, 0);
		ROTATION_MAP.append(Surface.ROTATION_90, 90);
		ROTATION_MAP.append(Surface.ROTATION_180, 180);
		ROTATION_MAP.append(Surface.ROTATION_270, 270);
	}

	/**
	 * Returns false only when the path is missing and mkdirs() fails; a path that already exists,
	 * or one created here, gives true.
	 */
	private boolean ensureDirectory(File outputDir) {
		if (!outputDir.exists()) {
			Logger.debug("CameraXHelper", outputDir + " does not exist");
			boolean madeDir = outputDir.mkdirs();
			if (!madeDir) {
				Logger.warning("CameraXHelper", "cannot create dir " + outputDir);
				return false;
			}
			Logger.debug("CameraXHelper", outputDir + " created");
		}
		else {
			Logger.debug("CameraXHelper", outputDir + " exists");
		}
		return true;
	}

	/**
	 * Chooses the output target by API level and starts an asynchronous capture whose result
	 * callbacks run on the main thread. Returns without capturing when imageCapture is not yet
	 * bound, or on older releases when the output directory cannot be created.
	 */
	private void takePhotoWithMediaStore(String fileName) {
		File outputDir = StoragePaths.baseDirectory;
		Logger.warn("CameraXHelper", "in takePhotoWithMediaStore(), fileName: " + fileName);
		if (imageCapture == null) {
			return;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

		ImageCapture.OutputFileOptions outputFileOptions;
		// SDK_INT above P means Android 10 or later, where the image is inserted into the shared
		// images collection under the Pictures/motion-detector relative path rather than written
		// to a path directly.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			//One can use the DIRECTORY_DCIM / DIRECTORY_PICTURES based folder path to save to primary and Context.getExternalMediaDirs() to save into SD card.
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
					Environment.DIRECTORY_PICTURES + File.separator + "motion-detector");
			outputFileOptions = new ImageCapture.OutputFileOptions.Builder(
					context.getContentResolver(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					contentValues
			).build();
		}
		else {
			// Older releases write to a plain file path, so the directory must exist before the
			// capture starts.
			if (!ensureDirectory(outputDir)) {
				Logger.warning("CameraXHelper", "Unable to create outputDir: " + outputDir);
				return;
			}
			File photoFile = new File(outputDir, fileName);
			Logger.warn("CameraXHelper", "photoFile: " + photoFile);
			outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
		}

		imageCapture.takePicture(
				outputFileOptions,
				ContextCompat.getMainExecutor(context),
				new ImageCapture.OnImageSavedCallback() {
					@Override
					public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
						Logger.debug("CameraXHelper", "Photo has been saved successfully,"+ outputFileResults.getSavedUri());
						Uri savedUri = outputFileResults.getSavedUri();
						String msg = "Photo capture succeeded: $savedUri, " + savedUri;
						Logger.debug("CameraXHelper", msg);
						// Here the capture flag goes back to true only when a listener is present,
						// whereas onError resets it in every case.
						if (photoSaveListener != null) {
							// getPath() returns only the path component of the saved URI; for a
							// MediaStore insert that is the path of the content URI, not a file
							// location.
							String fullPath = savedUri.getPath();
							Logger.warn("CameraXHelper", "fullPath, " + fullPath);
							photoSaveListener.onPictureSaved(fullPath, savedUri);
							safeToTakePicture = true;
						}
					}

					@Override
					public void onError(ImageCaptureException exception) {
						String msg = "Error saving photo: " + exception.getMessage();
						Logger.error("CameraXHelper", msg);
						// Stores the error message as a crash-report custom key, so later crash
						// reports carry it.
						FirebaseCrashlytics.getInstance().setCustomKey("camerax_key", exception.getMessage());
						if (photoSaveListener != null) {
							photoSaveListener.onPictureFailed(exception.getMessage());
						}
						safeToTakePicture = true;
					}
				});
	}

	/**
	 * The null check here and the one in takePhotoWithMediaStore make a call that arrives before
	 * binding finishes a silent no-op, with no listener callback.
	 */
	@Override
	public void takePicture(String fileName) {
		Logger.warn("CameraXHelper", "in takePhoto(), filename: " + fileName);

		if (imageCapture == null) {
			return;
		}

		takePhotoWithMediaStore(fileName);
	}

	@Override
	protected void setSafeToTakePicture(boolean ok) {
		Logger.warn("CameraXHelper", "in setSafeToTakePicture: " + ok);
		safeToTakePicture = ok;
	}

	@Override
	public void startCamera(boolean defaultLens,
							  LifecycleOwner lifecycleOwner,
							  boolean usePreview,
							  PreviewView previewView) {
		Logger.warn("CameraXHelper", "in startCamera()");
		if (context == null) {
			return;
		}

		// getInstance returns a future, and the listener below runs on the main thread when it
		// completes, so this method returns before any use case is bound.
		ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);

		cameraProviderFuture.addListener(new Runnable() {
			@Override
			public void run() {
				Logger.warn("CameraXHelper", "in run()");
				// Reset first so a failed get leaves null rather than the previous provider. On
				// failure nothing is bound and the error goes to captureResultListener.
				cameraProvider = null;
				try {
					cameraProvider = cameraProviderFuture.get();
				} catch (ExecutionException | CancellationException | InterruptedException e) {
					// Handle any errors (including cancellation) here.
					e.printStackTrace();
					if (captureResultListener != null) {
						captureResultListener.onCaptureError("camera provider error " + e);
					}
					return;
				}

				// Both lens checks run before binding, so cameraCallback learns which cameras
				// exist even if binding later fails.
				boolean has_back_camera = false;
				boolean has_front_camera = false;
				if (cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
					has_front_camera = true;
				}
				if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
					has_back_camera = true;
				}

				if (cameraCallback != null) {
					cameraCallback.onCamerasDetected(has_back_camera, has_front_camera);
				}

				// Runs on the main thread with the arguments captured from startCamera.
				bindUseCases(defaultLens, lifecycleOwner, usePreview, previewView);
			}
		}, ContextCompat.getMainExecutor(context));
	}

	/**
	 * Package-private, so instances come from CameraXHelperBase.create, which also supplies
	 * context and executor; neither is set here.
	 */
	CameraXHelper(FragmentCallbacks cameraCallback,
				  BaseCameraFragment.CameraViewListener cameraViewListener,
				  BaseCameraFragment.FragmentViewListener fragmentViewListener,
				  FrameCallbacks photoSaveListener,
				  CameraCallbacks frameListener,
				  CaptureResultListener captureResultListener) {
		super(cameraCallback, cameraViewListener, fragmentViewListener, photoSaveListener, frameListener, captureResultListener);
	}

	/**
	 * Builds fresh use cases on every call, so each call replaces imageCapture and the analyzer.
	 * Throws IllegalStateException when no provider has been obtained; startCamera calls it only
	 * after a successful get.
	 */
	public void bindUseCases(boolean defaultLens,
							 LifecycleOwner lifecycleOwner,
							 boolean usePreview,
							 PreviewView previewView) {
		if (cameraProvider == null) {
			throw new IllegalStateException("Camera initialization failed.");
		}
		// Surface.ROTATION_0 maps to 0 degrees, so rotation is always 0, which setTargetRotation
		// reads as Surface.ROTATION_0.
		int rotation = ROTATION_MAP.get(Surface.ROTATION_0);
		Logger.warn("CameraXHelper", "rotation: " + rotation);
		// defaultLens true keeps the back camera, and false selects the front one. The analyzer is told
		// whether the front camera is in use.
		lensSelector = CameraSelector.DEFAULT_BACK_CAMERA;
		if (!defaultLens) {
			lensSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
		}
		Logger.warn("CameraXHelper", "cameraSelector: " + (lensSelector == CameraSelector.DEFAULT_BACK_CAMERA));


		// The same value 0 is passed to setTargetAspectRatio() on both builders.
		int aspectRatio = AspectRatio.RATIO_4_3;
		ImageCapture.Builder captureBuilder = new ImageCapture.Builder();
		// Minimize-latency mode favors capture speed over image quality.
		imageCapture = captureBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setTargetAspectRatio(aspectRatio).setTargetRotation(rotation).build();
		ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder();
		// With keep-only-latest, a frame that arrives while the analyzer is busy replaces the
		// pending one instead of queueing, so a slow analyzer sees the newest frame and older ones
		// are dropped.
		ImageAnalysis imageAnalysis = analysisBuilder.setTargetAspectRatio(aspectRatio).setTargetRotation(rotation).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
		// The analyzer runs on executor, the single-thread executor from create, so frames are
		// analyzed one at a time off the main thread.
		imageAnalysis.setAnalyzer(executor, new VideoFrameAnalyzer(frameListener, lensSelector == CameraSelector.DEFAULT_FRONT_CAMERA, null));

		int previewAspectRatio = AspectRatio.RATIO_4_3;
		String msg = "Preview aspect ratio: $screenAspectRatio" + previewAspectRatio;
		Logger.debug("CameraXHelper", msg);
		// Must unbind the use-cases before rebinding them.
		cameraProvider.unbindAll();

		try {
			// A variable number of use-cases can be passed here -
			// camera provides access to CameraControl & CameraInfo
			if (usePreview) {
				Preview previewUseCase = new Preview.Builder()
						.setTargetAspectRatio(previewAspectRatio)
						.setTargetRotation(rotation)
						.build();
				camera = cameraProvider.bindToLifecycle(lifecycleOwner, lensSelector, previewUseCase, imageCapture, imageAnalysis);
				// Frames reach previewView only once its surface provider is set here.
				previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
			}
			else {
				camera = cameraProvider.bindToLifecycle(lifecycleOwner, lensSelector, imageCapture, imageAnalysis);
			}
			// onCameraOpened and the safe-to-capture flag happen only with a cameraCallback and
			// only if binding did not throw. A bind exception is printed and reported to
			// captureResultListener.
			if (cameraCallback != null) {
				Logger.debug("CameraXHelper", "calling onCameraOpened");
				cameraCallback.onCameraOpened(defaultLens, true);
				setSafeToTakePicture(true);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			if (captureResultListener != null) {
				captureResultListener.onCaptureError("camera bind error " + exc);
			}
		}
	}
}
