/*
 * Turns a binary motion image into bounding boxes and converts those boxes into circles, with a
 * bounds check that logs the failing values. The box and circle helpers work on Android
 * rectangles, with right and bottom treated as inclusive edges in findBlobs.
 */
package app.motion2;

import app.motion.DetectedPoint;
import app.motion.Logger;
import app.motion.TimedRectangle;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public abstract class BlobUtils {

    /**
     * Labels 8-connected regions of the binary image and returns one TimedRectangle per region,
     * skipping label 0. Every rectangle carries the same timestamp, taken once before the loop.
     * The three scratch Mats are released before returning, so only plain coordinates leave this
     * method.
     */
    public static List/* TimedRectangle */ findBlobs(Mat imgBw) {
        Mat stats = new Mat();
        Mat centroid = new Mat();
        Mat labels = new Mat();
        int n = Imgproc.connectedComponentsWithStats(imgBw, labels, stats, centroid, 8);
        List result = new ArrayList(); // TimedRectangle
        long ts = new Date().getTime();
        // label 0 is the background
        for (int i = 1; i < n; i++) {
            int top = (int) stats.get(i, Imgproc.CC_STAT_TOP)[0];
            int left = (int) stats.get(i, Imgproc.CC_STAT_LEFT)[0];
            int w = (int)stats.get(i, Imgproc.CC_STAT_WIDTH)[0];
            int h = (int)stats.get(i, Imgproc.CC_STAT_HEIGHT)[0];
            // Right and bottom are inclusive: a blob at left 5 with width 10 covers columns 5 to
            // 14, so right is 14, not 15.
            TimedRectangle rectangle = new TimedRectangle(
                    left, top, left + w - 1, top + h - 1, ts);
            result.add(rectangle);
        }
        stats.release();
        centroid.release();
        labels.release();
        return result;
    }

    /**
     * Each of left, top, width and height is checked on its own against an inclusive range, 0..w
     * or 0..h. The left-plus-width extent is not compared with w. On failure, all five values are
     * logged before false is returned.
     */
    public static boolean isRectInBounds(Rect rect, int w, int h){
        boolean res = (0 <= rect.left && rect.left <= w)
                && (0 <= rect.top&& rect.top <= h)
                && (0 <= rect.width() && rect.width() <= w)
                && (0 <= rect.height() && rect.height() <= h);
        if(!res){
            Logger.error("RectHelper", "rect: "+rect);
            Logger.error("RectHelper", "rect.width(): "+rect.width());
            Logger.error("RectHelper", "rect.height(): "+rect.height());
            Logger.error("RectHelper", "w: "+w);
            Logger.error("RectHelper", "h: "+h);
        }
        return res;
    }

    /**
     * Centre is the integer midpoint of each axis. Radius is half the shorter side, truncated. For
     * example, a rect of (0,0,10,6) gives centre (5,3) and radius (int)(0.5*6) = 3.
     */
    public static DetectedPoint rectToCircle(Rect rect) {
        int cx = (rect.left + rect.right) / 2;
        int cy = (rect.top + rect.bottom) / 2;
        int r = (int) (0.5f * Math.min(Math.abs(rect.left - rect.right),
                Math.abs(rect.top - rect.bottom)));
        return  new DetectedPoint(new Point(cx, cy), r);
    }
}
