/*
 * Keeps at most one toast on screen: each show call cancels the previous toast held in a static
 * field, then creates and shows the next one.
 */
package app.motion;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastUtils {

    private static Toast currentToast;

    public static void cancelToast(){
        if (currentToast != null) currentToast.cancel();
    }

    /**
     * Storing the new toast is what lets a later call, or cancelToast, reach it. cancelToast does
     * not clear the field.
     */
    public static void showToast(Context tContext, final int tTextResId, final int tDuration) {
        if (currentToast != null) currentToast.cancel();
        currentToast = ToastFactory.createToast(tContext, tTextResId, tDuration);
        currentToast.show();
    }

    public static void showText(Context tContext, final String tText, final int tDuration) {
        if (currentToast != null) currentToast.cancel();
        currentToast = ToastFactory.createSafeToast(tContext, tText, tDuration);
        currentToast.show();
    }
}
