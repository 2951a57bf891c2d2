// Stand-in for the Google Mobile Ads SDK (not served): it loads no ad and sends no request.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
