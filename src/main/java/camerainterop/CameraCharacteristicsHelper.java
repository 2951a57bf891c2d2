/*
 * Gets the camera service from the current application, so callers need no Context.
 */
package camerainterop;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Camera2 characteristics of a camera id, from the system camera service.
 */
public final class CameraCharacteristicsHelper {
    /**
     * No instances; only the static lookup is used.
     */
    private CameraCharacteristicsHelper() {
    }

    public static CameraCharacteristics getCharacteristics(String cameraId) {
        CameraManager manager = (CameraManager) ActivityThread.currentApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            return manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            // A CameraAccessException comes back as an unchecked IllegalStateException wrapping
            // it.
            throw new IllegalStateException(e);
        }
    }
}
