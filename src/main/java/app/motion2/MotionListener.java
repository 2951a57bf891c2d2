/*
 * Receives each processed frame's result from the detector thread: a merged black-and-white motion
 * image, or notice that there was no motion.
 */
package app.motion2;

import org.opencv.core.Mat;

public interface MotionListener {
    void onMotion(Mat bwMotionImg);

    void onNoMotion();
}
