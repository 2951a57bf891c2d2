// Stand-in for CameraX's VideoRecordEvent (androidx.camera is not served): the stand-in Recorder reports Start and
// Finalize, both with the output's uri.
package androidx.camera.video;

public abstract class VideoRecordEvent {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = 1;

    final OutputResults outputResults;

    VideoRecordEvent(OutputResults outputResults) {
        this.outputResults = outputResults;
    }

    public static final class Start extends VideoRecordEvent {
        Start(OutputResults outputResults) {
            super(outputResults);
        }
    }

    /**
     * Only Start and Finalize are created in this stub, while CameraX also sends Status events
     * repeatedly during recording.
     */
    public static final class Status extends VideoRecordEvent {
        Status(OutputResults outputResults) {
            super(outputResults);
        }
    }

    public static final class Finalize extends VideoRecordEvent {
        private final int error;

        Finalize(OutputResults outputResults, int error) {
            super(outputResults);
            this.error = error;
        }

        public boolean hasError() {
            return error != ERROR_NONE;
        }

        public int getError() {
            return error;
        }

        public OutputResults getOutputResults() {
            return outputResults;
        }
    }
}
