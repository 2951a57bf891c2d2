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

import androidx.appcompat.widget.s_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.q_2;

/**
 * Tinted CheckBox to match material themes.
 **/
public class TintedMaterialCheckBox extends s_2 {
    private static final int DEF_STYLE_RES;
    private static final int[][] ENABLED_CHECKED_STATES;
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;
    public TintedMaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, AttrIds.checkBoxStyle);
    }

    public TintedMaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before it reaches super. getContext() below returns the context
        // given to super, so attributes are read against that one.
        super(ThemeAttrs.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs,
                defStyleAttr);
        Context context2 = getContext();
        TypedArray attributes =
                q_2.h(
                        context2,
                        attrs,
                        MaterialStyleable.CheckBox,
                        defStyleAttr,
                        DEF_STYLE_RES);
        int i = MaterialStyleable.CheckBox_tint;
        // The tint is applied only when the attribute is set. Otherwise the existing tint stays.
        if (attributes.hasValue(i)) {
            c_2.c(
                    this, ColorResources.getColorStateList(context2, attributes, i));
        }
        this.useMaterialThemeColors = attributes.getBoolean(MaterialStyleable.CheckBox_useMaterialThemeColors, false);
        // Recycled after the last read. The array must not be used after this.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // The list is built on first use from the current theme colors and then reused on later
        // calls.
        if (this.tintList == null) {
            int c = ThemeColorUtils.getColor(this, AttrIds.activeColor);
            int c2 = ThemeColorUtils.getColor(this, AttrIds.inactiveColor);
            int c3 = ThemeColorUtils.getColor(this, AttrIds.baseColor);
            int[][] iArr = ENABLED_CHECKED_STATES;
            int[] iArr2 = new int[iArr.length];
            // Colors must stay in the same order as the ENABLED_CHECKED_STATES rows. Enabled and
            // checked is the full active color. Enabled and unchecked is the inactive color at
            // 0.54. Both disabled rows use the inactive color at 0.38. Each color is layered over
            // the base color.
            iArr2[0] = ThemeColorUtils.layer(c3, c, 1.0f);
            iArr2[1] = ThemeColorUtils.layer(c3, c2, 0.54f);
            iArr2[2] = ThemeColorUtils.layer(c3, c2, 0.38f);
            iArr2[3] = ThemeColorUtils.layer(c3, c2, 0.38f);
            this.tintList = new ColorStateList(iArr, iArr2);
        }
        return this.tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied on attach only when the flag is set and c_2.b(this) returns
        // null.
        if (this.useMaterialThemeColors && c_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean z) {
        this.useMaterialThemeColors = z;
        if (z) {
            c_2.c(this, getMaterialThemeColorsTintList());
        } else {
            c_2.c(this, null);
        }
    }

    static {
        DEF_STYLE_RES = MaterialStyles.defaultCheckBox;
        // ColorStateList uses the first row that matches, so the row order counts. A negated
        // attribute id matches when that state is absent.
        ENABLED_CHECKED_STATES =
                new int[][]{
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
                };
    }
}
