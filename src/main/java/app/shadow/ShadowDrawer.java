/*
 * Draws soft gradient shadows for rounded shapes: corners as radial-gradient arcs and edges as
 * linear-gradient rectangles. Each draw applies the caller's matrix inside a save/restore pair.
 * setShadowColor derives three alphas of one colour — strong, mid and transparent. getFillPaint
 * exposes a paint in the strongest of these for the shape's interior. The gradient colour and stop
 * arrays are static, rewritten on each call and shared by all instances.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowDrawer {

    private static final int[] linearColors = new int[3];
    private static final float[] linearStops = {0.0F, 0.5F, 1.0F};
    private static final int[] radialColors = new int[4];
    /**
     * Stops 1 and 2 are overwritten per corner from the shadow size; stops 0 and 3 stay fixed.
     */
    private static final float[] radialStops = {0.0F, 0.0F, 0.5F, 1.0F};
    private int mainColor;
    private final Paint cornerPaint;
    private Paint clipPaint = new Paint();
    private final Paint edgePaint;
    private final Paint fillPaint = new Paint();
    private final Path path = new Path();
    private int midColor;
    private int outerColor;

    public ShadowDrawer() {
        this(Color.BLACK);
    }

    public ShadowDrawer(int color) {
        setShadowColor(color);
        clipPaint.setColor(Color.TRANSPARENT);
        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);
        edgePaint = new Paint(cornerPaint);
    }

    /**
     * For a positive sweep, a wedge from the centre is recorded first, then the caller's bounds
     * are grown by shadowSize on every side. The gradient runs transparent from the centre to the
     * shape's edge, then from strong to transparent outward, and the wedge is clipped away. A
     * negative sweep skips the inset and the clip and reverses the colours, fading inward. The
     * caller's RectF is modified.
     */
    public void drawCorner(Canvas canvas, Matrix matrix, RectF bounds, int shadowSize, float startAngle, float sweepAngle) {
        // A negative sweep draws the gradient inwards, without clipping the arc
        boolean negativeSweep = sweepAngle < 0.0F;
        Path path = this.path;
        if (negativeSweep) {
            int[] radialColors = ShadowDrawer.radialColors;
            radialColors[0] = 0;
            radialColors[1] = this.outerColor;
            radialColors[2] = this.midColor;
            radialColors[3] = this.mainColor;
        } else {
            path.rewind();
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();
            float inset = -shadowSize;
            bounds.inset(inset, inset);
            int[] radialColors = ShadowDrawer.radialColors;
            radialColors[0] = 0;
            radialColors[1] = this.mainColor;
            radialColors[2] = this.midColor;
            radialColors[3] = this.outerColor;
        }
        float radius = bounds.width() / 2.0F;
        if (radius <= 0.0F) {
            return;
        }
        // Inner stops are placed where the shadow begins. For example, bounds 40 wide give radius
        // 20; with shadowSize 8, startRatio is 0.6, and the stops become 0, 0.6, 0.8, 1.0.
        float startRatio = 1.0F - (shadowSize / radius);
        float[] radialStops = ShadowDrawer.radialStops;
        radialStops[1] = startRatio;
        radialStops[2] = startRatio + ((1.0F - startRatio) / 2.0F);
        RadialGradient radialGradient = new RadialGradient(bounds.centerX(), bounds.centerY(), radius, ShadowDrawer.radialColors, radialStops, Shader.TileMode.CLAMP);
        cornerPaint.setShader(radialGradient);
        canvas.save();
        canvas.concat(matrix);
        // Squashes the circular gradient vertically to fit non-square bounds.
        canvas.scale(1.0F, bounds.height() / bounds.width());
        if (!(negativeSweep)) {
            // Excludes the original wedge so that the gradient appears only outside the shape.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, clipPaint);
        }
        canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);
        canvas.restore();
    }

    public void drawEdge(Canvas canvas, Matrix matrix, RectF bounds, int shadowSize) {
        // Together with the offset, this moves the top up by shadowSize and leaves the bottom in
        // place. For example, top 10 and bottom 20 with size 4 become 10–24, then 6–20. The
        // caller's RectF is modified.
        bounds.bottom += shadowSize;
        bounds.offset(0.0F, -shadowSize);
        int[] linearColors = ShadowDrawer.linearColors;
        linearColors[0] = this.outerColor;
        linearColors[1] = this.midColor;
        linearColors[2] = this.mainColor;
        // A vertical gradient from transparent at the top, through mid, to the strong colour at
        // the bottom.
        edgePaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, linearColors, ShadowDrawer.linearStops, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, edgePaint);
        canvas.restore();
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setShadowColor(int color) {
        // The RGB is kept and only the alpha is replaced, out of 255. The corner and edge shaders
        // pick up the new colours on their next draw, while the fill paint changes at once.
        mainColor = ColorUtils.setAlphaComponent(color, 68);
        midColor = ColorUtils.setAlphaComponent(color, 20);
        outerColor = ColorUtils.setAlphaComponent(color, 0);
        fillPaint.setColor(mainColor);
    }
}
