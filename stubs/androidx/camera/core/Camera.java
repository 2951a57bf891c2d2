// Stand-in for CameraX's Camera, and the stand-in camera device behind it (androidx.camera is not served): while
// bound it reads frames at a steady rate from the image files in the folder that the system property
// "camera.frames.dir" names (plain grey frames when none is set) and hands them to its use cases.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Camera {
    private static final long FRAME_MILLIS = 100;
    private static final int GREY_WIDTH = 640;
    private static final int GREY_HEIGHT = 480;

    private final CameraInfo cameraInfo;
    private final UseCase[] useCases;
    private final File[] files;
    private ScheduledExecutorService device;
    private int nextFile;
    private byte[] frame;
    private int width;
    private int height;

    /** Made by ProcessCameraProvider.bindToLifecycle; starts delivering frames when it has use cases. */
    public Camera(CameraSelector selector, UseCase... useCases) {
        this.cameraInfo = new CameraInfo(selector.front);
        this.useCases = useCases;
        String dir = System.getProperty("camera.frames.dir");
        File[] found = dir == null ? null : new File(dir).listFiles(File::isFile);
        files = found == null ? new File[0] : found;
        Arrays.sort(files);
        for (UseCase useCase : useCases) {
            useCase.camera = this;
        }
        if (useCases.length > 0) {
            device = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "stand-in camera");
                thread.setDaemon(true);
                return thread;
            });
            device.scheduleAtFixedRate(this::deliverFrame, 0, FRAME_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /** Stops the frames and unbinds the use cases. */
    public void close() {
        if (device != null) {
            device.shutdownNow();
        }
        for (UseCase useCase : useCases) {
            if (useCase.camera == this) {
                useCase.camera = null;
            }
        }
    }

    private void deliverFrame() {
        try {
            byte[] grey;
            int w;
            int h;
            synchronized (this) {
                readFrame();
                grey = frame;
                w = width;
                h = height;
            }
            for (UseCase useCase : useCases) {
                useCase.onFrame(grey, w, h);
            }
        } catch (RuntimeException e) {
            Log.e("Camera", "stand-in frame failed", e);
        }
    }

    /** The next image file as grey bytes, or a plain grey frame when there is none. */
    private void readFrame() {
        Bitmap bitmap = files.length == 0 ? null : BitmapFactory.decodeFile(files[nextFile++ % files.length].getPath());
        if (bitmap == null) {
            width = GREY_WIDTH;
            height = GREY_HEIGHT;
            frame = new byte[width * height];
            Arrays.fill(frame, (byte) 128);
            return;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        frame = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            frame[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
        }
    }

    /** Writes the current frame as a JPEG. */
    synchronized void writeJpeg(OutputStream out) {
        if (frame == null) {
            readFrame();
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int g = frame[i] & 0xff;
            pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
        }
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
}
