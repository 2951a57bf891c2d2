// Stand-in for the Google Mobile Ads SDK (not served): it loads no ad and sends no request.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "no ad network adapters";
    }
}
