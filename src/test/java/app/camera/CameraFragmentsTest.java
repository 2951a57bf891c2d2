/*
 * Robolectric tests that the CameraX fragment, its video variant and the Camera1 fragment open a
 * camera, pass grey frames on and save a picture or a video, and that the frame analyzer drops row
 * padding. The test class implements the fragments' callback interfaces itself and records what
 * they report in fields, which the assertions then read. Each test builds a fragment and hosts it
 * through host(), which registers this object as the listener and idles the main looper. Frames
 * arrive on another thread, so the frame fields are volatile and the latch tells the test when
 * frames have come.
 */
package app.camera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import app.callback.CameraCallbacks;
import app.callback.FragmentCallbacks;
import app.callback.FrameCallbacks;
import app.settings.DetectorSettings;
import camera.legacy.Camera1Fragment;
import camera.legacy.CameraPreview;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.camera.BaseCameraFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentsTest implements CameraCallbacks, FrameCallbacks, FragmentCallbacks, CaptureResultListener {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh latch that waits
     * for three frames.
     */
    private final CountDownLatch frame = new CountDownLatch(3);
    /**
     * Written by the frame thread and read by the test thread, hence volatile.
     */
    private volatile byte[] frameBytes;
    private volatile int frameWidth;
    private boolean cameraOpened;
    private String picturePath;
    private Uri videoUri;

    @BeforeClass
    public static void loadOpenCv() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /** The stand-in camera reads its frames from a folder holding one grey 32x24 image. */
    @Before
    public void grantCameraAndWriteFrame() throws Exception {
        // Granting CAMERA lets the fragments' permission check pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Bitmap grey = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // Each channel is 77, so the grey's luminance byte is also 77, which awaitGreyFrames
        // checks.
        grey.eraseColor(Color.rgb(77, 77, 77));
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "frame.png"))) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Points the camera.frames.dir system property at the folder that holds frame.png.
        System.setProperty("camera.frames.dir", folder.getRoot().getPath());
    }

    private FragmentActivity host(BaseCameraFragment fragment) {
        // This test fills four of the six listener slots, and the other two are null.
        fragment.setListeners(this, null, null, this, this, this);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling runs the work the fragment posted to the main thread while it started, such as
        // its open callbacks.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads Camera1Fragment's private camera field by reflection. Null means the fragment holds no
     * camera.
     */
    private static Camera camera(BaseCameraFragment fragment) throws Exception {
        Field field = Camera1Fragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(fragment);
    }

    private void awaitGreyFrames(int width) throws InterruptedException {
        // await returns false if three frames have not come within 5 seconds, which fails the
        // test.
        assertTrue(frame.await(5, TimeUnit.SECONDS));
        assertEquals(width, frameWidth);
        // Masking with 0xff reads the signed byte as 0 to 255.
        assertEquals(77, frameBytes[0] & 0xff);
    }

    @Test
    public void cameraXFragmentPassesFramesAndSavesJpegAfterPauseAndResume() throws Exception {
        BaseCameraFragment fragment = CameraXFragmentBase.createCameraFragment(true, false);
        FragmentActivity activity = host(fragment);
        assertTrue(cameraOpened);
        awaitGreyFrames(32);
        // Capping the maximum lifecycle at STARTED pauses the fragment, and RESUMED resumes it, so
        // the capture below runs after a pause and resume cycle.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();

        // The test expects the fragment's MediaStore insert to return this uri, and expects its
        // path to come back as the picture's path.
        Uri entry = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Bytes the fragment writes to that uri are collected in jpeg, so the saved image can be
        // decoded and checked.
        shadowOf(activity.getContentResolver()).registerOutputStream(entry, jpeg);
        fragment.capturePicture("picture.jpg");
        shadowOf(getMainLooper()).idle();
        assertEquals(entry.getPath(), picturePath);
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        // A width of 32 shows the JPEG holds the full-size frame.
        assertEquals(32, saved.getWidth());
    }

    @Test
    public void videoCaptureFragmentRecordsOnRequest() throws Exception {
        // Video recording is switched on in the settings before the fragment is created.
        DetectorSettings.getInstance(RuntimeEnvironment.getApplication()).setVideoRecordingEnabled(true);
        BaseCameraFragment fragment = CameraXFragmentBase.createCameraFragment(true, true);
        FragmentActivity activity = host(fragment);
        awaitGreyFrames(32);

        Uri entry = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(entry, video);
        fragment.getVideoRecorder().startRecording();
        shadowOf(getMainLooper()).idle();
        assertTrue(fragment.getVideoRecorder().isRecording());
        // Polls for up to 100 x 50 ms = 5 seconds until the recorder has written something.
        for (int i = 0; i < 100 && video.size() == 0; i++) {
            Thread.sleep(50);
        }
        fragment.getVideoRecorder().stopRecording();
        shadowOf(getMainLooper()).idle();
        assertFalse(fragment.getVideoRecorder().isRecording());
        assertEquals(entry, videoUri);
        // At least 32 * 24 = 768 bytes, one grey frame's worth of luma.
        assertTrue(video.size() >= 32 * 24);
    }

    @Test
    public void camera1FragmentPassesPreviewFramesAndSavesPicture() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera as id 0, so the fragment has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        BaseCameraFragment fragment = Camera1Fragment.newInstance(true);
        host(fragment);
        // The open completes off the main thread, so the loop idles the looper for up to 100 x 20
        // ms = 2 seconds until onCameraOpened reports success.
        for (int i = 0; i < 100 && !cameraOpened; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(cameraOpened);

        CameraPreview preview = (CameraPreview) ((ViewGroup) fragment.getView().findViewById(R.id.overlay_container)).getChildAt(0);
        // surfaceCreated is called directly instead of waiting for a real surface.
        preview.surfaceCreated(preview.getHolder());
        Camera camera = camera(fragment);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width * height luma bytes plus half as many chroma bytes, so a 32x24 preview
        // needs 768 + 384 = 1152 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 77);
        // The asserts right after this call expect the preview callback to reach onFrame before it
        // returns.
        shadowOf(camera).invokePreviewCallback(nv21);
        assertEquals(size.width, frameWidth);
        assertEquals(77, frameBytes[0] & 0xff);

        // No looper idling follows, so the test expects the picture to be saved before
        // capturePicture returns.
        fragment.capturePicture("legacy.jpg");
        assertNotNull(picturePath);
        assertTrue(new File(picturePath).isFile());
    }

    /** Paused before the background open returns: the opened camera is released, not kept. */
    @Test
    public void camera1FragmentPausedDuringOpenReleasesTheCamera() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BaseCameraFragment fragment = Camera1Fragment.newInstance(true);
        fragment.setListeners(this, null, null, this, this, this);
        // The controller is kept so that the test can pause the activity itself.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Pauses at once after the commit, while the camera open may still be running.
        host.pause();
        CountDownLatch opened = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this countdown runs only
        // after the work already queued on it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(opened::countDown);
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        // Delivers to the main thread whatever the finished background work posted.
        shadowOf(getMainLooper()).idle();
        // Null means the fragment released the camera it opened and kept no reference to it.
        assertNull(camera(fragment));
    }

    /** A plane whose rows are padded to a stride of 3: the frame holds only the 2 pixels of each row. */
    @Test
    public void analyzerSkipsRowPadding() {
        // With a row stride of 3 and a width of 2, the buffer is [1, 2, pad] followed by [3, 4];
        // the last row carries no padding, so the buffer is 5 bytes long rather than 6.
        new VideoFrameAnalyzer(this, false, null).analyze(new ImageProxy() {
            public PlaneProxy[] getPlanes() {
                return new PlaneProxy[]{new PlaneProxy() {
                    public ByteBuffer getBuffer() {
                        return ByteBuffer.wrap(new byte[]{1, 2, 0, 3, 4});
                    }

                    public int getRowStride() {
                        return 3;
                    }
                }};
            }

            public int getWidth() {
                return 2;
            }

            public int getHeight() {
                return 2;
            }

            public ImageInfo getImageInfo() {
                return () -> 0;
            }

            // Does nothing; the image holds no resources.
            public void close() {
            }
        });
        assertArrayEquals(new byte[]{1, 2, 3, 4}, frameBytes);
    }

    @Override
    public void onFrame(byte[] data, int width, int height) {
        frameBytes = data;
        frameWidth = width;
        // The fields are set before countDown, and a thread that returns from await sees writes
        // made before the countdown.
        frame.countDown();
    }

    @Override
    public void onCamerasDetected(boolean hasBack, boolean hasFront) {
    }

    @Override
    public void onCameraOpened(boolean front, boolean opened) {
        // Records the reported result, so a failed open leaves the flag false.
        cameraOpened = opened;
    }

    @Override
    public void onPictureSaved(String path, Uri uri) {
        picturePath = path;
    }

    @Override
    public void onPictureFailed(String message) {
        // Turns a reported save failure into an AssertionError that carries the message.
        throw new AssertionError(message);
    }

    @Override
    public void onCaptureReady() {
    }

    @Override
    public void onCaptureError(String msg) {
        throw new AssertionError(msg);
    }

    @Override
    public void onNoCameraFound() {
    }

    @Override
    public void onVideoSaved(Uri uri) {
        // Kept so the test can compare it with the uri whose output stream it registered.
        videoUri = uri;
    }
}
