// Stand-in for CameraX's CameraInfo (androidx.camera is not served): which camera of the stand-in device.
package androidx.camera.core;

public final class CameraInfo {
    final boolean front;

    CameraInfo(boolean front) {
        this.front = front;
    }
}
