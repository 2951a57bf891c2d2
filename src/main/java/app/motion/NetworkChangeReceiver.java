/*
 * Tracks connectivity from broadcasts: onReceive reads the active network, stores whether it is
 * connected, and pushes that state to every registered listener. The stored state starts as null,
 * meaning unknown, so listeners hear nothing until the first broadcast. A listener added after
 * that gets the last known state at once. A static helper separately answers whether the active
 * network is Wi-Fi.
 */
package app.motion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Counts a Wi-Fi network that is still connecting as connected; any other type, or no active
     * network, gives false.
     */
    public static boolean isWifiConnected(Context tContext) {
        boolean isWifiConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) tContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null
                    && (networkInfo.isConnectedOrConnecting())
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiConnected = true;
            }
        }
        return isWifiConnected;
    }

    protected List listeners = new ArrayList();
    /**
     * Three states: null before any broadcast, then TRUE or FALSE.
     */
    protected Boolean connected = null;

    public NetworkChangeReceiver() {

    }

    private void notifyListener(NetworkListener tListener) {
        // The else binds to the inner if, so onDisconnected runs only when connected is non-null
        // and FALSE.
        if (connected != null && tListener != null) if (connected) tListener.onConnected();
        else tListener.onDisconnected();
    }

    private void notifyListeners() {
        for (NetworkListener listener : (List<NetworkListener>) listeners)
            notifyListener(listener);
    }

    public void addListener(NetworkListener tNetworkListener) {
        listeners.add(tNetworkListener);
        // The immediate replay lets a late subscriber learn the current state. Duplicates are not
        // filtered, so a listener added twice is notified twice.
        notifyListener(tNetworkListener);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored and leave the stored state unchanged.
        if (intent == null || intent.getExtras() == null) return;

        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = manager.getActiveNetworkInfo();

        // Unlike isWifiConnected, only the CONNECTED state counts here; a network that is still
        // connecting counts as disconnected.
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
            connected = Boolean.TRUE;
        else
            connected = Boolean.FALSE;
        notifyListeners();

    }

    public interface NetworkListener {
        void onConnected();

        void onDisconnected();
    }


}
