// Stand-in for CameraX's VideoCapture use case (androidx.camera is not served): hands the bound camera's frames to
// its Recorder.
package androidx.camera.video;

import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private final T output;

    private VideoCapture(T output) {
        this.output = output;
    }

    public static <T> VideoCapture<T> withOutput(T output) {
        return new VideoCapture<>(output);
    }

    public T getOutput() {
        return output;
    }

    @Override
    protected void onFrame(byte[] grey, int width, int height) {
        if (output instanceof Recorder) {
            ((Recorder) output).write(grey);
        }
    }
}
