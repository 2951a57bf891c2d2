/*
 * Turns a tint list into a color filter for the drawable's current state, using color 0 when no
 * state matches. Returns null when either the tint or the mode is missing.
 */
package app.tint;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public abstract class TintHelper {
    public static PorterDuffColorFilter createTintFilter(Drawable bg, ColorStateList tint, PorterDuff.Mode tintMode) {
        if (tint == null || tintMode == null) return null;
        int[] currentState = bg.getState();
        int color = tint.getColorForState(currentState, 0);
        return new PorterDuffColorFilter(color, tintMode);
    }
}
