package app.camera;

import M.l0_2;

import app.callback.CameraCallbacks;
import app.callback.FragmentCallbacks;
import app.callback.FrameCallbacks;
import app.camera.helper.CameraHelper;

import com.drarivan.motiondetector.camera.BaseCameraFragment;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.camera.core.n_2;
import androidx.camera.view.PreviewView;

import app.motion.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import y.h_2;
import y.p_2;

/**
 * Common state for the camera helpers. create() picks the subclass and starts the camera
 * immediately.
 */
public abstract class CameraXHelperBase implements CameraHelper {
	protected static final SparseIntArray ROTATION_MAP = new SparseIntArray();

	static {
		ROTATION_MAP.append(Surface.ROTATION_0, 0);
		ROTATION_MAP.append(Surface.ROTATION_90, 90);
		ROTATION_MAP.append(Surface.ROTATION_180, 180);
		ROTATION_MAP.append(Surface.ROTATION_270, 270);
	}

	protected androidx.camera.lifecycle.e_2 cameraProvider;
	protected Context context;
	protected h_2 camera;
	protected p_2 lensSelector = p_2.d;
	protected n_2 imageCapture;
	protected ExecutorService executor;
	/**
	 * volatile, so a write from a capture callback on one thread is seen by reads on another.
	 */
	protected volatile boolean safeToTakePicture;
	protected FragmentCallbacks cameraCallback = null;
	protected BaseCameraFragment.CameraViewListener analyzer = null;
	protected BaseCameraFragment.FragmentViewListener resolutionSelector;
	protected FrameCallbacks photoSaveListener;
	protected CameraCallbacks captureListener;
	protected CaptureResultListener processCallback;
	private final String fileNameFormat;
	private final double fourThreeRatio;
	private final double sixteenNineRatio;
	/**
	 * The default control does nothing and reports no recording. It stays in use wherever a
	 * subclass does not replace it.
	 */
	protected VideoCaptureCallbacks videoCaptureControl = new VideoCaptureCallbacks() {
		@Override
		public void startCaptureVideo() {
		}

		@Override
		public boolean isRecording() {
			return false;
		}

		@Override
		public void stopCaptureVideo() {
		}
	};
	/**
	 * Null unless a subclass sets it. VideoCaptureFragment treats null as error 697.
	 */
	l0_2 videoController = null;

	CameraXHelperBase(FragmentCallbacks cameraCallback,
					  BaseCameraFragment.CameraViewListener analyzer,
					  BaseCameraFragment.FragmentViewListener resolutionSelector,
					  FrameCallbacks photoSaveListener,
					  CameraCallbacks captureListener,
					  CaptureResultListener processCallback) {
		this.fileNameFormat = "yyyy-MM-dd-HH-mm-ss-SSS";
		this.fourThreeRatio = 4.0 / 3.0;
		this.sixteenNineRatio = 16.0 / 9.0;

		this.cameraCallback = cameraCallback;
		this.analyzer = analyzer;
		this.resolutionSelector = resolutionSelector;
		this.photoSaveListener = photoSaveListener;
		this.captureListener = captureListener;
		this.processCallback = processCallback;
	}

	/**
	 * withVideo true builds VideoCaptureHelper, false builds CameraXHelper. context and executor
	 * are assigned before startCamera2, which in CameraXHelper returns at once when context is
	 * null.
	 */
	public static CameraXHelperBase create(Context context,
										   boolean defaultLens,
										   FragmentCallbacks cameraCallback,
										   BaseCameraFragment.CameraViewListener analyzer,
										   BaseCameraFragment.FragmentViewListener resolutionSelector,
										   FrameCallbacks photoSaveListener,
										   CameraCallbacks captureListener,
										   CaptureResultListener processCallback,
										   boolean withVideo,
										   androidx.lifecycle.p_2 lifecycleOwner,
										   boolean usePreview,
										   PreviewView previewView) {
		CameraXHelperBase self;
		if (!withVideo) {
			self = new CameraXHelper(cameraCallback, analyzer, resolutionSelector, photoSaveListener, captureListener, processCallback);
		}
		else {
			self = new VideoCaptureHelper(cameraCallback, analyzer, resolutionSelector, photoSaveListener, captureListener, processCallback);
		}
		self.context = context;
		// A single thread, so analysis frames are handled one at a time in arrival order. Each
		// create() call makes a new executor.
		self.executor = Executors.newSingleThreadExecutor();
		self.startCamera2(defaultLens, lifecycleOwner, usePreview, previewView);
		return self;
	}

	public n_2 getImageCapture() {
		return imageCapture;
	}

	public VideoCaptureCallbacks getVideoCaptureControl() {
		return videoCaptureControl;
	}

	public l0_2 getVideoController() {
		return videoController;
	}

	protected void setSafeToTakePicture(boolean ok) {
		Logger.warn("CameraXHelperBase", "in setSafeToTakePicture: " + ok);
		safeToTakePicture = ok;
	}

	public abstract void startCamera2(boolean useDefaultCamera, androidx.lifecycle.p_2 lifecycleOwner,
									  boolean requirePreview, PreviewView previewView);
}
