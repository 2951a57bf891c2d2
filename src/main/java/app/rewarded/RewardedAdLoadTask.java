/*
 * Holds the arguments for one load. When run, it creates a ho from the context and ad unit id,
 * then calls its d with request.a() and the callback. An IllegalStateException from either step is
 * caught and passed, labelled "RewardedAd.load", to Em.c(context).a, so that exception does not
 * leave run().
 */
package app.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.Em;
import com.google.android.gms.internal.ads.ho;

public final class RewardedAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest request;
    public final RewardedAdCallback callback;

    public RewardedAdLoadTask(Context context, String adUnitId, AdRequest request, RewardedAdCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdRequest request = this.request;
        RewardedAdCallback callback = this.callback;
        try {
            ho ad = new ho(context, adUnitId);
            ad.d(request.a(), callback);
        } catch (IllegalStateException e) {
            Em.c(context)
                    .a(e, "RewardedAd.load");
        }
    }
}
