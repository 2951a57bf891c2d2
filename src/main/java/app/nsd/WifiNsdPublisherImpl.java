/*
 * Start must come before registerService: start binds a server socket on a free port and runs a
 * thread that accepts monitors, and registerService advertises that port. Each accepted monitor
 * gets its own reading thread, while every write goes through one sender thread, so bytes to a
 * monitor leave in the order they were queued. stateMessage is the shared current state, set by
 * onStateEntered and read by the socket threads; stop queues the leaving byte before the task that
 * closes the sockets.
 */
package app.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivan.motiondetector.R;

import app.indicator.KeepAwakeHelper;
import app.motion.Logger;
import app.state.StateMachine;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nsd.NetworkMonitor;

/**
 * Publishes the detector on the local network: an NSD service for the port of a server socket
 * that monitors connect to. Each monitor gets the detector's state as one byte (1 alarm, 2 alarm
 * countdown, 3 stopped, 4 surveillance, 10 shaking) when it connects, on every state entered and
 * in answer to its keep-alive ping (6); 7 tells it the detector is leaving, 8 from a monitor that
 * it is leaving. Sockets are served on background threads; the status line is set on the handler.
 */
public class WifiNsdPublisherImpl implements WifiNsdPublisher {
    private static final String TAG = "WifiNsdPublisherImpl";
    /**
     * The requested name only; onServiceRegistered stores the possibly renamed one in serviceName.
     */
    private static final String SERVICE_NAME = "MotionDetector";

    /**
     * onReady runs on the handler's thread once NSD confirms registration.
     */
    public interface Listener {
        void onReady();
    }

    private final Context context;
    private final Handler handler;
    private final TextView statusText;
    private final Listener listener;
    private final NsdManager nsdManager;
    /** One thread at a time, in order; it ends when idle, so a left screen keeps none. */
    private final ExecutorService sender =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Copy-on-write, so sendAll and stop iterate a snapshot while the accept and listen threads
     * add and remove entries.
     */
    private final List<Socket> monitors = new CopyOnWriteArrayList<>();
    /**
     * Null before start, after a failed start and after stop; registerService does nothing while
     * it is null.
     */
    private ServerSocket serverSocket;
    private NsdManager.RegistrationListener registrationListener;
    /**
     * Written by the NSD callback and read on the handler's thread; null shows the waiting status.
     */
    private volatile String serviceName;
    /**
     * Starts at 3, stopped, so a monitor that connects before any state is entered hears stopped.
     */
    private volatile byte stateMessage = 3;

    public WifiNsdPublisherImpl(Context context, Handler handler, KeepAwakeHelper keepAwakeHelper,
                                ImageView previewImage, TextView statusText, LinearLayout panel,
                                Listener listener) {
        this.context = context;
        this.handler = handler;
        this.statusText = statusText;
        this.listener = listener;
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    @Override
    public void start() {
        try {
            // Port 0 lets the system pick a free port, which registerService later advertises.
            serverSocket = new ServerSocket(0);
        } catch (IOException e) {
            Logger.warn(TAG, "no server socket: " + e);
            return;
        }
        // Kept in a local so the accept thread holds this socket even after stop clears the field.
        final ServerSocket server = serverSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                accept(server);
            }
        }).start();
        showStatus();
    }

    private void accept(ServerSocket server) {
        try {
            // Ends only when accept throws, which closing the server socket in stop causes.
            while (true) {
                final Socket monitor = server.accept();
                Logger.debug(TAG, "monitor connected: " + monitor.getInetAddress());
                monitors.add(monitor);
                // The current state is queued first, then the monitor gets its own reading thread,
                // so the accept loop never waits on a slow client.
                send(monitor, stateMessage);
                showStatus();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listen(monitor);
                    }
                }).start();
            }
        } catch (IOException e) {
            Logger.debug(TAG, "server socket closed: " + e);
        }
    }

    private void listen(Socket monitor) {
        try {
            InputStream in = monitor.getInputStream();
            int message;
            // read returns one byte as 0..255 or -1 at end of stream; -1 and 8 end the loop, 6
            // gets the current state back, and any other byte is ignored.
            while ((message = in.read()) != -1 && message != 8) {
                if (message == 6) {
                    send(monitor, stateMessage);
                }
            }
        } catch (IOException e) {
            Logger.debug(TAG, "monitor gone: " + e);
        }
        // Reached on a clean end, a leaving message or a read error, which closing the socket
        // elsewhere also triggers.
        drop(monitor);
    }

    private void send(final Socket monitor, final byte message) {
        // The single sender thread writes in queue order, so a monitor never sees bytes reordered;
        // a failed write drops it.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    monitor.getOutputStream().write(message);
                    monitor.getOutputStream().flush();
                } catch (IOException e) {
                    drop(monitor);
                }
            }
        });
    }

    private void sendAll(byte message) {
        for (Socket monitor : monitors) {
            send(monitor, message);
        }
    }

    private void drop(Socket monitor) {
        // remove is true only for the first caller, so listen, a failed write and stop may all
        // call drop but the socket is closed and the status refreshed once.
        if (monitors.remove(monitor)) {
            try {
                monitor.close();
            } catch (IOException e) {
                Logger.warn(TAG, "close failed: " + e);
            }
            showStatus();
        }
    }

    private void showStatus() {
        // Socket and NSD threads call this, so the TextView is touched only on the handler's
        // thread, with the name and monitor count at that moment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(serviceName == null
                        ? context.getString(R.string.wifi_nsd_status_waiting)
                        : context.getString(R.string.wifi_nsd_status_published, serviceName, monitors.size()));
            }
        });
    }

    @Override
    public void registerService() {
        if (serverSocket == null) {
            return;
        }
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(SERVICE_NAME);
        serviceInfo.setServiceType(NetworkMonitor.SERVICE_TYPE);
        // Advertises the port bound in start; registration completes asynchronously through the
        // listener below.
        serviceInfo.setPort(serverSocket.getLocalPort());
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                // NSD may rename the service to keep it unique on the network.
                serviceName = info.getServiceName();
                Logger.debug(TAG, "service registered: " + serviceName);
                showStatus();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReady();
                    }
                });
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo info, final int errorCode) {
                Logger.warn(TAG, "registration failed: " + errorCode);
                // Cleared so stop does not try to unregister a service that never registered.
                registrationListener = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(context.getString(R.string.wifi_nsd_status_failed, errorCode));
                    }
                });
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {
                Logger.debug(TAG, "service unregistered");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                Logger.warn(TAG, "unregistration failed: " + errorCode);
            }
        };
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    /** The service stays published from start to stop; a paused screen enters the initial state. */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    /** Monitors hear that the detector leaves, then the service and its sockets close. */
    @Override
    public void stop() {
        if (registrationListener != null) {
            nsdManager.unregisterService(registrationListener);
            registrationListener = null;
        }
        // Status updates triggered by the drops below show the waiting text from now on.
        serviceName = null;
        // Queued before the closing task on the same single thread, so each monitor receives 7
        // before its socket closes.
        sendAll((byte) 7);
        final ServerSocket server = serverSocket;
        // Clearing the field makes a later registerService return early.
        serverSocket = null;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                for (Socket monitor : monitors) {
                    drop(monitor);
                }
                try {
                    if (server != null) {
                        // Closing wakes the accept thread with an exception and ends its loop.
                        server.close();
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "close failed: " + e);
                }
            }
        });
    }

    @Override
    public void onStateEntered(StateMachine.StateType type) {
        // Any state without a case is reported as 3, stopped; for example, entering
        // STATE_ALARM_CANDIDATE stores and sends 2.
        switch (type) {
            case STATE_ALARM:
                stateMessage = 1;
                break;
            case STATE_ALARM_CANDIDATE:
                stateMessage = 2;
                break;
            case STATE_SURVEILLANCE:
                stateMessage = 4;
                break;
            case STATE_SHAKING:
                stateMessage = 10;
                break;
            default:
                stateMessage = 3;
                break;
        }
        // Stored before sending, so monitors connecting or pinging afterwards receive the same
        // byte.
        sendAll(stateMessage);
    }

    /** Each state entered is sent; leaving one sends nothing more. */
    @Override
    public void onStateExited(StateMachine.StateType type) {
    }

    /** Motion reaches monitors as the states it leads to. */
    @Override
    public void onMotionLevel(float level) {
    }
}
