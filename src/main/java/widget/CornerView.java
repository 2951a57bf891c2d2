/*
 * Draws a centred, partly transparent yellow circle as wide as the view's shorter side, sized from
 * the current width and height on each draw.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A draggable corner handle of the watched polygon: a filled circle across the view.
 */
public class CornerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CornerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.YELLOW);
        // The alpha is set after setColor because setColor replaces all four channels, alpha
        // included.
        paint.setAlpha(160);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is half the shorter side, so a 40x60 view gets a circle of radius 20 centred
        // at 20, 30.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
