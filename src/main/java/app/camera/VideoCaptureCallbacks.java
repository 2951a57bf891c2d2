package app.camera;

/**
 * Implemented inline by VideoCaptureHelper, where isRecording is true until the Finalize event
 * arrives.
 */
public interface VideoCaptureCallbacks {
    void startCaptureVideo();
    void stopCaptureVideo();
    boolean isRecording();
}
