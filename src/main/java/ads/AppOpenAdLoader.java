/*
 * Runnable that, when run, builds an rb from the stored context, ad unit id, converted request,
 * flags and callback, then calls a() on it. The constructor only stores its five arguments, so all
 * the work happens on whichever thread calls run().
 */
package ads;

import adrequest.AdRequest;

import android.content.Context;

import com.google.android.gms.internal.ads.Em;
import com.google.android.gms.internal.ads.rb;

/**
 * Creates an ad loader and starts loading
 **/
public final class AppOpenAdLoader implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest requestFactory;
    public final int adFlags;
    public final AppOpenAdCallbacks.RequestCallback callback;

    public AppOpenAdLoader(Context context, String adUnitId, AdRequest request, int adFlags, AppOpenAdCallbacks.RequestCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestFactory = request;
        this.adFlags = adFlags;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        int flags = this.adFlags;
        String adUnitId = this.adUnitId;
        AdRequest request = this.requestFactory;
        AppOpenAdCallbacks.RequestCallback callback = this.callback;

        try {
            // request.toInternalRequest() is called inside the try, so an IllegalStateException
            // from the conversion is caught as well as one from building or starting the loader.
            rb loader = new rb(context, adUnitId, request.toInternalRequest(), flags, callback);
            loader.a();
        } catch (IllegalStateException e) {
            // The exception goes to Em.c(context).a with the label "AppOpenAd.load", and run()
            // returns without rethrowing.
            Em.c(context).a(e, "AppOpenAd.load");
        }

    }
}
