/*
 * Wraps OpenCV's Core.rotate for right angles and falls back to a plain copy.
 */
package app.imaging;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Turns a camera frame clockwise by a multiple of 90 degrees.
 */
public abstract class ImageRotator {

    public static void rotate(Mat src, Mat dst, int degrees) {
        // Normalises any int to 0..359: -90 gives 270, a counter-clockwise quarter turn; 450 gives
        // 90; 45 matches no case and is copied unchanged.
        switch ((degrees % 360 + 360) % 360) {
            case 90:
                Core.rotate(src, dst, Core.ROTATE_90_CLOCKWISE);
                break;
            case 180:
                Core.rotate(src, dst, Core.ROTATE_180);
                break;
            case 270:
                Core.rotate(src, dst, Core.ROTATE_90_COUNTERCLOCKWISE);
                break;
            default:
                src.copyTo(dst);
        }
    }
}
