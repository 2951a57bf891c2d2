package app.camera.helper;

/**
 * What the service asks of a camera helper. A helper without still capture ignores takePicture.
 */
public interface CameraHelper {
    default void takePicture(String fileName) {
    }

    default void onInfo(String message) {
    }
}
