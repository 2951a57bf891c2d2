/*
 * Pairs an OpenCV Mat with the time it was captured; the frame reference is stored as given, not
 * copied.
 */
package app.motion;

public class TimedFrame {
    private org.opencv.core.Mat frame;
    private long timestamp;

    public TimedFrame(org.opencv.core.Mat cvframe, long detectedTime) {
        frame = cvframe;
        timestamp = detectedTime;
    }

    public org.opencv.core.Mat getFrame() {
        return frame;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
