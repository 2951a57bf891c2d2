package app.imaging;

import app.motion.TimedFrame;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Comparisons of the detector's grey (CV_8UC1) images.
 */
public abstract class MatUtils {

    /**
     * True when all frames have the size and type of the first, so they can be OR-ed together.
     */
    public static boolean canMerge(List frames/* TimedFrame */) {
        Mat head = ((TimedFrame) frames.get(0)).getFrame();
        for (Object frame : frames) {
            Mat mat = ((TimedFrame) frame).getFrame();
            if (!sameSize(head, mat) || head.type() != mat.type()) {
                return false;
            }
        }
        return true;
    }

    public static boolean sameSize(Mat a, Mat b) {
        return a.rows() == b.rows() && a.cols() == b.cols();
    }

    /**
     * 255 where the two images differ by more than threshold (and the mask, when given, is set), else 0.
     */
    public static Mat computeMotionImage(Mat current, Mat previous, Mat mask, int threshold) {
        Mat motion = new Mat();
        Core.absdiff(current, previous, motion);
        Imgproc.threshold(motion, motion, threshold, 255, Imgproc.THRESH_BINARY);
        if (mask != null) {
            Core.bitwise_and(motion, mask, motion);
        }
        return motion;
    }

    /**
     * The part (0..1) of the motion image that moved.
     */
    public static float motionAreaRatio(Mat motion) {
        return (float) Core.countNonZero(motion) / motion.total();
    }
}
