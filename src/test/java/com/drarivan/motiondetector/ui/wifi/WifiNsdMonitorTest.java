package com.drarivan.motiondetector.ui.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.activity.ActivityStart;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.nsd.WifiNsdPublisherImpl;
import app.state.StateMachine;
import nsd.NetworkMonitor;

/**
 * The detector's publisher and the monitor screen (opened from the drawer) on one host: the test
 * plays the network's part in NSD (hands the registered service to discovery and resolves it to
 * the loopback address); the two talk over a real socket.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiNsdMonitorTest {
    private ActivityStart activity;
    private ShadowNsdManager nsd;
    private WifiNsdPublisherImpl publisher;
    private TextView publisherStatus;
    private boolean publisherReady;
    private MediaPlayer alert;

    @Before
    public void openMonitorAndPublish() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alert = player);
        activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_wifi_monitor, 0);
        waitFor(() -> alert != null);
        nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));

        publisherStatus = new TextView(activity);
        publisher = new WifiNsdPublisherImpl(activity, new Handler(Looper.getMainLooper()), null, null,
                publisherStatus, new LinearLayout(activity), () -> publisherReady = true);
        publisher.start();
        publisher.registerService();
        waitFor(() -> publisherReady);
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String board() {
        return ((TextView) activity.findViewById(R.id.messageBoardText)).getText().toString();
    }

    private static NsdServiceInfo serviceKey() {
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName("MotionDetector");
        key.setServiceType(NetworkMonitor.SERVICE_TYPE);
        return key;
    }

    private void findAndConnect() {
        NsdServiceInfo registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(serviceKey()));
        assertEquals(1, nsd.getDiscoveryListeners(NetworkMonitor.SERVICE_TYPE).size());
        nsd.getDiscoveryListeners(NetworkMonitor.SERVICE_TYPE).get(0).onServiceFound(registered);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(registered.getServiceName());
        resolved.setServiceType(registered.getServiceType());
        resolved.setPort(registered.getPort());
        resolved.setHost(InetAddress.getLoopbackAddress());
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(registered)) {
            listener.onServiceResolved(resolved);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectedLayout).getVisibility());
        click(R.id.buttonConnect);
        waitFor(() -> "Wifi NSD publisher is active".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void monitorFindsTheRegisteredDetectorConnectsAndShowsIt() {
        findAndConnect();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewBlink).getVisibility());
        assertTrue(board().endsWith("Stopped\n"));
        waitFor(() -> publisherStatus.getText().toString().endsWith("monitors: 1"));
    }

    @Test
    public void alarmReachesTheBoardAndSoundsTheAlertOnlyWhileItIsChecked() {
        findAndConnect();
        click(R.id.alert_checkBox);
        publisher.onStateEntered(StateMachine.StateType.STATE_ALARM);
        waitFor(() -> board().endsWith("Alarm\n"));
        assertTrue(alert.isPlaying());

        click(R.id.alert_checkBox);
        assertFalse(alert.isPlaying());
        publisher.onStateEntered(StateMachine.StateType.STATE_SURVEILLANCE);
        publisher.onStateEntered(StateMachine.StateType.STATE_ALARM);
        waitFor(() -> board().split("\n").length == 4 && board().endsWith("Alarm\n"));
        assertFalse(alert.isPlaying());
    }

    @Test
    public void keepAlivePingsAreAnsweredWithTheDetectorsState() {
        findAndConnect();
        publisher.onStateEntered(StateMachine.StateType.STATE_SURVEILLANCE);
        waitFor(() -> board().split("\n").length == 2);
        for (int lines = 3; lines <= 4; lines++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            int expected = lines;
            waitFor(() -> board().split("\n").length == expected);
            assertTrue(board().endsWith("Surveillance\n"));
        }
    }

    @Test
    public void disconnectAndTheDetectorsStopEndTheConnection() {
        findAndConnect();
        click(R.id.buttonDisconnect);
        waitFor(() -> publisherStatus.getText().toString().endsWith("monitors: 0"));

        click(R.id.buttonConnect);
        waitFor(() -> publisherStatus.getText().toString().endsWith("monitors: 1"));
        publisher.stop();
        waitFor(() -> board().endsWith("Detector disconnected\n"));
        waitFor(() -> "connection closed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnectedLayout).getVisibility());
        assertEquals(null, nsd.getRegistrationListener(serviceKey()));
    }
}
