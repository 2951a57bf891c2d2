// Stand-in for CameraX's Recording (androidx.camera is not served): receives frames until stopped, then closes its
// output and reports Finalize with the output's uri.
package androidx.camera.video;

import androidx.core.util.Consumer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class Recording implements AutoCloseable {
    private final Recorder recorder;
    private final OutputStream out;
    private final OutputResults results;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private int error = VideoRecordEvent.ERROR_NONE;
    private boolean stopped;

    Recording(Recorder recorder, OutputStream out, OutputResults results, Executor executor,
              Consumer<VideoRecordEvent> listener) {
        this.recorder = recorder;
        this.out = out;
        this.results = results;
        this.executor = executor;
        this.listener = listener;
    }

    synchronized void write(byte[] frame) {
        if (stopped) {
            return;
        }
        try {
            // Raw grey frame bytes go straight to the output, where CameraX encodes the frames
            // into a video file.
            out.write(frame);
        } catch (IOException e) {
            error = VideoRecordEvent.ERROR_UNKNOWN;
        }
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        recorder.clearActive(this);
        try {
            out.close();
        } catch (IOException e) {
            error = VideoRecordEvent.ERROR_UNKNOWN;
        }
        VideoRecordEvent.Finalize event = new VideoRecordEvent.Finalize(results, error);
        executor.execute(() -> listener.accept(event));
    }

    @Override
    public void close() {
        stop();
    }
}
