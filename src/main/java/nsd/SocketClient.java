package nsd;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.motion.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The monitor's end of the link to a detector: one socket to the service its NetworkMonitor
 * resolved, one-byte messages both ways. Socket work runs in order on a background thread;
 * onServiceRegistered (a detector's service found) and onServiceLost come from discovery, the
 * other callbacks run on the main thread.
 */
public abstract class SocketClient {
    private static final String TAG = "SocketClient";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** One thread at a time, in order; it ends when idle, so a left screen keeps none. */
    private final ExecutorService worker =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private NetworkMonitor networkMonitor;
    private volatile Socket socket;

    protected abstract void onServiceRegistered();

    protected abstract void onServiceLost();

    protected abstract void onSendMessageSuccess();

    /** The detector or the network ended the connection. */
    protected abstract void onSocketClosed();

    protected abstract void onMessageReceived(byte message);

    /** The connection was ended from this side. */
    protected abstract void onDisconnected();

    public void initialize(Context context) {
        networkMonitor = new NetworkMonitor(context, this);
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public void discoverServices() {
        if (networkMonitor != null) {
            networkMonitor.discoverServices();
        }
    }

    public void stopDiscovery() {
        if (networkMonitor != null) {
            networkMonitor.stopDiscovery();
        }
    }

    /** Connects to the resolved service, replacing a connection already open. */
    public void connect(View view) {
        final NsdServiceInfo service = networkMonitor != null ? networkMonitor.getResolvedService() : null;
        if (service == null) {
            Logger.warn(TAG, "no service to connect to");
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
                try {
                    final Socket connected = new Socket(service.getHost(), service.getPort());
                    socket = connected;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            read(connected);
                        }
                    }).start();
                } catch (IOException e) {
                    Logger.warn(TAG, "connect failed: " + e);
                }
            }
        });
    }

    private void read(Socket connected) {
        try {
            InputStream in = connected.getInputStream();
            int value;
            while ((value = in.read()) != -1) {
                final byte message = (byte) value;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessageReceived(message);
                    }
                });
            }
        } catch (IOException e) {
            Logger.debug(TAG, "read ended: " + e);
        }
        // disconnect and close clear the field first, so only the other side's end reports here.
        if (socket == connected) {
            closeSocket();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSocketClosed();
                }
            });
        }
    }

    /** Sends one byte on the open connection; without one it is dropped. */
    public void sendMessage(final byte message) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Socket connected = socket;
                if (connected == null) {
                    Logger.debug(TAG, "not connected, message dropped: " + message);
                    return;
                }
                try {
                    OutputStream out = connected.getOutputStream();
                    out.write(message);
                    out.flush();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSendMessageSuccess();
                        }
                    });
                } catch (IOException e) {
                    Logger.warn(TAG, "send failed: " + e);
                }
            }
        });
    }

    public void disconnect(View view) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDisconnected();
            }
        });
    }

    /** Ends discovery and the connection, after the messages already sent. */
    public void close() {
        stopDiscovery();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
            }
        });
    }

    private void closeSocket() {
        Socket connected = socket;
        socket = null;
        if (connected != null) {
            try {
                connected.close();
            } catch (IOException e) {
                Logger.warn(TAG, "close failed: " + e);
            }
        }
    }
}
