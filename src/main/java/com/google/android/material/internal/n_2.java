/*
 * Builds a StaticLayout from text, paint and width, with chainable setters for alignment,
 * direction, ellipsizing, spacing, hyphenation and line limit. On API 23 and later build() uses
 * StaticLayout.Builder. Below that it calls a hidden StaticLayout constructor, found by reflection
 * and cached in static fields for all instances. build() can run again, but it writes a clamped
 * end back into the object and, for single-line right-to-left text on API 23 and later, a flipped
 * alignment. Failures in the reflective path surface as StaticLayoutBuilderCompatException.
 */
package com.google.android.material.internal;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

final class n_2 {
    // default hyphenation frequency
    static final int DEFAULT_HYPHENATION_FREQUENCY;
    // whether the reflective constructor has been looked up
    private static boolean initialized;
    // text direction heuristic passed to the reflective constructor
    private static Object textDirection;
    
    // hidden StaticLayout constructor used before API 23
    private static Constructor constructor;
    
    // end index of the text
    private int end;
    private final TextPaint paint;
    // line spacing multiplier
    private float lineSpacingMultiplier;
    private Layout.Alignment alignment;
    // right-to-left text
    private boolean isRtl;
    private CharSequence source;
    
    // hyphenation frequency
    private int hyphenationFrequency;
    
    // maximum number of lines
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;
    // line spacing added
    private float lineSpacingAdd;
    // start index of the text
    private int start;
    // include font padding
    private boolean includePad;
    // layout width
    private final int width;
    
    static {
        // build() passes this default on only for layouts allowed more than one line.
        DEFAULT_HYPHENATION_FREQUENCY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Layout.HYPHENATION_FREQUENCY_NORMAL : Layout.HYPHENATION_FREQUENCY_NONE;
    }
    
    /**
     * Private: instances come from obtain(). The defaults give an unbounded, left-to-right,
     * normally aligned layout with no ellipsizing.
     */
    private n_2(
            CharSequence text,
            TextPaint paint,
            int width) {
        this.source = text;
        this.paint = paint;
        this.width = width;
        this.start = 0;
        // This defaults to the whole text; build() later clamps it to the length of the possibly
        // ellipsized text.
        this.end = text.length();
        this.alignment = Layout.Alignment.ALIGN_NORMAL;
        this.maxLines = Integer.MAX_VALUE;
        this.lineSpacingAdd = 0.0F;
        this.lineSpacingMultiplier = 1.0F;
        this.hyphenationFrequency = DEFAULT_HYPHENATION_FREQUENCY;
        this.includePad = true;
        this.ellipsize = null;
    }
    
    /**
     * Called only from build() below API 23, where the version test is false, so the cached
     * direction is LTR. If the lookup throws, initialized stays false and the next build() tries
     * again.
     */
    private void createConstructorWithReflection() throws n_2.StaticLayoutBuilderCompatException {
        // The lookup runs once per process; after success, both statics serve every instance.
        if (n_2.initialized) {
            return;
        }
        
        try {
            boolean isPrepV23TextLayout =
                    isRtl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            n_2.textDirection =
                    isPrepV23TextLayout
                            ? TextDirectionHeuristics.RTL
                            : TextDirectionHeuristics.LTR;
            final Class<StaticLayout> layoutClazz = StaticLayout.class;
            n_2.constructor =
                    layoutClazz.getDeclaredConstructor(
                            CharSequence.class,
                            int.class,
                            int.class,
                            TextPaint.class,
                            int.class,
                            Layout.Alignment.class,
                            TextDirectionHeuristic.class,
                            float.class,
                            float.class,
                            boolean.class,
                            TextUtils.TruncateAt.class,
                            int.class,
                            int.class);
            n_2.constructor.setAccessible(true);
            n_2.initialized = true;
        } catch (Exception e) {
            throw new StaticLayoutBuilderCompatException(e);
        }
    }
    
    
    public static n_2 obtain(CharSequence text, TextPaint paint, int width) {
        return new n_2(text, paint, width);
    }
    
    public StaticLayout build() throws StaticLayoutBuilderCompatException {
        if (this.source == null) {
            this.source = "";
        }
        
        // A negative width is treated as 0, both for the layout and for ellipsizing.
        int max = Math.max(0, this.width);
        CharSequence text = this.source;
        
        // Only single-line layouts are ellipsized here, to the layout width with the chosen
        // truncation; multi-line text is passed whole.
        if (this.maxLines == 1) {
            text = TextUtils.ellipsize(this.source, this.paint, max, this.ellipsize);
        }
        
        // Ellipsizing can shorten the text, so the end index is clamped and stored back into end for
        // later builds.
        final int end =
                Math.min(text.length(), this.end);
        this.end = end;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Single-line right-to-left text is aligned opposite; the change is stored in
            // alignment and stays for later builds.
            if (this.isRtl && this.maxLines == 1) {
                this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            
            StaticLayout.Builder builder =
                    StaticLayout.Builder.obtain(text, this.start, this.end, this.paint, max);
            
            builder.setAlignment(this.alignment);
            builder.setIncludePad(this.includePad);
            builder.setTextDirection(this.isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
            
            if (this.ellipsize != null) {
                builder.setEllipsize(this.ellipsize);
            }
            
            builder.setMaxLines(this.maxLines);
            
            // Spacing is set only when it differs from the defaults, 0 and 1.
            if (this.lineSpacingAdd != 0.0f ||
                    this.lineSpacingMultiplier != 1.0f) {
                builder.setLineSpacing(this.lineSpacingAdd, this.lineSpacingMultiplier);
            }
            
            if (this.maxLines > 1) {
                builder.setHyphenationFrequency(this.hyphenationFrequency);
            }
            
            return builder.build();
        } else {
            // Throws the compat exception if the hidden constructor can't be found; checkNotNull
            // guards the cached statics before use.
            createConstructorWithReflection();
            
            try {
                // This path ignores the spacing, hyphenation and ellipsize settings: it passes
                // multiplier 1.0, add 0.0, no truncation, the width as the ellipsize width, and maxLines
                // as the line limit.
                return (StaticLayout) androidx.core.util.Preconditions.checkNotNull(constructor).newInstance(
                                text,
                                this.start,
                                this.end,
                                this.paint,
                                max,
                                this.alignment,
                                androidx.core.util.Preconditions.checkNotNull(textDirection),
                        1.0F,
                        0.0F,
                                this.includePad,
                        null,
                                max,
                                this.maxLines);
            } catch (Exception e) {
                throw new StaticLayoutBuilderCompatException(e);
            }
        }
    }
    
    /**
     * Each setter returns this so calls chain, as in obtain(text, paint,
     * w).setMaxLines(1).build().
     */
    public n_2 setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }
    
    public n_2 setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
        return this;
    }
    
    public n_2 setHyphenationFrequency(int hyphenationFrequency) {
        this.hyphenationFrequency = hyphenationFrequency;
        return this;
    }
    
    public n_2 setIncludePad(boolean includePad) {
        this.includePad = includePad;
        return this;
    }
    
    public n_2 setIsRtl(boolean rtl) {
        this.isRtl = rtl;
        return this;
    }
    
    public n_2 setLineSpacing(float lineSpacingAdd, float lineSpacingMultiplier) {
        this.lineSpacingAdd = lineSpacingAdd;
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        return this;
    }
    
    public n_2 setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }
    
    /**
     * Wraps any reflection or layout failure and copies the cause's message into its own.
     */
    static class StaticLayoutBuilderCompatException extends Exception {
        
        StaticLayoutBuilderCompatException(Throwable cause) {
            super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
        }
    }
}
