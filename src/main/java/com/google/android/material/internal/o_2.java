package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import fonts.FontCallback;
import fonts.FontResource;

import java.lang.ref.WeakReference;

/**
 * Owns a TextPaint and a cached text width, and applies font changes to the paint. It notifies a
 * weakly held delegate.
 */
public class o_2 {
    private final TextPaint a = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final FontCallback b =
            new FontCallback() {
                @Override
                public void onFontFailed(int reason) {
                    o_2.this.d = true;
                    b_2 delegate = (b_2) o_2.this.e.get();
                    if (delegate != null) {
                        delegate.a();
                    }
                }
                
                @Override
                public void onFontLoaded(Typeface typeface, boolean fontResolvedSynchronously) {
                    // A synchronous result does not change the dirty flag or notify the delegate;
                    // only asynchronous loads do.
                    if (fontResolvedSynchronously) {
                        return;
                    }
                    o_2.this.d = true;
                    b_2 delegate = (b_2) o_2.this.e.get();
                    if (delegate != null) {
                        delegate.a();
                    }
                }
            };
    // current font
    private FontResource f;
    // whether the cached text width must be measured again
    private boolean d = true;
    // cached text width
    private float c;
    // weak reference to the delegate
    private WeakReference e = new WeakReference<>(null);
    
    public o_2(b_2 delegate) {
        g(delegate);
    }
    
    private float c(CharSequence text) {
        if (text == null) {
            return 0f;
        }
        return a.measureText(text, 0, text.length());
    }
    
    public FontResource d() {
        return this.f;
    }
    
    public TextPaint e() {
        return this.a;
    }
    
    /**
     * The width is measured once and then reused. The text argument is ignored until i(true) or a
     * font change marks it dirty again.
     */
    public float f(String text) {
        if (d) {
            this.c = c(text);
            d = false;
        }
        return this.c;
    }
    
    public void g(b_2 delegate) {
        // The delegate is held weakly, so every callback checks for null before notifying.
        e = new WeakReference<>(delegate);
    }
    
    public void h(FontResource font, Context context) {
        // This is a reference comparison, so setting the same font object again does nothing.
        if (this.f != font) {
            this.f = font;
            if (this.f != null) {
                this.f.applyMeasureState(context, this.a, b);
                b_2 delegate = (b_2) e.get();
                if (delegate != null) {
                    // The delegate's drawable state is copied onto the paint before the draw state
                    // is applied.
                    a.drawableState = delegate.getState();
                }
                this.f.applyDrawState(context, this.a, b);
                d = true;
            }
            
            // The delegate is also notified when the font is cleared to null.
            b_2 delegate = (b_2) e.get();
            if (delegate != null) {
                delegate.a();
                delegate.onStateChange(delegate.getState());
            }
        }
    }
    
    public void i(boolean dirty) {
        this.d = dirty;
    }
    
    public void j(Context context) {
        // f must be non-null here, so h() must first have set a font.
        f.applyDrawState(context, a, b);
    }
    
    public interface b_2 {
        
        void a();
        
        int[] getState();
        
        boolean onStateChange(int[] state);
    }
}
