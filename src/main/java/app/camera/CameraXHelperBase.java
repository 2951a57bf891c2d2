/*
 * Holds the state and callbacks shared by the CameraX helpers and chooses which helper to build.
 * create picks the concrete class, fills in context and a single-thread executor, and then calls
 * startCamera, so both fields are set by the time startCamera runs. The provider, bound camera,
 * lens selector and image capture fields are written by the subclass during binding and read
 * through the getters and by callers in this package. Until a subclass replaces them, video
 * control is a no-op that reports not recording, and videoController is null.
 */
package app.camera;

import app.callback.CameraCallbacks;
import app.callback.FragmentCallbacks;
import app.callback.FrameCallbacks;
import app.camera.helper.CameraHelper;

import com.drarivan.motiondetector.camera.BaseCameraFragment;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.video.VideoCapture;
import androidx.camera.view.PreviewView;

import app.motion.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

public abstract class CameraXHelperBase implements CameraHelper {
	protected static final SparseIntArray ROTATION_MAP = new SparseIntArray();

	static {
		ROTATION_MAP.append(Surface.ROTATION_0, 0);
		ROTATION_MAP.append(Surface.ROTATION_90, 90);
		ROTATION_MAP.append(Surface.ROTATION_180, 180);
		ROTATION_MAP.append(Surface.ROTATION_270, 270);
	}

	protected ProcessCameraProvider cameraProvider;
	protected Context context;
	protected Camera camera;
	/**
	 * Defaults to the back camera until a binding assigns it; callers compare it by identity with
	 * the CameraSelector constants.
	 */
	protected CameraSelector lensSelector = CameraSelector.DEFAULT_BACK_CAMERA;
	protected ImageCapture imageCapture;
	protected ExecutorService executor;
	/**
	 * Volatile because capture callbacks and callers can run on different threads; it is written
	 * by setSafeToTakePicture and by the capture callbacks.
	 */
	protected volatile boolean safeToTakePicture;
	protected FragmentCallbacks cameraCallback = null;
	protected BaseCameraFragment.CameraViewListener cameraViewListener = null;
	protected BaseCameraFragment.FragmentViewListener fragmentViewListener;
	protected FrameCallbacks photoSaveListener;
	protected CameraCallbacks frameListener;
	protected CaptureResultListener captureResultListener;
	private final String fileNameFormat;
	private final double fourThreeRatio;
	private final double sixteenNineRatio;
	/**
	 * No-op default: start and stop do nothing and isRecording() is always false.
	 */
	protected VideoCaptureCallbacks videoCaptureControl = new VideoCaptureCallbacks() {
		@Override
		public void startRecording() {
		}

		@Override
		public boolean isRecording() {
			return false;
		}

		@Override
		public void stopRecording() {
		}
	};
	VideoCapture videoController = null;

	/**
	 * Only stores the listeners; context and executor stay null until create assigns them.
	 */
	CameraXHelperBase(FragmentCallbacks cameraCallback,
					  BaseCameraFragment.CameraViewListener cameraViewListener,
					  BaseCameraFragment.FragmentViewListener fragmentViewListener,
					  FrameCallbacks photoSaveListener,
					  CameraCallbacks frameListener,
					  CaptureResultListener captureResultListener) {
		this.fileNameFormat = "yyyy-MM-dd-HH-mm-ss-SSS";
		this.fourThreeRatio = 4.0 / 3.0;
		this.sixteenNineRatio = 16.0 / 9.0;

		this.cameraCallback = cameraCallback;
		this.cameraViewListener = cameraViewListener;
		this.fragmentViewListener = fragmentViewListener;
		this.photoSaveListener = photoSaveListener;
		this.frameListener = frameListener;
		this.captureResultListener = captureResultListener;
	}

	/**
	 * withVideo true builds VideoCaptureHelper, false builds CameraXHelper. context and executor
	 * are assigned before startCamera, which in CameraXHelper returns at once when context is
	 * null.
	 */
	public static CameraXHelperBase create(Context context,
										   boolean defaultLens,
										   FragmentCallbacks cameraCallback,
										   BaseCameraFragment.CameraViewListener cameraViewListener,
										   BaseCameraFragment.FragmentViewListener fragmentViewListener,
										   FrameCallbacks photoSaveListener,
										   CameraCallbacks frameListener,
										   CaptureResultListener captureResultListener,
										   boolean withVideo,
										   LifecycleOwner lifecycleOwner,
										   boolean usePreview,
										   PreviewView previewView) {
		CameraXHelperBase self;
		if (!withVideo) {
			self = new CameraXHelper(cameraCallback, cameraViewListener, fragmentViewListener, photoSaveListener, frameListener, captureResultListener);
		}
		else {
			self = new VideoCaptureHelper(cameraCallback, cameraViewListener, fragmentViewListener, photoSaveListener, frameListener, captureResultListener);
		}
		self.context = context;
		// Each helper gets its own new single-thread executor, so that helper's frame analysis
		// runs in order on one thread.
		self.executor = Executors.newSingleThreadExecutor();
		self.startCamera(defaultLens, lifecycleOwner, usePreview, previewView);
		// The returned helper may not have bound any use case yet, since startCamera in
		// CameraXHelper completes asynchronously; getImageCapture can return null until then.
		return self;
	}

	public ImageCapture getImageCapture() {
		return imageCapture;
	}

	public VideoCaptureCallbacks getVideoCaptureControl() {
		return videoCaptureControl;
	}

	public VideoCapture getVideoController() {
		return videoController;
	}

	/**
	 * CameraXHelper overrides this with the same effect under a different log tag.
	 */
	protected void setSafeToTakePicture(boolean ok) {
		Logger.warn("CameraXHelperBase", "in setSafeToTakePicture: " + ok);
		safeToTakePicture = ok;
	}

	public abstract void startCamera(boolean useDefaultCamera, LifecycleOwner lifecycleOwner,
									  boolean requirePreview, PreviewView previewView);
}
