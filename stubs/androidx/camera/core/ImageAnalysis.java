// Stand-in for CameraX's ImageAnalysis use case (androidx.camera is not served): each frame of the bound camera
// goes to the analyzer on its executor; frames are dropped while the previous one is still open.
package androidx.camera.core;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private final AtomicBoolean busy = new AtomicBoolean();
    private Executor executor;
    private Analyzer analyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    protected void onFrame(byte[] grey, int width, int height) {
        Analyzer target = analyzer;
        if (target == null || !busy.compareAndSet(false, true)) {
            return;
        }
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(grey);
            }

            public int getRowStride() {
                return width;
            }
        };
        // Rotation is always 0 here, whatever the target rotation, while CameraX reports the
        // frame's rotation relative to it.
        ImageInfo info = () -> 0;
        ImageProxy image = new ImageProxy() {
            // Only one grey plane is given, where CameraX's default YUV_420_888 frames have three
            // planes.
            public PlaneProxy[] getPlanes() {
                return new PlaneProxy[]{plane};
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }

            public ImageInfo getImageInfo() {
                return info;
            }

            public void close() {
                busy.set(false);
            }
        };
        executor.execute(() -> target.analyze(image));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        /**
         * The builder ignores every argument in this stub, unlike CameraX, which applies them to
         * the built use case.
         */
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
