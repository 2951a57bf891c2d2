package app.motion;

import android.graphics.Point;

/**
 * Pairs a point with a radius; only the radius can be changed later.
 */
public class DetectedPoint {

    private Point point;
    private int radius;

    public DetectedPoint(Point tPoint, int tRadius) {
        point = tPoint;
        radius = tRadius;
    }

    public Point getPoint() {
        return point;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int tRadius) {
        radius = tRadius;
    }
}
