/*
 * Keeps a TextPaint with a font applied and caches the width of text measured with it, for a text
 * drawable. A weakly held delegate is told of size and state changes when the font changes. It is
 * also told of size changes when an asynchronous font load ends or fails, and each of these cases
 * marks the cached width dirty, so the next getTextWidth measures again.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import fonts.FontCallback;
import fonts.FontResource;

import java.lang.ref.WeakReference;

public class o_2 {
    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**
     * Loads that finish synchronously are skipped here; setFont marks the width dirty and notifies
     * the delegate itself after applying the font.
     */
    private final FontCallback fontCallback =
            new FontCallback() {
                @Override
                public void onFontFailed(int reason) {
                    o_2.this.textWidthDirty = true;
                    TextDrawableDelegate delegate = o_2.this.delegateReference.get();
                    if (delegate != null) {
                        delegate.onTextSizeChange();
                    }
                }
                
                @Override
                public void onFontLoaded(Typeface typeface, boolean fontResolvedSynchronously) {
                    if (fontResolvedSynchronously) {
                        return;
                    }
                    o_2.this.textWidthDirty = true;
                    TextDrawableDelegate delegate = o_2.this.delegateReference.get();
                    if (delegate != null) {
                        delegate.onTextSizeChange();
                    }
                }
            };
    // current font
    private FontResource font;
    // whether the cached text width must be measured again
    private boolean textWidthDirty = true;
    // cached text width
    private float textWidth;
    // weak reference to the delegate
    private WeakReference<TextDrawableDelegate> delegateReference = new WeakReference<>(null);
    
    public o_2(TextDrawableDelegate delegate) {
        setDelegate(delegate);
    }
    
    /**
     * Null text measures as 0.
     */
    private float calculateTextWidth(CharSequence text) {
        if (text == null) {
            return 0f;
        }
        return textPaint.measureText(text, 0, text.length());
    }
    
    public FontResource getFont() {
        return this.font;
    }
    
    public TextPaint getTextPaint() {
        return this.textPaint;
    }
    
    /**
     * The width is measured once and reused; the text is ignored until setTextWidthDirty(true) or a
     * font change marks it dirty again.
     */
    public float getTextWidth(String text) {
        if (textWidthDirty) {
            this.textWidth = calculateTextWidth(text);
            textWidthDirty = false;
        }
        return this.textWidth;
    }
    
    /**
     * Held weakly, so the delegate can be garbage collected; every use checks get() for null.
     */
    public void setDelegate(TextDrawableDelegate delegate) {
        delegateReference = new WeakReference<>(delegate);
    }
    
    public void setFont(FontResource font, Context context) {
        // Fonts are compared by identity, so passing the current font does nothing. A null font is
        // stored without touching the paint, yet the delegate is still notified.
        if (this.font != font) {
            this.font = font;
            if (this.font != null) {
                this.font.applyMeasureState(context, this.textPaint, fontCallback);
                TextDrawableDelegate delegate = delegateReference.get();
                if (delegate != null) {
                    // Order matters here: measure state first, then the delegate's drawable state
                    // on the paint, then draw state.
                    textPaint.drawableState = delegate.getState();
                }
                this.font.applyDrawState(context, this.textPaint, fontCallback);
                textWidthDirty = true;
            }
            
            TextDrawableDelegate delegate = delegateReference.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
                delegate.onStateChange(delegate.getState());
            }
        }
    }
    
    public void setTextWidthDirty(boolean dirty) {
        this.textWidthDirty = dirty;
    }
    
    public void updateTextPaintDrawState(Context context) {
        // font must be non-null here, so setFont() must first have set a font.
        font.applyDrawState(context, textPaint, fontCallback);
    }
    
    public interface TextDrawableDelegate {
        
        void onTextSizeChange();
        
        int[] getState();
        
        boolean onStateChange(int[] state);
    }
}
