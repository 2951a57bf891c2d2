/*
 * Start, stop and query control over one ongoing video recording.
 */
package app.camera;

public interface VideoCaptureCallbacks {
    void startRecording();
    void stopRecording();
    boolean isRecording();
}
