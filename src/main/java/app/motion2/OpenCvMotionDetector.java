/*
 * Compares successive frames under an optional polygon mask and reports motion to the listener.
 * For each frame taken from the queue, the worker thread builds a mean image natively, diffs it
 * against the previous mean, and keeps the resulting motion images for about one second. Those
 * images are OR-merged; onMotion fires when the merged image's motion-area ratio reaches the
 * minimum, and onNoMotion fires otherwise. The mask is rebuilt lazily on the worker thread after
 * setPolygonMask raises maskDirty. Pausing drops the previous mean, so the first frame after a
 * resume only seeds the comparison.
 */
package app.motion2;

import android.graphics.PointF;

import app.analytics.AnalyticsHelper;
import app.imaging.MatUtils;
import app.motion.Logger;
import app.motion.StateListener;
import app.motion.TimedFrame;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.JNIHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Detects motion by comparing the mean images of consecutive frames,
 * optionally restricted to a polygon mask.
 */
public class OpenCvMotionDetector extends MotionDetector {
    private PointF[] polygonPoints;
    /**
     * Mean image of the last processed frame. It is released and replaced after every frame, and
     * set to null while paused.
     */
    private Mat prevMean = null;
    /**
     * Null when no polygon is set or the native call returns a zero address; in that case no mask
     * is passed on.
     */
    private Mat polygonMask;
    /**
     * Starts true, so the first compared frame builds the mask at the mean image's size.
     */
    private volatile boolean maskDirty = true;
    /**
     * Motion images paired with the submit time of their source frame; entries older than one
     * second are pruned before each add.
     */
    protected List motionImages = new ArrayList(); // TimedFrame

    public OpenCvMotionDetector(MotionListener motionListener, int resolution, int pixDifThreshold, float minMotionAreaRatio, StateListener stateListener, PointF[] polygonPoints) {
        super(motionListener, resolution, pixDifThreshold, minMotionAreaRatio,
                stateListener);

        this.polygonPoints = polygonPoints;

    }

    /**
     * A single entry is returned as the same Mat held in the list, not a copy. Several compatible
     * entries are OR-ed into a new zero Mat, so a pixel set in any frame is set in the result. If
     * MatUtils rejects the set, the result is null.
     */
    private static Mat mergeMotionImages(List frames/* TimedFrame */) {
        if(frames.size() == 1){
            // no need to merge
            return  ((TimedFrame) frames.get(0)).getFrame();
        }else if(MatUtils.canMerge(frames)){
            TimedFrame head = (TimedFrame) frames.get(0);

            Mat merged = Mat.zeros(head.getFrame().size(),
                    head.getFrame().type());
            for (Iterator ite = frames.iterator();
                 ite.hasNext();) {
                TimedFrame timedFrame = (TimedFrame) ite.next();
                Core.bitwise_or(merged, timedFrame.getFrame(), merged);
            }
            return merged;
        }else {
            return null;
        }
    }


    /**
     * Removes entries strictly older than timeLimit and reports whether any went. With a limit of
     * now-1000, a frame at now-1000 stays and one at now-1001 is removed.
     */
    private static boolean pruneOldFrames(List list/* TimedFrame */,
                                  long timeLimit) {
        boolean removed = false;
        for (Iterator i = list.iterator(); i.hasNext();) {
            TimedFrame timed = (TimedFrame) i.next();
            if(timed.getTimestamp() < timeLimit){
                i.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Returns null if the previous mean is empty. Otherwise it brings the mask up to date and asks
     * MatUtils for a motion image of pixels differing by more than pixDifThreshold, restricted to
     * the mask when there is one.
     */
    private Mat processCurrentFrame(Mat imgMeanCurrent,
                                    Mat imgMeanPrev){
        AnalyticsHelper.log("DetectorWiOpenCV+processCurrentFrame");

        if (imgMeanPrev.empty()) {
            Logger.error("DetectorWiOpenCV", "something wrong : "+imgMeanPrev);
            return null;
        } else {
            if(maskDirty){
                // The flag is cleared before rebuilding, so a setPolygonMask call made during the
                // rebuild raises it again and is picked up on the next frame.
                maskDirty = false;
                updatePolygonMask(imgMeanCurrent.rows(), imgMeanCurrent.cols());
            }
            Mat matPolygonMask8UC1 = polygonMask;
            if(matPolygonMask8UC1 != null){
                if(!MatUtils.sameSize(imgMeanCurrent, matPolygonMask8UC1)){
                    Logger.error("DetectorWiOpenCV", "something wrong (124): imgMeanCurrent.size() != matPolygonMask8UC1.size()" );
                    FirebaseCrashlytics.getInstance().log("imgMeanCurrent.size() != matPolygonMask8UC1.size(): "+imgMeanCurrent.size()+", matPolygonMask8UC1.size(): "+matPolygonMask8UC1.size());
                    FirebaseCrashlytics.getInstance().log("imgMeanCurrent.channels(): "+imgMeanCurrent.channels()+", matPolygonMask8UC1.channels(): "+matPolygonMask8UC1.channels());
                    // Rebuilt at the current mean's size. The result may be null if the native
                    // call yields no mask, and the comparison then runs unmasked.
                    matPolygonMask8UC1 = updatePolygonMask(imgMeanCurrent.rows(), imgMeanCurrent.cols());
                }
                if(!MatUtils.sameSize(imgMeanPrev, matPolygonMask8UC1)){
                    Logger.error("DetectorWiOpenCV", "something wrong (124): imgMeanPrev.size() != matPolygonMask8UC1.size()" );
                    FirebaseCrashlytics.getInstance().log("imgMeanPrev.size() != matPolygonMask8UC1.size(): "+imgMeanPrev.size()+", matPolygonMask8UC1.size(): "+matPolygonMask8UC1.size());
                    FirebaseCrashlytics.getInstance().log("imgMeanPrev.channels(): "+imgMeanPrev.channels()+", matPolygonMask8UC1.channels(): "+matPolygonMask8UC1.channels());
                    matPolygonMask8UC1 = updatePolygonMask(imgMeanCurrent.rows(), imgMeanCurrent.cols());
                }
            }

            // See if there's any motion.
            Logger.debug("DetectorWiOpenCV", "imgMeanCurrent"+imgMeanCurrent);
            Logger.debug("DetectorWiOpenCV", "imgMeanPrev"+imgMeanPrev);
            Mat imgMotion8UC1 = MatUtils.computeMotionImage(imgMeanCurrent, imgMeanPrev,
                    matPolygonMask8UC1, pixDifThreshold);
            Logger.debug("DetectorWiOpenCV", "exited");

            return imgMotion8UC1;
        }
    }

    /**
     * Flattens the polygon into x,y pairs and has native code build a width-by-height mask. The
     * result is stored in polygonMask and also returned. A null point array or a zero address
     * leaves the field null.
     */
    private Mat updatePolygonMask(int height, int width) {
        if(polygonPoints == null){
            polygonMask = null;
        }else{
            Logger.debug("DetectorWiOpenCV", "106");
            // Three points give six floats: x0, y0, x1, y1, x2, y2.
            float[] pts = new float[polygonPoints.length*2];
            int offset = 0;
            for (PointF pt : polygonPoints) {
                pts[offset++] = pt.x;
                pts[offset++] = pt.y;
            }
            long maskAddr = JNIHelper.calculatePolygonMask(pts, width, height);
            Logger.debug("DetectorWiOpenCV", "109");
            if(maskAddr == 0){
                polygonMask = null;
            }else {
                polygonMask = new Mat(maskAddr);
            }
        }
        FirebaseCrashlytics.getInstance().log("updatePolygonMask returns: "+polygonMask);
        return polygonMask;
    }

    /**
     * Safe to call from any thread; passing null removes the mask at the next rebuild.
     */
    public void setPolygonMask(PointF[] newPolygonPoints) {
        Logger.debug("DetectorWiOpenCV", "setPolygonMask : "+newPolygonPoints);
        // applied on the next run; the points are stored before the flag is raised
        polygonPoints = newPolygonPoints;
        maskDirty = true;
    }

    @Override
    public void run() {
        // Polls about every 50 ms until stop() sets finished.
        while (!finished) {
            if(!paused.get()){
                // Takes the newest frame and clears the rest, so only the latest frame is analysed
                // and older ones are skipped.
                TimedFrame frame = (TimedFrame) frameQueue.pollLast();
                if (frame != null) {
                    Logger.debug("DetectorWiOpenCV", "frameDataHolders.pollLast(): "+frame);
                    frameQueue.clear();
                    Logger.debug("DetectorWiOpenCV", "47");
                    long imageMatAddr;
                    // The native call reduces the frame at the given resolution and returns the
                    // address of a new Mat wrapped below.
                    imageMatAddr = JNIHelper.calculateMeanImage(frame.getFrame().getNativeObjAddr(), resolution);
                    Mat imgMeanCurrent = new Mat(imageMatAddr);

                    Mat imgMotion8UC1 = null;
                    if(!imgMeanCurrent.empty()){
                        // With no previous mean (first frame, or first frame after a resume),
                        // nothing is compared and no listener call is made.
                        if(prevMean != null && !prevMean.empty()){
                            if(MatUtils.sameSize(imgMeanCurrent, prevMean)){
                                imgMotion8UC1 = processCurrentFrame(imgMeanCurrent, prevMean);

                                if (imgMotion8UC1 != null) {
                                    // delta is the list size before minus after pruning, which is
                                    // the number of expired motion images.
                                    int delta = motionImages.size();
                                    pruneOldFrames(motionImages, new Date().getTime()-1000);
                                    delta -= motionImages.size();
                                    if(delta > 0){
                                        Logger.debug("DetectorWiOpenCV", "bwMotionImages pruned: "+delta);
                                    }
                                    // The motion image is stamped with the frame's submit time,
                                    // not the processing time.
                                    motionImages.add(new TimedFrame(imgMotion8UC1, frame.getTimestamp()));
                                    Logger.debug("DetectorWiOpenCV", "bwMotionImages size: "+motionImages.size());
                                    Mat bwMergedMotionImg = mergeMotionImages(motionImages);
                                    if (bwMergedMotionImg != null
                                            && MatUtils.motionAreaRatio(bwMergedMotionImg) >= minMotionAreaRatio) {
                                        motionListener.onMotion(bwMergedMotionImg);
                                    } else {
                                        // no motion image or no image of minimum area
                                        motionListener.onNoMotion();
                                        // A merged copy that is not handed on is this frame's own;
                                        // a single frame stays in motionImages.
                                        if (bwMergedMotionImg != null && bwMergedMotionImg != imgMotion8UC1) {
                                            bwMergedMotionImg.release();
                                        }
                                    }
                                } else {
                                    // no motion image
                                    motionListener.onNoMotion();
                                }
                            }else{

                                // On a size mismatch the listener hears nothing for this frame,
                                // but the current mean still becomes the previous one below.
                                Logger.error("DetectorWiOpenCV", "something wrong 86 : imgMeanCurrent.size() != imgMeanPrev.size(), "+imgMeanCurrent.size()+", "+prevMean.size());
                                Logger.error("DetectorWiOpenCV", "1: "+imgMeanCurrent.rows()+", "+imgMeanCurrent.cols()+", 2: "+prevMean.rows()+", "+prevMean.cols());
                                FirebaseCrashlytics.getInstance().log("imgMeanCurrent.size() != imgMeanPrev.size(): "+imgMeanCurrent.size()+", imgMeanPrev.size(): "+prevMean.size());
                                FirebaseCrashlytics.getInstance().log("imgMeanCurrent.channels(): "+imgMeanCurrent.channels()+", imgMeanPrev.channels(): "+prevMean.channels());
                            }
                        }
                    }else{
                        Logger.error("DetectorWiOpenCV", "something wrong 74: "+imgMeanCurrent);
                    }
                    // Runs on every frame, including those with an empty mean, so prevMean always
                    // tracks the last computed mean.
                    if(prevMean != null){
                        prevMean.release();
                    }
                    prevMean = imgMeanCurrent;
                }
            }else{
                // While paused, the previous mean is discarded so that a resume never compares
                // against an old scene.
                if(prevMean != null){
                    prevMean.release();
                }
                prevMean = null;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
