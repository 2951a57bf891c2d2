/*
 * Runs the motion detector screen inside the launcher activity, reached through home's CameraX or
 * Camera1 button. It checks state changes, overlays, sound, history, menus, camera switching and
 * sensors. Camera frames come from PNGs written to a temporary folder that a system property
 * points to. Tests wait with waitFor, which sleeps real time so the camera and detector threads
 * run, then advances the paused main looper by the same step. The state machine, GraphOverlay's
 * private rectangles and circlePages, and Camera1Fragment's private camera are read directly, so
 * those names are part of the tests' contract.
 */
package com.drarivan.motiondetector.ui.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import app.motion.DetectedPoint;
import app.state.StateMachine.StateType;

import camera.legacy.Camera1Fragment;
import camera.legacy.CameraPreview;

import com.drarivan.motiondetector.camera.BaseCameraFragment;
import com.drarivan.motiondetector.db.Motion;
import com.drarivan.motiondetector.db.MotionRepository;

import com.drarivan.motiondetector.GraphOverlay;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.activity.ActivityStart;
import com.drarivan.motiondetector.ui.activity.AppScreens;
import com.drarivan.motiondetector.ui.gallery.GalleryFragmentTest;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MotionDetectorFragmentTest {
    /**
     * A fresh folder for each test, deleted after it, holds the generated frames.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private org.robolectric.android.controller.ActivityController<ActivityStart> host;
    private ActivityStart activity;
    private MotionDetectorFragment fragment;

    /** The media store, answering the picture query only once the test lets it. */
    public static class SlowMediaStore extends GalleryFragmentTest.FakeMediaStore {
        /**
         * Static and one-shot: once counted down it stays open, so later queries in the same JVM
         * answer at once.
         */
        static final CountDownLatch answer = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // Waits at most 2 s and then answers anyway, ignoring whether the latch opened.
                answer.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The row holds exactly one value, so the query must project one column or addRow
            // throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/picture.jpg"});
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Loads OpenCV and the app's native library before each test. A repeat load in the same
        // class loader does nothing.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        System.loadLibrary("hello-jni");
        app = RuntimeEnvironment.getApplication();
        // Resets the settings singletons, so they are rebuilt on this test's application.
        AppScreens.freshSettings();
        // Media reports a 1 s duration and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        System.clearProperty("camera.frames.dir");
        if (host != null) {
            // Ends the activity, so the fragments' teardown runs before the next test.
            host.pause().stop().destroy();
        }
    }

    /** The detector from home's CameraX or Camera1 button. */
    private void open(boolean camera1) {
        // The host is built only if the test has not built it itself, as the shake test does.
        if (host == null) {
            host = Robolectric.buildActivity(ActivityStart.class).setup();
            activity = host.get();
        }
        // button4 opens the Camera1 path and button3 the CameraX path.
        activity.findViewById(camera1 ? R.id.button4 : R.id.button3).performClick();
        // 100 ms of looper time lets navigation finish before the screen is read.
        idle(100);
        fragment = (MotionDetectorFragment) AppScreens.screen(activity);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the stand-in camera and the detector threads run while the main looper keeps up. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms real sleep plus 50 ms of looper time, about 5 s in all,
        // followed by a final check that fails on timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private View view(int id) {
        // Searches only under the detector's view. The camera fragment's views are reached through
        // camera().
        return fragment.getView().findViewById(id);
    }

    private String mode() {
        return ((TextView) view(R.id.modeText)).getText().toString();
    }

    private void startDetector() throws InterruptedException {
        // Once the camera is granted, the tap-to-start overlay appears when the detector is ready,
        // and the click starts detection.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open(false);
        waitFor(() -> view(R.id.startOverlay).getVisibility() == View.VISIBLE);
        view(R.id.startOverlay).performClick();
        idle(100);
    }

    /**
     * Takes resource ids and values in pairs. Booleans and Integers are stored as such and
     * anything else as a String, so an odd count throws.
     */
    private void preferences(Object... keysAndValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = app.getString((Integer) keysAndValues[i]);
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, (String) value);
        }
        // commit writes before returning, so the detector sees the values when it starts.
        editor.commit();
    }

    /** Frames for the stand-in camera: a white block on grey, at each given x in turn. */
    private void frames(int y, int... blockX) throws Exception {
        File dir = folder.newFolder();
        for (int i = 0; i < blockX.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.GRAY);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // The block is 100 by 100. frames(190, 220, 320) places it at y 190, first at x 220 to
            // 320 and then at x 320 to 420, so the two frames differ.
            canvas.drawRect(blockX[i], y, blockX[i] + 100, y + 100, paint);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "frame" + i + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // tearDown clears this property again.
        System.setProperty("camera.frames.dir", dir.getPath());
    }

    private List<Motion> history() throws Exception {
        // Reads all stored events off the main thread, using a new executor for each call.
        return Executors.newSingleThreadExecutor()
                .submit(() -> MotionRepository.getInstance(app).getAllEvents()).get();
    }

    private BaseCameraFragment camera() {
        // The camera fragment is found in the activity's own fragment manager under the container
        // id, not in the nav host.
        return (BaseCameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Menu menu() {
        // Builds a fresh menu and runs the fragment's create and prepare callbacks on it, so the
        // items reflect the current state.
        Menu menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        fragment.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int itemId) {
        // An unknown id would pass null to the handler.
        fragment.onOptionsItemSelected(menu().findItem(itemId));
    }

    @Test
    public void tapToStartRunsSurveillanceWithTheIndicatorBlinking() throws Exception {
        startDetector();
        assertEquals(StateType.STATE_SURVEILLANCE, fragment.stateMachine.getCurrentType());
        assertTrue(mode().contains(app.getString(R.string.surveillance)));
        View indicator = view(R.id.detectorIndicator);
        int before = indicator.getVisibility();
        // After 500 ms the indicator's visibility must differ, which shows it toggles on a timer.
        idle(500);
        assertTrue(before != indicator.getVisibility());
    }

    @Test
    public void asksForTheCameraAndShowsItsMessageWhenDenied() {
        open(false);
        // Opening without the permission asks for the camera alone.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Pausing and resuming makes the fragment check the permission again, now with a rationale
        // due. Its message must then appear somewhere in the window.
        fragment.onPause();
        fragment.onResume();
        idle(500);
        assertTrue(findText(activity.getWindow().getDecorView(), app.getString(R.string.motion_detector_permission_request)));
    }

    private static boolean findText(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Depth-first search through every child view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void motionRaisesTheAlarmWithSoundPictureAndHistoryUntilStopped() throws Exception {
        // A one-second alarm delay, with picture saving switched on.
        preferences(R.string.pref_alarm_delay_key, "1", R.string.pref_alarm_picture_key, true);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The block sits at y 190 and moves from x 220 to 320 between the two frames.
        frames(190, 220, 320);
        startDetector();

        // Motion first brings the candidate state, with the motion icon and the countdown shown.
        waitFor(() -> fragment.stateMachine.getCurrentType() == StateType.STATE_ALARM_CANDIDATE);
        assertEquals(View.VISIBLE, view(R.id.motionIcon).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.countdownText).getVisibility());
        Field rectangles = GraphOverlay.class.getDeclaredField("rectangles");
        rectangles.setAccessible(true);
        // The overlay's private rectangles collection is held live, so the wait below sees boxes
        // drawn later.
        Collection<?> drawn = (Collection<?>) rectangles.get(camera().getView().findViewById(R.id.graph_overlay));
        waitFor(() -> !drawn.isEmpty());
        // 1100 ms goes past the one-second delay, moving the candidate to the alarm state.
        idle(1100);
        assertEquals(StateType.STATE_ALARM, fragment.stateMachine.getCurrentType());
        assertTrue(mode().contains(app.getString(R.string.alarm)));
        assertEquals(View.VISIBLE, view(R.id.countdownText).getVisibility());
        // Exactly one player is created, and it is playing.
        waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
        // The thumbnail button appears, and the history gains an event with a picture uri.
        waitFor(() -> view(R.id.galleryButton).getVisibility() == View.VISIBLE);
        waitFor(() -> {
            try {
                return history().stream().anyMatch(event -> event.uri != null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Stopping the alarm returns to surveillance at once, without idling.
        view(R.id.stopAlarmButton).performClick();
        assertEquals(StateType.STATE_SURVEILLANCE, fragment.stateMachine.getCurrentType());
    }

    @Test
    public void aSecondAlarmRunsItsFullTimeAndStaysMutedOnASilentPhone() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startDetector();
        // Selecting action_save is enough to make the alarm sound here.
        select(R.id.action_save);
        waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
        // Five seconds of looper time let the first alarm run before it is stopped.
        idle(5000);
        view(R.id.stopAlarmButton).performClick();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        waitFor(() -> shadowOf(players.get(0)).getLeftVolume() == 0f);

        select(R.id.action_save);
        // The real sleep lets other threads act on the selection before the looper advances.
        Thread.sleep(300);
        idle(6000);
        // After 6 s the second alarm is still in the alarm state and its player still at volume 0.
        assertEquals(StateType.STATE_ALARM, fragment.stateMachine.getCurrentType());
        assertEquals(0f, shadowOf(players.get(0)).getLeftVolume(), 0f);
    }

    @Test
    public void noMotionRaisesNoAlarm() throws Exception {
        preferences(R.string.pref_alarm_delay_key, "1");
        startDetector();
        // 1.5 s of real time and 2 s of looper time are past the 1 s delay, yet with no frames
        // property set nothing triggers.
        Thread.sleep(1500);
        idle(2000);
        assertEquals(StateType.STATE_SURVEILLANCE, fragment.stateMachine.getCurrentType());
        // Invisible, not gone, while no motion is seen.
        assertEquals(View.INVISIBLE, view(R.id.motionIcon).getVisibility());
    }

    @Test
    public void thePolygonMenuDecidesWhereMotionCounts() throws Exception {
        // The block moves near the top-left corner, at y 10 from x 10 to 120. While the polygon
        // applies, that motion leaves the state at surveillance.
        frames(10, 10, 120);
        startDetector();
        Thread.sleep(1500);
        idle(100);
        assertEquals(StateType.STATE_SURVEILLANCE, fragment.stateMachine.getCurrentType());

        // Choosing no polygon hides its layout and lets the same motion reach the candidate state.
        select(R.id.menu_item_no_polygon);
        assertEquals(View.INVISIBLE, view(R.id.polygonLayout).getVisibility());
        waitFor(() -> fragment.stateMachine.getCurrentType() == StateType.STATE_ALARM_CANDIDATE);
    }

    @Test
    public void circlesFadeOnceATickHoweverManyMapsArrive() throws Exception {
        // An overlay built without the activity and laid out at 640 by 480.
        GraphOverlay overlay = new GraphOverlay(app, null);
        overlay.layout(0, 0, 640, 480);
        overlay.setMotionHistoryAvailable(true);
        // A 64 by 48 map, one tenth of the overlay in each direction, with rows 10 to 39 and
        // columns 10 to 49 set.
        Mat map = Mat.zeros(48, 64, CvType.CV_8UC1);
        map.submat(10, 40, 10, 50).setTo(new Scalar(255));
        Field field = GraphOverlay.class.getDeclaredField("circlePages");
        field.setAccessible(true);
        Collection<?> pages = (Collection<?>) field.get(overlay);
        for (int i = 0; i < 3; i++) {
            // Three maps arrive back to back.
            overlay.drawMotion(map);
        }
        // Waits up to about 2 s for three pages of circles, which the overlay builds off the test
        // thread.
        for (int i = 0; i < 100 && pages.size() < 3; i++) {
            Thread.sleep(20);
        }
        // Takes the first circle of the first page.
        DetectedPoint circle = (DetectedPoint) ((Collection<?>) pages.iterator().next()).iterator().next();
        int radius = circle.getRadius();
        // Advances the looper 300 ms, then polls until the radius changes.
        idle(300);
        for (int i = 0; i < 100 && circle.getRadius() == radius; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // The radius drops by exactly 2, not once for each of the three maps.
        assertEquals(radius - 2, circle.getRadius());
        // Ends the overlay's thread.
        overlay.quitThread();
    }

    @Test
    public void theCameraToggleSwitchesFacingAndWaitsForATap() throws Exception {
        startDetector();
        boolean front = camera().isFrontCamera();
        // A null view is passed, so the handler must not rely on it.
        fragment.onToggleCameraClicked(null);
        idle(100);
        // The toggle goes back to the initial state and waits for a new tap.
        assertEquals(StateType.STATE_INITIAL, fragment.stateMachine.getCurrentType());
        waitFor(() -> view(R.id.startOverlay).getVisibility() == View.VISIBLE);
        assertNotEquals(front, camera().isFrontCamera());
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_device_camera_key), "");
        // The stored value is found in the values array, and the same index in the entries array
        // must name the new facing.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.pref_device_camera_values)).indexOf(stored);
        assertEquals(front ? "Back" : "Front", app.getResources().getStringArray(R.array.pref_device_camera_entries)[index]);
        view(R.id.startOverlay).performClick();
        // The tap goes straight to surveillance.
        assertEquals(StateType.STATE_SURVEILLANCE, fragment.stateMachine.getCurrentType());
    }

    @Test
    public void motionRecordsAVideoWhenEnabled() throws Exception {
        // Progressive mode makes motion start a video recording.
        preferences(R.string.pref_detector_progressive, true);
        frames(190, 220, 320);
        startDetector();
        waitFor(() -> camera().getVideoRecorder().isRecording());
    }

    @Test
    public void shakingTheDeviceEntersTheShakingState() throws Exception {
        preferences(R.string.pref_device_shake_key, "h");
        // The host is built here so the accelerometer can be added before startDetector, whose
        // open reuses this host.
        host = Robolectric.buildActivity(ActivityStart.class).setup();
        activity = host.get();
        SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startDetector();
        // Three readings 150 ms apart, with x going 0, 5, -5 and gravity on z. These swings must
        // count as a shake.
        for (float x : new float[]{0f, 5f, -5f}) {
            Thread.sleep(150);
            idle(150);
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0f, 9.8f}).build());
        }
        assertEquals(StateType.STATE_SHAKING, fragment.stateMachine.getCurrentType());
    }

    @Test
    public void theThumbnailShowsTheLastPictureAndOpensTheGallery() throws Exception {
        startDetector();
        // Capturing a picture is what makes the thumbnail button appear.
        camera().getView().findViewById(R.id.capture_button).performClick();
        waitFor(() -> view(R.id.galleryButton).getVisibility() == View.VISIBLE);
        // Registers the slow provider under the media authority, so the gallery click's query
        // blocks on it.
        Robolectric.buildContentProvider(SlowMediaStore.class).create("media");
        view(R.id.galleryButton).performClick();
        // The click returns while the picture query is still running.
        assertNotEquals(R.id.nav_gallery, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        // Releasing the latch lets the query answer and navigation reach the gallery.
        SlowMediaStore.answer.countDown();
        waitFor(() -> Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId() == R.id.nav_gallery);
    }

    @Test
    public void camera1ShowsMotionRectanglesAndOffersItsPictureSizes() throws Exception {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Ids 0 and 1 with matching facing values, CAMERA_FACING_BACK and CAMERA_FACING_FRONT,
            // give one back and one front camera.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open(true);
        waitFor(() -> view(R.id.startOverlay).getVisibility() == View.VISIBLE);
        view(R.id.startOverlay).performClick();

        CameraPreview preview = (CameraPreview) ((ViewGroup) camera().getView().findViewById(R.id.overlay_container)).getChildAt(0);
        // Calling surfaceCreated by hand lets the preview attach to the camera.
        preview.surfaceCreated(preview.getHolder());
        // Reads Camera1Fragment's private camera to learn its preview size.
        Field field = Camera1Fragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera device = (Camera) field.get(camera());
        Camera.Size size = device.getParameters().getPreviewSize();
        GraphOverlay overlay = camera().getView().findViewById(R.id.graph_overlay);
        Field rectangles = GraphOverlay.class.getDeclaredField("rectangles");
        rectangles.setAccessible(true);
        for (int i = 0; i < 40 && ((Collection<?>) rectangles.get(overlay)).isEmpty(); i++) {
            // NV21 is a full luma plane followed by a half-size chroma plane, so width × height ×
            // 3 / 2 bytes; 640 × 480 gives 460800.
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            for (int y = size.height / 3; y < size.height * 2 / 3; y++) {
                // The strip starts at 3/8 of the width on even frames and 4/8 on odd ones. For a
                // width of 640 that is x 240 or 320, 80 pixels wide.
                int x0 = size.width * (i % 2 == 0 ? 3 : 4) / 8;
                // Fills that strip with white in the middle third of the rows of the luma plane.
                Arrays.fill(nv21, y * size.width + x0, y * size.width + x0 + size.width / 8, (byte) 255);
            }
            // Feeds the frame through the preview callback, up to 40 frames or until rectangles
            // appear.
            shadowOf(device).invokePreviewCallback(nv21);
            Thread.sleep(100);
            idle(100);
        }
        assertEquals(View.VISIBLE, view(R.id.motionIcon).getVisibility());
        assertFalse(((Collection<?>) rectangles.get(overlay)).isEmpty());

        MenuItem sizes = menu().findItem(456);
        assertTrue(sizes.getSubMenu().size() > 1);
        // Choosing the second size stores index 1 in the fragment's own preferences file.
        MenuItem second = sizes.getSubMenu().getItem(1);
        ((MenuBuilder) sizes.getSubMenu()).performItemAction(second, 0);
        assertEquals(1, app.getSharedPreferences("motion_detector_fragment_prefs", 0)
                .getInt("keyCameraPictureSizeIndex", 0));
    }
}
