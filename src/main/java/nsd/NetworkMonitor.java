/*
 * discoverServices starts one discovery, guarded by a flag. Each found service is reported to the
 * SocketClient, then resolved. The resolved info is stored for SocketClient.connect to read, and
 * the ServiceListener is told. A lost service clears the stored info and tells the SocketClient. A
 * failed start resets the flag, so discovery can be tried again.
 */
package nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.motion.Logger;

/**
 * Finds the detector's service on the local network through NsdManager and resolves it to the
 * host and port its SocketClient connects to. NsdManager calls back on its own thread.
 */
public class NetworkMonitor {
    /** The type under which the detector registers its service and the monitor looks for it. */
    public static final String SERVICE_TYPE = "_motiondetector._tcp.";
    private static final String TAG = "NetworkMonitor";

    public interface ServiceListener {
        void onServiceResolved();
    }

    private final NsdManager nsdManager;
    private final SocketClient socketClient;
    private ServiceListener listener;
    /**
     * Volatile because NsdManager's thread writes it while other threads read it.
     */
    private volatile NsdServiceInfo resolvedService;
    /**
     * True from the start call until stopDiscovery or a failed start, so the one discoveryListener
     * is never passed to NsdManager twice; NsdManager rejects a listener already in use.
     */
    private boolean discovering;

    private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String serviceType) {
            Logger.debug(TAG, "discovery started: " + serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            Logger.debug(TAG, "service found: " + service);
            // Told before resolving begins, so a found service is reported even if resolving
            // fails.
            socketClient.onServiceRegistered();
            // Each resolve gets its own listener: NsdManager refuses a listener already in use.
            nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    Logger.warn(TAG, "resolve failed: " + errorCode);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    Logger.debug(TAG, "service resolved: " + serviceInfo);
                    // Each resolve overwrites the stored service, so when several are found the
                    // last one resolved is the one connect uses.
                    resolvedService = serviceInfo;
                    if (listener != null) {
                        listener.onServiceResolved();
                    }
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            Logger.debug(TAG, "service lost: " + service);
            // Any lost service clears the stored one, whichever was resolved.
            resolvedService = null;
            socketClient.onServiceLost();
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Logger.debug(TAG, "discovery stopped: " + serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.warn(TAG, "discovery failed: " + errorCode);
            // Reset so the next discoverServices call tries again.
            discovering = false;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Logger.warn(TAG, "stop discovery failed: " + errorCode);
        }
    };

    /**
     * Package-private; SocketClient.initialize creates it with itself as the client.
     */
    NetworkMonitor(Context context, SocketClient socketClient) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.socketClient = socketClient;
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    void discoverServices() {
        if (!discovering) {
            discovering = true;
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    void stopDiscovery() {
        if (discovering) {
            discovering = false;
            // The flag is cleared before stopping; if stopping fails, that is only logged and the
            // flag stays false.
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
    }

    NsdServiceInfo getResolvedService() {
        return resolvedService;
    }
}
