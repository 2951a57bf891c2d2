package app.nsd;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.indicator.KeepAwakeHelper;

/**
 * Placeholder with the shape the detector screen builds: it publishes nothing yet. The Wi-Fi NSD
 * issue writes the real publisher here (NSD service, server socket, state messages).
 */
public class WifiNsdPublisherImpl extends NoOpWifiNsdPublisher {

    public interface Listener {
        void onReady();
    }

    public WifiNsdPublisherImpl(Context context, Handler handler, KeepAwakeHelper keepAwakeHelper,
                                ImageView previewImage, TextView statusText, LinearLayout panel,
                                Listener listener) {
    }
}
