// Stand-in for CameraX's Recorder (androidx.camera is not served): writes the frames it receives to the active
// recording's output.
package androidx.camera.video;

import android.content.Context;

public final class Recorder {
    private volatile Recording active;

    public PendingRecording prepareRecording(Context context, MediaStoreOutputOptions options) {
        return new PendingRecording(this, options);
    }

    void setActive(Recording recording) {
        active = recording;
    }

    void clearActive(Recording recording) {
        if (active == recording) {
            active = null;
        }
    }

    void write(byte[] frame) {
        Recording recording = active;
        if (recording != null) {
            recording.write(frame);
        }
    }

    public static final class Builder {
        private QualitySelector qualitySelector;

        public Builder setQualitySelector(QualitySelector qualitySelector) {
            this.qualitySelector = qualitySelector;
            return this;
        }

        /**
         * The quality selector is ignored in this stub, unlike CameraX, which picks the recording
         * resolution from it.
         */
        public Recorder build() {
            return new Recorder();
        }
    }
}
