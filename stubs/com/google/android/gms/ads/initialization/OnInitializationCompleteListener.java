// Stand-in for the Google Mobile Ads SDK (not served): it loads no ad and sends no request.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
