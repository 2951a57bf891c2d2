/*
 * setUp loads the native libraries and resets settings. It also marks the app as the Wi-Fi NSD
 * publisher with a one-second alarm delay, and records each MediaPlayer created so the monitor's
 * alert sound can be found. startDetector can feed a wifi_nsd purchase through the purchase
 * handler, then presses start and clicks the overlay. openMonitor opens the monitor from the
 * drawer, and findAndConnect hands the registered service to discovery and resolution and then
 * presses connect. waitFor interleaves real sleeps with main looper time, because sockets,
 * detection and camera frames run on their own threads while UI updates run on the looper.
 */
package com.drarivan.motiondetector.ui.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.activity.ActivityStart;
import com.drarivan.motiondetector.ui.activity.AppScreens;
import com.drarivan.motiondetector.ui.activity.MainViewController;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import nsd.NetworkMonitor;

/**
 * The detector's publisher and the monitor screen, each opened from the start screen as a user
 * does, on one host: the test plays the network's part in NSD (hands the registered service to
 * discovery and resolves it to the loopback address); the two talk over a real socket.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiNsdMonitorTest {
    /**
     * Holds the frame images written by the alarm test and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Kept so a test can pause and stop the detector's activity to end the connection.
     */
    private ActivityController<ActivityStart> detectorHost;
    private ActivityStart detector;
    private ActivityStart monitor;
    private ShadowNsdManager nsd;
    /**
     * Every MediaPlayer created during the test, in creation order, filled by the create listener
     * in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Native code for OpenCV and hello-jni must be loaded before any activity starts.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        System.loadLibrary("hello-jni");
        app = RuntimeEnvironment.getApplication();
        AppScreens.freshSettings();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Camera permission is granted so the detector can bind the camera without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        // Committed before any activity starts, so both activities read the publisher role and a
        // "1" second alarm delay.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.is_wifi_nsd_publisher), true)
                .putString(app.getString(R.string.pref_alarm_delay_key), "1").commit();
        // The NSD manager's shadow, used to read the registered services and listeners and to
        // drive discovery and resolution.
        nsd = Shadow.extract(app.getSystemService(Context.NSD_SERVICE));
    }

    @After
    public void tearDown() {
        // Clearing the property means later tests get plain grey frames from the camera instead of
        // this test's images.
        System.clearProperty("camera.frames.dir");
    }

    /** Lets the sockets, the stand-in camera and the detector run while the main looper keeps up. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 20 ms sleep plus 20 ms of looper time, roughly 4 s. The final assert
        // turns a timeout into a failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private void startDetector(boolean purchased) throws Exception {
        detectorHost = Robolectric.buildActivity(ActivityStart.class).setup();
        detector = detectorHost.get();
        shadowOf(Looper.getMainLooper()).idle();
        if (purchased) {
            // The test's own purchase of the Wi-Fi feature.
            Field field = ActivityStart.class.getDeclaredField("purchaseManager");
            field.setAccessible(true);
            // purchaseState 1 is the billing library's purchased state, and the product id
            // wifi_nsd unlocks publishing; the signature is empty.
            Purchase wifiNsd = new Purchase("{\"productIds\":[\"wifi_nsd\"],\"purchaseState\":1,\"purchaseToken\":\"w\","
                    + "\"purchaseTime\":" + System.currentTimeMillis() + "}", "");
            Object handler = ((MainViewController) field.get(detector)).getPurchaseUpdateHandler();
            // setAccessible lets the call go through even when the handler's class is not public.
            Method update = handler.getClass().getMethod("onPurchasesUpdated", List.class);
            update.setAccessible(true);
            update.invoke(handler, Collections.singletonList(wifiNsd));
        }
        // button3 starts detection; the overlay becomes visible only after that work has run,
        // hence the wait before clicking it.
        detector.findViewById(R.id.button3).performClick();
        waitFor(() -> detector.findViewById(R.id.startOverlay) != null
                && detector.findViewById(R.id.startOverlay).getVisibility() == View.VISIBLE);
        detector.findViewById(R.id.startOverlay).performClick();
    }

    private String publisherStatus() {
        return ((TextView) detector.findViewById(R.id.wifiNsdStatus)).getText().toString();
    }

    private static NsdServiceInfo serviceKey() {
        NsdServiceInfo key = new NsdServiceInfo();
        // The detector registers under this name and the monitor's service type; the lookup
        // returns null when nothing is registered.
        key.setServiceName("MotionDetector");
        key.setServiceType(NetworkMonitor.SERVICE_TYPE);
        return key;
    }

    private void openMonitor() throws Exception {
        monitor = Robolectric.buildActivity(ActivityStart.class).setup().get();
        ((NavigationView) monitor.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_wifi_monitor, 0);
        // The monitor screen counts as ready once it has created its alert sound player.
        waitFor(() -> monitorAlert() != null);
    }

    private MediaPlayer monitorAlert() {
        for (MediaPlayer player : players) {
            // The alert player is the one whose source is R.raw.alertsound.
            if (((ShadowMediaPlayer) Shadow.extract(player)).getSourceResId() == R.raw.alertsound) {
                return player;
            }
        }
        return null;
    }

    private String board() {
        return ((TextView) monitor.findViewById(R.id.messageBoardText)).getText().toString();
    }

    private int lines() {
        // split drops trailing empty strings, so the board's final newline adds no extra line.
        return board().split("\n").length;
    }

    private void click(int id) {
        monitor.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void findAndConnect() throws Exception {
        // The service info the detector registered, including the port its socket listens on.
        NsdServiceInfo registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(serviceKey()));
        // The first discovery listener for the type is told the service was found, which makes the
        // monitor ask for resolution.
        nsd.getDiscoveryListeners(NetworkMonitor.SERVICE_TYPE).get(0).onServiceFound(registered);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(registered.getServiceName());
        resolved.setServiceType(registered.getServiceType());
        resolved.setPort(registered.getPort());
        // Resolves to the loopback address with the registered port, so the monitor's socket
        // reaches the detector in this same process.
        resolved.setHost(InetAddress.getLoopbackAddress());
        // Every resolve listener the monitor registered for that service is answered.
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(registered)) {
            listener.onServiceResolved(resolved);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A resolved service makes the connect layout visible.
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.connectedLayout).getVisibility());
        click(R.id.buttonConnect);
        waitFor(() -> "Wifi NSD publisher is active".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unpaidTheDetectorRunsWithoutPublishing() throws Exception {
        startDetector(false);
        assertEquals(View.GONE, detector.findViewById(R.id.wifiNsdPanel).getVisibility());
        // Without the purchase, the publisher panel is hidden and no service is registered.
        assertNull(nsd.getRegistrationListener(serviceKey()));
    }

    @Test
    public void purchasedTheDetectorPublishesAndTheMonitorFindsConnectsAndShowsIt() throws Exception {
        startDetector(true);
        assertEquals(View.VISIBLE, detector.findViewById(R.id.wifiNsdPanel).getVisibility());
        assertNotNull(nsd.getRegistrationListener(serviceKey()));
        // The publisher counts its monitors: zero before the connection, one after.
        waitFor(() -> publisherStatus().endsWith("monitors: 0"));

        openMonitor();
        findAndConnect();
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.imageViewBlink).getVisibility());
        // The board ends with the detector's state, Surveillance.
        assertTrue(board().endsWith("Surveillance\n"));
        waitFor(() -> publisherStatus().endsWith("monitors: 1"));
    }

    @Test
    public void theDetectorsAlarmReachesTheBoardAndSoundsTheAlertOnlyWhileChecked() throws Exception {
        File frames = folder.newFolder();
        for (int i = 0; i < 2; i++) {
            Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.GRAY);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // Two grey 640x480 frames, each with a white 100x100 square; in the second frame the
            // square is 100 px further right. The camera cycles through the sorted files, so
            // consecutive frames differ and show motion.
            canvas.drawRect(220 + 100 * i, 190, 320 + 100 * i, 290, paint);
            try (FileOutputStream out = new FileOutputStream(new File(frames, "frame" + i + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Set before the detector starts, because the Camera constructor reads the folder when it
        // is bound.
        System.setProperty("camera.frames.dir", frames.getPath());
        openMonitor();
        // The alert checkbox is checked before the detector starts, so the first alarm should
        // sound.
        click(R.id.alert_checkBox);
        startDetector(true);
        findAndConnect();

        waitFor(() -> board().endsWith("  Alarm\n"));
        waitFor(() -> monitorAlert().isPlaying());

        // Unchecking the box stops the alert at once.
        click(R.id.alert_checkBox);
        assertFalse(monitorAlert().isPlaying());
        int lines = lines();
        // Five seconds of looper time let later alarms arrive past the one-second delay. A new
        // Alarm line must appear while the sound stays off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> lines() > lines && board().endsWith("  Alarm\n"));
        assertFalse(monitorAlert().isPlaying());
    }

    @Test
    public void keepAlivePingsAreAnsweredWithTheDetectorsState() throws Exception {
        startDetector(true);
        openMonitor();
        findAndConnect();
        // The first ping goes out at once, then one each 5 s.
        waitFor(() -> lines() == 2);
        // Each 5 s of looper time brings one more board line, the third and then the fourth, each
        // answered with the Surveillance state.
        for (int expected = 3; expected <= 4; expected++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Copied into an effectively final local so the lambda can use it.
            int lines = expected;
            waitFor(() -> lines() == lines);
            assertTrue(board().endsWith("Surveillance\n"));
        }
    }

    @Test
    public void keepAlivePingsStartAgainAfterANetworkLoss() throws Exception {
        startDetector(true);
        openMonitor();
        findAndConnect();
        waitFor(() -> lines() == 2);
        ((WifiNSDMonitorFragment) AppScreens.screen(monitor)).onDisconnected();
        click(R.id.send);
        waitFor(() -> lines() == 4);
    }

    @Test
    public void anAlertThatLoadsAfterTheMonitorStoppedIsReleased() {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the alert sound can finish loading only
        // after the activity has stopped.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<ActivityStart> host = Robolectric.buildActivity(ActivityStart.class).setup();
        ((NavigationView) host.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_wifi_monitor, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is paused and stopped before the collected loads run.
        host.pause().stop();
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // The late-loaded alert player ends in the END state, meaning it was released.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(monitorAlert())).getState());
    }

    @Test
    public void disconnectAndTheDetectorsStopEndTheConnection() throws Exception {
        startDetector(true);
        openMonitor();
        findAndConnect();
        click(R.id.buttonDisconnect);
        // Disconnect drops the publisher's count to 0, and connecting again brings it back to 1.
        waitFor(() -> publisherStatus().endsWith("monitors: 0"));

        click(R.id.buttonConnect);
        waitFor(() -> publisherStatus().endsWith("monitors: 1"));
        // Stopping the detector's activity ends the connection. The monitor shows the disconnect
        // message, the toast and the disconnected layout, and the service is no longer registered.
        detectorHost.pause().stop();
        waitFor(() -> board().endsWith("Detector disconnected\n"));
        waitFor(() -> "connection closed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.disconnectedLayout).getVisibility());
        assertNull(nsd.getRegistrationListener(serviceKey()));
    }
}
