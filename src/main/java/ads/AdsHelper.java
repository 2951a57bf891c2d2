package ads;

import android.content.Context;

import app.motion.Logger;

import com.google.android.gms.ads.MobileAds;

public abstract class AdsHelper {
    /** Starts the Mobile Ads SDK once for the whole app. */
    public static void initialize(Context context) {
        MobileAds.initialize(context, status -> Logger.debug("AdsHelper", "Mobile Ads initialized: " + status));
    }
}
