// Stand-in for CameraX's CameraSelector (androidx.camera is not served): the two default selectors of the
// stand-in camera device.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(true);
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(false);

    final boolean front;

    private CameraSelector(boolean front) {
        this.front = front;
    }

    @Override
    public String toString() {
        return front ? "CameraSelector(front)" : "CameraSelector(back)";
    }
}
