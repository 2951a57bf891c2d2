package com.google.android.material.internal;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

/**
 * Builds a StaticLayout with StaticLayout.Builder on API 23 and up, and through a hidden
 * constructor found by reflection below that.
 */
final class n_2 {
    // default hyphenation frequency
    static final int n;
    // whether the reflective constructor has been looked up
    private static boolean o;
    // text direction heuristic passed to the reflective constructor
    private static Object q;
    
    // hidden StaticLayout constructor used before API 23
    private static Constructor p;
    
    // end index of the text
    private int e;
    private final TextPaint b;
    // line spacing multiplier
    private float i;
    private Layout.Alignment f;
    // right-to-left text
    private boolean l;
    private CharSequence a;
    
    // hyphenation frequency
    private int j;
    
    // maximum number of lines
    private int g;
    private TextUtils.TruncateAt m;
    // line spacing added
    private float h;
    // start index of the text
    private int d;
    // include font padding
    private boolean k;
    // layout width
    private final int c;
    
    static {
        // This is 1 on API 23 and up and 0 below; the value is only passed to the builder when
        // more than one line is allowed.
        n = Build.VERSION.SDK_INT >= 23 ? 1 : 0;
    }
    
    private n_2(
            CharSequence text,
            TextPaint paint,
            int width) {
        this.a = text;
        this.b = paint;
        this.c = width;
        this.d = 0;
        // This defaults to the whole text; a() later clamps it to the length of the possibly
        // ellipsized text.
        this.e = text.length();
        this.f = Layout.Alignment.ALIGN_NORMAL;
        this.g = Integer.MAX_VALUE;
        this.h = 0.0F;
        this.i = 1.0F;
        this.j = n;
        this.k = true;
        this.m = null;
    }
    
    private void b() throws n_2.a_2 {
        // The lookup runs once per process; after success, p and q are shared by every instance.
        if (n_2.o) {
            return;
        }
        
        try {
            boolean isPrepV23TextLayout =
                    l && Build.VERSION.SDK_INT >= 23;
            n_2.q =
                    isPrepV23TextLayout
                            ? TextDirectionHeuristics.RTL
                            : TextDirectionHeuristics.LTR;
            final Class<StaticLayout> layoutClazz = StaticLayout.class;
            n_2.p =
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
            // The constructor is hidden, so newInstance would fail without this.
            n_2.p.setAccessible(true);
            // This is set only after the lookup succeeds, so a failed lookup is tried again on the
            // next call.
            n_2.o = true;
        } catch (Exception e) {
            throw new a_2(e);
        }
    }
    
    
    public static n_2 c(CharSequence text, TextPaint paint, int width) {
        return new n_2(text, paint, width);
    }
    
    public StaticLayout a() throws a_2 {
        if (this.a == null) {
            this.a = "";
        }
        
        // A negative width is clamped to 0.
        int max = Math.max(0, this.c);
        CharSequence text = this.a;
        
        // A single line is ellipsized to the width here, before any end index is applied.
        if (this.g == 1) {
            text = TextUtils.ellipsize(this.a, this.b, max, this.m);
        }
        
        // Ellipsizing can shorten the text, so the end index is clamped and stored back into e for
        // later builds.
        final int end =
                Math.min(text.length(), this.e);
        this.e = end;
        
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.l && this.g == 1) {
                // This overwrites the stored alignment, so it stays in effect for later builds.
                this.f = Layout.Alignment.ALIGN_OPPOSITE;
            }
            
            StaticLayout.Builder builder =
                    StaticLayout.Builder.obtain(text, this.d, this.e, this.b, max);
            
            builder.setAlignment(this.f);
            builder.setIncludePad(this.k);
            builder.setTextDirection(this.l ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
            
            if (this.m != null) {
                builder.setEllipsize(this.m);
            }
            
            builder.setMaxLines(this.g);
            
            // Spacing is set only when it differs from the defaults of 0 added and 1.0 multiplier.
            if (this.h != 0.0f ||
                    this.i != 1.0f) {
                builder.setLineSpacing(this.h, this.i);
            }
            
            // Hyphenation frequency only applies when more than one line is allowed.
            if (this.g > 1) {
                builder.setHyphenationFrequency(this.j);
            }
            
            return builder.build();
        } else {
            b();
            
            try {
                // This path ignores the spacing, hyphenation and ellipsize settings: it passes
                // multiplier 1.0, add 0.0, no truncation, the width as the ellipsize width, and g
                // as the line limit.
                return (StaticLayout) ((Constructor) androidx.core.util.Preconditions.checkNotNull(p)).newInstance(
                                text,
                                this.d,
                                this.e,
                                this.b,
                                max,
                                this.f,
                                androidx.core.util.Preconditions.checkNotNull(q),
                        1.0F,
                        0.0F,
                                this.k,
                        null,
                                max,
                                this.g);
            } catch (Exception e) {
                throw new a_2(e);
            }
        }
    }
    
    public n_2 d(Layout.Alignment alignment) {
        this.f = alignment;
        return this;
    }
    
    public n_2 e(TextUtils.TruncateAt ellipsize) {
        this.m = ellipsize;
        return this;
    }
    
    public n_2 f(int hyphenationFrequency) {
        this.j = hyphenationFrequency;
        return this;
    }
    
    public n_2 g(boolean includePad) {
        this.k = includePad;
        return this;
    }
    
    public n_2 h(boolean rtl) {
        this.l = rtl;
        return this;
    }
    
    public n_2 i(float lineSpacingAdd, float lineSpacingMultiplier) {
        this.h = lineSpacingAdd;
        this.i = lineSpacingMultiplier;
        return this;
    }
    
    public n_2 j(int maxLines) {
        this.g = maxLines;
        return this;
    }
    
    /**
     * Wraps every reflection or construction failure in one checked type, and appends the cause's
     * message.
     */
    static class a_2 extends Exception {
        
        a_2(Throwable cause) {
            super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
        }
    }
}
