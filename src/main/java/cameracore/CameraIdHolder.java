package cameracore;

/**
 * The Camera2 id of the camera a fragment has open.
 */
public class CameraIdHolder {
    private final String cameraId;

    public CameraIdHolder(String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraId() {
        return cameraId;
    }
}
