// Stand-in for CameraX's Camera, and the stand-in camera device behind it (androidx.camera is not served): while
// bound it reads frames at a steady rate from the image files in the folder that the system property
// "camera.frames.dir" names (plain grey frames when none is set) and hands them to its use cases.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Camera {
    private static final long FRAME_MILLIS = 100;
    private static final int GREY_WIDTH = 640;
    private static final int GREY_HEIGHT = 480;

    private final CameraInfo cameraInfo;
    private final UseCase[] useCases;
    private final List<Bitmap> images = new ArrayList<>();
    private ScheduledExecutorService device;
    private int nextImage;
    private byte[] frame;
    private int width;
    private int height;

    /**
     * Made by ProcessCameraProvider.bindToLifecycle; reads the image files here, on the binding
     * thread, and starts delivering frames when it has use cases.
     */
    public Camera(CameraSelector selector, UseCase... useCases) {
        this.cameraInfo = new CameraInfo(selector.front);
        this.useCases = useCases;
        String dir = System.getProperty("camera.frames.dir");
        File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                try {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (image != null) {
                        images.add(image);
                    }
                } catch (IOException e) {
                    Log.e("Camera", "cannot read " + file, e);
                }
            }
        }
        nextFrame();
        for (UseCase useCase : useCases) {
            useCase.camera = this;
        }
        if (useCases.length > 0) {
            device = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "stand-in camera");
                thread.setDaemon(true);
                return thread;
            });
            device.scheduleAtFixedRate(this::deliverFrame, FRAME_MILLIS, FRAME_MILLIS, TimeUnit.MILLISECONDS);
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
                nextFrame();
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

    /** The next image as grey bytes, or a plain grey frame when there is none. */
    private void nextFrame() {
        if (images.isEmpty()) {
            width = GREY_WIDTH;
            height = GREY_HEIGHT;
            frame = new byte[width * height];
            Arrays.fill(frame, (byte) 128);
            return;
        }
        Bitmap image = images.get(nextImage++ % images.size());
        width = image.getWidth();
        height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        frame = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            frame[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
        }
    }

    /** Writes the current frame as a JPEG. */
    synchronized void writeJpeg(OutputStream out) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int g = frame[i] & 0xff;
            pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
        }
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
}
