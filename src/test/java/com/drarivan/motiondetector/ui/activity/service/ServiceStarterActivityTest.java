/*
 * Tests the service control panel, with the test doing the system's work. After the start button
 * asks for CameraService, runStartedService takes the started intent, creates and starts the
 * service, lists it as running and answers binds with its binder. It then waits for the panel to
 * show surveillance. Before each test, the settings singletons are reset and every created
 * MediaPlayer is recorded. After each test, the frames property and any live service are cleared.
 * Waits sleep real time as well as advancing the main looper, because the service works on other
 * threads.
 */
package com.drarivan.motiondetector.ui.activity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.db.MotionRepository;
import com.drarivan.motiondetector.service.CameraService;
import com.drarivan.motiondetector.ui.activity.AppScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The control panel started directly; the test does the system's part: it runs, binds and destroys the service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStarterActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A synchronized list, as players may be created on threads other than the test's.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<ServiceStarterActivity> controller;
    private ServiceStarterActivity activity;
    private ServiceController<CameraService> service;

    @BeforeClass
    public static void loadOpenCv() {
        // OpenCV's native library is loaded once for the class, before any code under test calls
        // into it.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /** The settings singletons keep the first test's application: start each test with fresh ones. */
    @Before
    public void freshSettings() throws Exception {
        AppScreens.freshSettings();
        // Every media source reports a 60 s duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records each created player, so the alarm test can check the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // Clears the frames folder set by the alarm test, so it does not carry over into later
        // tests.
        System.clearProperty("camera.frames.dir");
        // A service still alive at the end is destroyed, so its threads end before the next test.
        if (service != null) service.destroy();
    }

    /** Runs the main looper, its clock going with the real one, until done. */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 2000 rounds, about 20 s. Each round sleeps 10 ms of real time for other threads,
        // then advances the looper by the same 10 ms.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checks one last time, so a timeout fails as an assertion.
        assertTrue(done.call());
    }

    private String notificationText() {
        // Notification 1003 is the id the first test expects for the foreground notification; the
        // text is null when that notification is absent.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1003);
        // String.valueOf turns a null text into the string null instead of throwing.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String stateText() {
        return ((TextView) activity.findViewById(R.id.titleText)).getText().toString();
    }

    private String stateLabel(int state) {
        // Builds the expected state line from the same resources, so comparisons hold in any
        // locale.
        return app.getString(R.string.state_label, app.getString(R.string.last_detection), app.getString(state));
    }

    private void setRunning(Intent service) {
        // An empty list reports no running service. Otherwise one entry carries the given
        // service's component.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (service != null) {
            running.add(new ActivityManager.RunningServiceInfo());
            running.get(0).service = service.getComponent();
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** After the start: the system runs the started service, and the panel's poller binds to it. */
    private void runStartedService() throws Exception {
        // Takes the intent the start path sent. The assertion fails if it named any other service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CameraService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, the first start.
        service = Robolectric.buildService(CameraService.class, started).create().startCommand(0, 1);
        setRunning(started);
        // Later binds to this component receive the service's own binder, which the panel's poller
        // binds to.
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.get().onBind(started));
        // Done once the panel shows the surveillance state.
        await(() -> stateText().equals(stateLabel(R.string.surveillance)));
    }

    private void start() throws Exception {
        // With the camera granted up front, the start click goes straight to starting the service.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(ServiceStarterActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.startButton).performClick();
        runStartedService();
    }


    @Test
    public void startShowsNotificationAndSurveillance() throws Exception {
        start();
        assertEquals(1003, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(notificationText().startsWith(app.getString(R.string.init_notification_header)));
        // While the service runs, only stop is enabled.
        assertFalse(activity.findViewById(R.id.startButton).isEnabled());
        assertTrue(activity.findViewById(R.id.stopButton).isEnabled());
    }

    @Test
    public void controlsStayShownAfterPauseAndResume() throws Exception {
        start();
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controlsLayout).getVisibility());
    }

    /** The service's bind closes every earlier camera; its own stand-in camera thread must end with it. */
    @Test
    public void destroyedServiceClosesItsCamera() throws Exception {
        start();
        service.destroy();
        service = null;
        // Polls the JVM's live threads until none has that name.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("stand-in camera")));
    }

    @Test
    public void stopEndsServiceAndNotification() throws Exception {
        start();
        activity.findViewById(R.id.stopButton).performClick();
        // The stop click must ask to stop CameraService. The test then destroys the service itself
        // and reports nothing running.
        assertEquals(CameraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        setRunning(null);
        // The notification is gone once the service is destroyed.
        assertNull(notificationText());
        // Start becomes enabled again only after the poller sees no running service.
        await(() -> activity.findViewById(R.id.startButton).isEnabled());
    }

    @Test
    public void deniedCameraShowsRationaleWithRetry() throws Exception {
        activity = Robolectric.buildActivity(ServiceStarterActivity.class).setup().get();
        activity.findViewById(R.id.startButton).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, new int[] {-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cannot run service without permission", ShadowToast.getTextOfLatestToast());
        // The denial started no service.
        assertNull(shadowOf(app).getNextStartedService());

        // With a rationale now due, the next tap shows a snackbar instead of asking again, so the
        // last request is still the first one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.rationale_video), message.getText().toString());
        assertEquals(first, shadowOf(activity).getLastRequestedPermission());
        // The snackbar's action asks for the camera again.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PERMISSION_GRANTED, so the service starts as it does in start().
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        runStartedService();
    }

    /**
     * The camera's frames, 100 ms each, in a 3 s loop: a white block on black that stands still, then jumps back and
     * forth four times (frames 26 to 29): motion for about 1.4 s, longer than the 1 s alarm delay.
     */
    private static File framesMovingNearTheEnd() throws Exception {
        File dir = Files.createTempDirectory("frames").toFile();
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int i = 0; i < 30; i++) {
            // Worked through: i = 25 gives x 40, 26 gives 200, 27 gives 40, 28 gives 200, and 29
            // gives 40, as does frame 0 when the loop restarts.
            int x = i >= 26 && i % 2 == 0 ? 200 : 40;
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            // The block is 80 by 80, from y 40 to 120, in a 320 by 240 frame. Its two places, x 40
            // to 120 and 200 to 280, do not overlap.
            canvas.drawRect(x, 40, x + 80, 120, white);
            // %02d gives names 00 to 29, so name order is frame order.
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", i)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return dir;
    }

    @Test
    public void motionRaisesAlarmThenSurveillanceAgain() throws Exception {
        // A one-second delay and a duration of 1 keep the alarm short enough to finish within the
        // waits below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_alarm_delay_key), "1")
                .putInt(app.getString(R.string.pref_alarm_duration_key), 1)
                .putBoolean(app.getString(R.string.pref_alarm_picture_key), true)
                .putBoolean(app.getString(R.string.pref_detector_motion_sound_key), false) // the player plays only the alarm
                .commit();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Output written for the first external image item goes into this buffer. The buffer is
        // decoded at the end to show a real picture was stored.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), jpeg);
        System.setProperty("camera.frames.dir", framesMovingNearTheEnd().getPath());
        start();
        // Surveillance alone must not start playback.
        assertFalse(players.get(0).isPlaying());

        List<String> states = new ArrayList<>();
        List<String> notifications = new ArrayList<>();
        // Collects each distinct state line and notification text, in the order first seen, until
        // both the alarm state and the start notification have appeared.
        await(() -> {
            if (!states.contains(stateText())) states.add(stateText());
            if (!notifications.contains(notificationText())) notifications.add(notificationText());
            return states.contains(stateLabel(R.string.alarm)) && notifications.contains("Alarm started");
        });
        // The states must go surveillance, candidate, alarm, with nothing else between them.
        assertEquals(List.of(stateLabel(R.string.surveillance), stateLabel(R.string.alarm_candidate), stateLabel(R.string.alarm)), states);
        await(() -> players.get(0).isPlaying());
        // The alarm ends by itself after its duration, and the panel returns to surveillance.
        await(() -> "Alarm stopped".equals(notificationText()) && stateText().equals(stateLabel(R.string.surveillance)));
        assertNotNull(BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()));
        // The repository is read off the main thread. A stored event with a picture uri shows the
        // picture was linked into the history.
        await(() -> Executors.newSingleThreadExecutor().submit(() -> MotionRepository.getInstance(app).getAllEvents()).get()
                .stream().anyMatch(event -> event.uri != null));
    }
}
