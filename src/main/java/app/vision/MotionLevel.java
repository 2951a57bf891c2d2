package app.vision;

import app.imaging.MatUtils;

import org.opencv.core.Mat;

/**
 * The level (0..1) of a motion map: the part of it that moved. The alarm volume follows it.
 */
public abstract class MotionLevel {

    public static float compute(Mat motionMap) {
        return MatUtils.motionAreaRatio(motionMap);
    }
}
