/*
 * Base for a motion detector that runs on its own thread, started from the constructor, with the
 * subclass supplying run(). Callers push camera frames through submitFrame into a bounded deque of
 * 8 timestamped frames that the worker drains. The detector starts paused, so frames are dropped
 * until resume(). pause() and resume() flip the shared paused flag and report the new state to the
 * StateListener.
 */
package app.motion2;

import app.motion.Logger;
import app.motion.StateListener;
import app.motion.TimedFrame;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Mat;

public abstract class MotionDetector implements Runnable {

    protected final MotionListener motionListener ;
    protected final int resolution;
    protected final int pixDifThreshold;
    protected float minMotionAreaRatio;
    /**
     * Starts true, so frames submitted before the first resume() are ignored; the worker thread
     * reads it on every loop.
     */
    protected AtomicBoolean paused = new AtomicBoolean(true);
    protected volatile boolean finished;
    protected LinkedBlockingDeque frameQueue;
    protected StateListener stateListener;
    /**
     * Set by resume() and cleared by the first frame submitted afterwards, so the listener hears
     * onStateChanged(true) once at resume and again once frames actually arrive.
     */
    protected boolean pendingResume;

    protected MotionDetector(MotionListener motionListener,
                             int res,
                             int pixDifThreshold,
                             float minMotionAreaRatio,
                             StateListener stateListener){
        frameQueue = new LinkedBlockingDeque<>(8);
        Logger.debug("Detector", "Detector constr, resolution: "+res +
                ", pixDifThreshold: "+pixDifThreshold +
                ", minMotionAreaRatio: "+minMotionAreaRatio);

        this.motionListener = motionListener;
        this.resolution = res;
        this.pixDifThreshold = pixDifThreshold;
        this.minMotionAreaRatio = minMotionAreaRatio;
        FirebaseCrashlytics.getInstance().log("mResolution: "+res);

        this.stateListener = stateListener;

        // The worker thread begins running run() here, before any subclass constructor body has
        // executed.
        new Thread(this).start();
    }

    public void submitFrame(Mat frame){
        if(paused.get()){
            return;
        }

        // Queues the frame; when the queue is full it is cleared instead.
        if(!frameQueue.offer(new TimedFrame(frame, new Date().getTime()))){
            Logger.warning("Detector", "::detect, frameDataHolders.size(): "+frameQueue.size());
            frameQueue.clear();
        }
        if(pendingResume){
            pendingResume = false;
            stateListener.onStateChanged(true);
        }
    }

    public void stop() {
        finished = true;
    }

    public void pause() {
        Logger.warn("Detector", "in pause()");
        if (paused.get()) {
            Logger.warning("Detector", "redundant pause()");
        } else {
            // Queued frames are dropped so that stale input is not processed after a later
            // resume().
            frameQueue.clear();
            paused.set(true);

            stateListener.onStateChanged(false);
            pendingResume = false;
        }
    }

    public void resume() {
        Logger.warn("Detector", "in resume()");
        if (!paused.get()) {
            Logger.warning("Detector", "redundant resume()");
        } else {
            paused.set(false);

            pendingResume = true;
            stateListener.onStateChanged(true);
        }
    }
}
