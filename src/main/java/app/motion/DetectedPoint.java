package app.motion;

import android.graphics.Point;

/**
 * Pairs a point with a score; only the score can be changed later.
 */
public class DetectedPoint {

    private Point point;
    private int score;

    public DetectedPoint(Point tPoint, int tScore) {
        point = tPoint;
        score = tScore;
    }

    public Point getPoint() {
        return point;
    }

    public int getRadius() {
        return score;
    }

    public void setRadius(int tScore) {
        score = tScore;
    }
}
