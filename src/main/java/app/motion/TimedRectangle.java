/*
 * Records a rectangle with a timestamp, storing both an Android Rect and its two corner points
 * built from the same four coordinates. Only the Rect is exposed, while toString prints the
 * corners and the time.
 */
package app.motion;

import android.graphics.Point;
import android.graphics.Rect;

public class TimedRectangle {
    private Rect rect;
    private Point topLeft;
    private Point bottomRight;
    private long timestamp;

    /**
     * Arguments follow Rect's left, top, right, bottom order; for example (10, 20, 50, 80) gives
     * corners (10,20) and (50,80).
     */
    public TimedRectangle(int left, int top, int right, int bottom, long detectedTime) {
        rect = new Rect(left, top, right, bottom);
        topLeft = new Point(left, top);
        bottomRight = new Point(right, bottom);
        timestamp = detectedTime;
    }

    public Rect getRect() {
        return rect;
    }

    @Override
    public String toString() {
        return "TimedRectangle{" +
                "rect=" + rect +
                ", mP1=" + topLeft +
                ", mP2=" + bottomRight +
                ", mTime=" + timestamp +
                '}';
    }
}
