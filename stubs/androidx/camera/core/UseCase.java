// Stand-in for CameraX's UseCase (androidx.camera is not served): what ProcessCameraProvider binds to a Camera;
// the bound Camera hands it each frame.
package androidx.camera.core;

public abstract class UseCase {
    /** The camera this use case is bound to, null while unbound. */
    volatile Camera camera;

    /** Called on the camera's thread with each frame's grey plane. */
    protected void onFrame(byte[] grey, int width, int height) {
    }
}
