/*
 * Preview runs only while both a camera and a surface exist. surfaceCreated stores the holder and
 * starts any camera already set; setCamera starts at once if the surface exists. surfaceDestroyed
 * clears the holder and stops the camera's callback and preview. releasePreview only forgets the
 * camera.
 */
package camera.legacy;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.callback.CameraCallbacks;
import app.motion.Logger;

/**
 * Shows the preview of an android.hardware.Camera and hands each preview frame's grey (Y) plane to
 * the callbacks.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraPreview";
    private final CameraCallbacks callbacks;
    private Camera camera;
    /**
     * Non-null between surfaceCreated and surfaceDestroyed.
     */
    private SurfaceHolder surfaceHolder;

    public CameraPreview(Activity activity, Camera camera, CameraCallbacks callbacks) {
        super(activity);
        this.camera = camera;
        this.callbacks = callbacks;
        getHolder().addCallback(this);
    }

    /**
     * Hands over to a newly opened camera, starting its preview when the surface exists.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    public void releasePreview() {
        // Only drops the reference, so a later surfaceDestroyed skips stopping it.
        camera = null;
    }

    private void startPreview() {
        // Without a camera, the start waits for setCamera.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Logger.error(TAG, "cannot start preview: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // For example, 640x480 gives 307200 bytes; in the default NV21 format the first
        // width*height bytes are the Y plane.
        byte[] grey = new byte[size.width * size.height];
        System.arraycopy(data, 0, grey, 0, grey.length);
        callbacks.onFrame(grey, size.width, size.height);
    }
}
