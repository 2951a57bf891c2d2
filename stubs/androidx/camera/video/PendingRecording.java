// Stand-in for CameraX's PendingRecording (androidx.camera is not served): start makes the MediaStore entry, opens
// its stream and reports Start.
package androidx.camera.video;

import android.net.Uri;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class PendingRecording {
    private final Recorder recorder;
    private final MediaStoreOutputOptions options;

    PendingRecording(Recorder recorder, MediaStoreOutputOptions options) {
        this.recorder = recorder;
        this.options = options;
    }

    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        Uri uri = options.resolver.insert(options.collection, options.values);
        try {
            Recording recording = new Recording(recorder, options.resolver.openOutputStream(uri),
                    new OutputResults(uri), executor, listener);
            // A second start replaces the active recording in this stub, where CameraX's Recorder
            // throws IllegalStateException while one is active.
            recorder.setActive(recording);
            executor.execute(() -> listener.accept(new VideoRecordEvent.Start(new OutputResults(uri))));
            return recording;
        } catch (java.io.FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
