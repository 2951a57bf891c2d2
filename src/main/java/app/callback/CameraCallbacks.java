package app.callback;

/**
 * Receives the camera's frames as grey bytes, one per pixel, width by height.
 */
public interface CameraCallbacks {
    void onFrame(byte[] data, int width, int height);
}
