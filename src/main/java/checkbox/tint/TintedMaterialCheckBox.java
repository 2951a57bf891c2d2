/*
 * CheckBox whose button tint comes either from an explicit tint attribute or, when
 * useMaterialThemeColors is on, from a color state list built from three theme colors. The
 * constructor wraps the context with the default style, reads the tint and the flag from styled
 * attributes, and applies an explicit tint at once. On attach, the theme-based list is applied
 * only if the flag is set and no tint exists yet. setUseMaterialThemeColors applies or clears that
 * list directly, and the list is built once and cached in tintList.
 */
package checkbox.tint;

import material.AttrIds;
import material.MaterialStyleable;
import material.MaterialStyles;

import resources.ColorResources;

import colors.ThemeColorUtils;

import ui.theme.ThemeAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

/**
 * Tinted CheckBox to match material themes.
 **/
public class TintedMaterialCheckBox extends AppCompatCheckBox {
    private static final int DEF_STYLE_RES;
    /**
     * Four state rows whose order matters: ColorStateList uses the first row that matches, and the
     * colors array is filled by the same index.
     */
    private static final int[][] ENABLED_CHECKED_STATES;
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;
    public TintedMaterialCheckBox(Context context, AttributeSet attrs) {
        // Uses the checkBoxStyle theme attribute as the default style attribute.
        this(context, attrs, AttrIds.checkBoxStyle);
    }

    public TintedMaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The themed context is built before super, so getContext() below returns it and
        // attributes resolve against DEF_STYLE_RES.
        super(ThemeAttrs.createThemedContext(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs,
                defStyleAttr);
        Context themedContext = getContext();
        TypedArray attributes =
                ThemeEnforcement.obtainStyledAttributes(
                        themedContext,
                        attrs,
                        MaterialStyleable.CheckBox,
                        defStyleAttr,
                        DEF_STYLE_RES);
        int tintIndex = MaterialStyleable.CheckBox_tint;
        if (attributes.hasValue(tintIndex)) {
            CompoundButtonCompat.setButtonTintList(
                    this, ColorResources.getColorStateList(themedContext, attributes, tintIndex));
        }
        // Defaults to false when the attribute is absent.
        this.useMaterialThemeColors = attributes.getBoolean(MaterialStyleable.CheckBox_useMaterialThemeColors, false);
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built on the first call and reused after that, so the theme colors are read only once
        // per view.
        if (this.tintList == null) {
            int activeColor = ThemeColorUtils.getColor(this, AttrIds.activeColor);
            int inactiveColor = ThemeColorUtils.getColor(this, AttrIds.inactiveColor);
            int baseColor = ThemeColorUtils.getColor(this, AttrIds.baseColor);
            int[][] states = ENABLED_CHECKED_STATES;
            int[] colors = new int[states.length];
            // Enabled checked uses activeColor at 1.0, enabled unchecked uses inactiveColor at
            // 0.54, and both disabled rows use inactiveColor at 0.38.
            colors[0] = ThemeColorUtils.layer(baseColor, activeColor, 1.0f);
            colors[1] = ThemeColorUtils.layer(baseColor, inactiveColor, 0.54f);
            colors[2] = ThemeColorUtils.layer(baseColor, inactiveColor, 0.38f);
            colors[3] = ThemeColorUtils.layer(baseColor, inactiveColor, 0.38f);
            this.tintList = new ColorStateList(states, colors);
        }
        return this.tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied on attach only when the flag is set and the button tint list is
        // null.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Passing false removes any button tint, including one set from the tint attribute.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    static {
        DEF_STYLE_RES = MaterialStyles.defaultCheckBox;
        ENABLED_CHECKED_STATES =
                new int[][]{
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
                };
    }
}
