// Stand-in for CameraX's ImageCapture use case (androidx.camera is not served): takePicture writes the bound
// camera's current frame as a JPEG to the file or MediaStore entry the options name.
package androidx.camera.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    /**
     * The picture is written on the calling thread before this returns, while CameraX captures
     * asynchronously and returns at once; only the callback goes through the executor, as in
     * CameraX.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Camera bound = camera;
        try {
            if (bound == null) {
                throw new IllegalStateException("ImageCapture is not bound to a camera");
            }
            Uri uri;
            OutputStream out;
            if (options.file != null) {
                uri = Uri.fromFile(options.file);
                out = new FileOutputStream(options.file);
            } else {
                uri = options.resolver.insert(options.collection, options.values);
                out = options.resolver.openOutputStream(uri);
            }
            try {
                bound.writeJpeg(out);
            } finally {
                out.close();
            }
            executor.execute(() -> callback.onImageSaved(new OutputFileResults(uri)));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new ImageCaptureException(e.toString(), e)));
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class OutputFileOptions {
        final File file;
        final ContentResolver resolver;
        final Uri collection;
        final ContentValues values;

        OutputFileOptions(Builder builder) {
            file = builder.file;
            resolver = builder.resolver;
            collection = builder.collection;
            values = builder.values;
        }

        public static final class Builder {
            private File file;
            private ContentResolver resolver;
            private Uri collection;
            private ContentValues values;

            public Builder(File file) {
                this.file = file;
            }

            public Builder(ContentResolver resolver, Uri collection, ContentValues values) {
                this.resolver = resolver;
                this.collection = collection;
                this.values = values;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(this);
            }
        }
    }

    public static final class Builder {
        /**
         * Capture mode, aspect ratio and rotation are all ignored in this stub, unlike CameraX,
         * which applies them to the built use case.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
