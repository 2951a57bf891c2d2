/*
 * Builds toasts from a resource id or from text. On API 25 only, it wraps the toast with a helper
 * library whose listener catches the bad-token failure and logs it. On every other level it
 * returns a plain platform Toast.
 */
package app.motion;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

public abstract class ToastFactory {
    public static Toast createToast(final Context tContext, final int tTextResId, final int tDuration) {
        // Resolves the resource text first, so an unknown id throws before any toast is created.
        return createSafeToast(tContext, tContext.getResources().getText(tTextResId), tDuration);
    }

    public static Toast createSafeToast(final Context tContext, final CharSequence tText, final int tDuration) {
        // On API 25 use the wrapper that reports toasts that fail to show
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
            return me.drakeet.support.toast.ToastCompat.makeText(tContext, tText, tDuration).setBadTokenListener(
                    new me.drakeet.support.toast.BadTokenListener() {
                        @Override
                        public void onBadTokenCaught(Toast toast) {
                            // The text is appended directly after the prefix, with no separator.
                            String msg = "failed toast"+tText;
                            Logger.e("ToastSafe", msg);
                        }
                    }
            );
        else return Toast.makeText(tContext, tText, tDuration);
    }
}
