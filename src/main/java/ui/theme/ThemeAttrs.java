/*
 * Derives a themed Context for a view from its XML attributes: an overlay resource read from the
 * style attributes is wrapped around the context, and a theme from android:theme or AttrIds.theme
 * is applied on top.
 */
package ui.theme;

import attrs.AttrIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import wrapper.ThemeContextWrapper;

public abstract class ThemeAttrs {
    /**
     * Order matters: readThemeAttr reads index 0 for android:theme and index 1 for the fallback.
     */
    private static final int[] THEME_ATTRS = new int[]{android.R.attr.theme, AttrIds.theme};
    private static final int[] STYLE_ATTRS = new int[]{AttrIds.themeOverlay};

    // Prefers android:theme and falls back to the app's own theme attribute.
    private static int readThemeAttr(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
        int themeId = typedArray.getResourceId(0, 0);
        int fallbackThemeId = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        if (themeId == 0) {
            themeId = fallbackThemeId;
        }
        return themeId;
    }

    private static int readStyleResId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // defStyleAttr and defStyleRes let the overlay come from the view's default style when the
        // XML does not set it.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int resourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resourceId;
    }

    // Wraps the context with the overlay theme unless it already carries it.
    public static Context createThemedContext(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int overlayId = ThemeAttrs.readStyleResId(context, attributeSet, defStyleAttr, defStyleRes);
        // Skips wrapping twice when the context is already a ThemeContextWrapper with the same
        // overlay.
        boolean alreadyThemed = context instanceof ThemeContextWrapper && ((ThemeContextWrapper) context).getThemeResId() == overlayId;
        if (overlayId != 0 && !alreadyThemed) {
            Context themedContext = new ThemeContextWrapper(context, overlayId);
            int themeId = ThemeAttrs.readThemeAttr(context, attributeSet);
            if (themeId != 0) {
                // force is true, so the theme's values replace any the overlay already set.
                themedContext.getTheme().applyStyle(themeId, true);
            }
            return themedContext;
        }
        return context;
    }
}
