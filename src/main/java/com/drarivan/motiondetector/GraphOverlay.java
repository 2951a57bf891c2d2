/*
 * Turns binary motion maps into overlay shapes. Callers post each map with drawMotion. A private
 * HandlerThread merges the maps seen in the last 300 ms, finds blobs, scales them to view
 * coordinates and publishes them as rectangles; when motion history is on, the larger regions also
 * become shrinking circles. The worker owns motionMaps and writes the two concurrent queues that
 * onDraw reads on the main thread. Self-rescheduling messages age the data: 2003 every 200 ms
 * while maps remain, 2004 every 300 ms while circle pages remain, and 2000 clears everything.
 * Redraws go through a main-thread handler with a 100 ms delay.
 */
package com.drarivan.motiondetector;

import app.motion.DetectedPoint;
import app.motion.Logger;
import app.motion.TimedFrame;
import app.motion.TimedRectangle;

import app.motion2.BlobUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * A view which draws the rectangles of detected motion and, when motion history is available,
 * fading circles for the larger motion regions. Motion maps are processed on a worker thread.
 */
public class GraphOverlay extends View {
    
    private final Paint rectPaint;
    private final Paint circlePaint;
    private final Paint gridPaint;
    /**
     * Rectangles in view coordinates. The worker thread replaces the contents and onDraw iterates
     * them on the main thread, which a concurrent queue allows.
     */
    private final ConcurrentLinkedQueue rectangles = new ConcurrentLinkedQueue();
    private int orientation;
    private boolean mirrored;
    private HandlerThread handlerThread;
    /**
     * Each element is a page: a ConcurrentLinkedQueue of DetectedPoint circles made from one map's
     * large rectangles. A page is removed once none of its circles can shrink further, or when it
     * holds more than 20 circles.
     */
    protected ConcurrentLinkedQueue circlePages = new ConcurrentLinkedQueue();
    private boolean configureTransformEnabled;
    private boolean motionHistoryAvailable;
    /**
     * TimedFrame entries, used only by methods that run on the worker thread; tickMotionMaps drops
     * entries older than 300 ms.
     */
    private List motionMaps = new ArrayList();
    /**
     * Handler on handlerThread's looper. startThread sets it in the constructor, so it exists
     * before any public method posts to it.
     */
    private Handler workHandler;
    /**
     * Main-thread handler whose message 1 triggers invalidate(); scheduleInvalidate posts that
     * message 100 ms ahead from the worker thread.
     */
    Handler uiHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Drops any other pending message 1, so several schedule calls inside the delay
            // collapse into fewer redraws.
            uiHandler.removeMessages(1);
            invalidate();
        }
    };
    
    
    /**
     * Builds the paints (red 4 px rectangles, green 2 px circles, light gray 1 px grid) and starts
     * the worker thread at once.
     */
    public GraphOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.rectPaint = new Paint();
        this.rectPaint.setStrokeWidth(4.0f);
        this.rectPaint.setColor(Color.RED);
        this.rectPaint.setStyle(Paint.Style.STROKE);
        this.rectPaint.setStrokeWidth(4.0f);
        this.circlePaint = new Paint();
        this.circlePaint.setColor(Color.GREEN);
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setStrokeWidth(2.0f);
        this.circlePaint.setTextSize(50.0f);
        this.gridPaint = new Paint();
        this.gridPaint.setColor(Color.LTGRAY);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeWidth(1.0f);
        startThread();
    }
    
    /**
     * Runs on the worker thread for message 2005. It stores the map with the current time,
     * recomputes rectangles from all maps still held, and splits them by area into small and
     * large.
     */
    private void addMotionMap(Mat motionMap) {
        List smallRects = new ArrayList();
        List largeRects = new ArrayList();
        long now = (new Date()).getTime();
        this.motionMaps.add(new TimedFrame(motionMap, now));
        List rects = this.computeRects(this.motionMaps);
        if (!rects.isEmpty()) {
            Iterator iterator = rects.iterator();
            
            while (iterator.hasNext()) {
                Rect rect = (Rect) iterator.next();
                // Example: in a 1000 x 2000 view the limit is 60,000 px, so a 200 x 300 rectangle
                // is small and a 250 x 300 one (75,000) is large. Before layout the view size is
                // 0, so the ratio is infinite or NaN and every rectangle goes to largeRects.
                int area = rect.width() * rect.height();
                // rectangles covering at most 3% of the view count as small
                if ((float) area / (float) (this.getWidth() * this.getHeight()) <= 0.03D) {
                    smallRects.add(rect);
                } else {
                    largeRects.add(rect);
                }
                
            }
        }
        
        // Every new map replaces the whole rectangle set: large rectangles first, then small ones.
        this.rectangles.clear();
        this.rectangles.addAll(largeRects);
        // Keeps only the first 20 small rectangles in findBlobs order; for example, 35 small ones
        // yield 20 stored and a warning reading 20/35.
        if (smallRects.size() > 20) {
            List firstSmallRects = new ArrayList();
            Iterator smallIterator = smallRects.iterator();
            
            int count;
            for(count = 0; count < 20; ++count) {
                if (smallIterator.hasNext()) {
                    firstSmallRects.add(smallIterator.next());
                }
            }
            
            this.rectangles.addAll(firstSmallRects);
            count = smallRects.size();
            Logger.warn("GraphOverlay", "alleviation, only 20/" + count + " of the small rectangles are added.");
        } else {
            this.rectangles.addAll(smallRects);
        }
        
        // Circles come only from large rectangles, one new page per map that has any.
        if (this.motionHistoryAvailable) {
            if (largeRects.size() > 0) {
                ConcurrentLinkedQueue newCirclePage = new ConcurrentLinkedQueue();
                this.convertRectsToCirclePages(newCirclePage, largeRects);
                this.circlePages.addAll(newCirclePage);
            }
            
            // The hasMessages check keeps a single tickCircles chain running.
            if (!this.workHandler.hasMessages(2004)) {
                this.workHandler.sendEmptyMessageDelayed(2004, 300L);
            }
        }
        
        // A redraw is requested even when no rectangles were found, so the ones just cleared
        // disappear from the screen.
        this.scheduleInvalidate();
        // Starts the 200 ms expiry chain only if it is not already pending; tickMotionMaps keeps
        // it running while maps remain.
        if (!this.workHandler.hasMessages(2003)) {
            this.workHandler.sendEmptyMessage(2003);
        }
        
    }
    
    /**
     * Needs a non-empty list, which both callers guarantee. A single map is returned as is.
     * Otherwise every frame is ORed into a zero matrix of the first frame's size and type, so a
     * pixel is set if any held frame sets it. bitwise_or needs the frames to share size and type.
     */
    private static Mat mergeMotionMaps(List motionMaps) {
        if (motionMaps.size() == 1) {
            return ((TimedFrame) motionMaps.get(0)).getFrame();
        } else {
            Mat m1 = Mat.zeros(((TimedFrame) motionMaps.get(0)).getFrame().size(), ((TimedFrame) motionMaps.get(0)).getFrame().type());
            Mat m2 = Mat.zeros(((TimedFrame) motionMaps.get(0)).getFrame().size(), ((TimedFrame) motionMaps.get(0)).getFrame().type());
            
            for (Iterator iterator = motionMaps.iterator(); iterator.hasNext(); m1 = m2) {
                TimedFrame f = (TimedFrame) iterator.next();
                Core.bitwise_or(f.getFrame(), m1, m2);
            }
            
            return m2;
        }
    }
    
    /**
     * Finds blobs in the merged map and converts each TimedRectangle to view pixels, truncating
     * toward zero. A result outside the view is logged but still returned.
     */
    private List computeRects(List motionMaps) {
        List newRects = new ArrayList();
        
        Mat compositeMap = mergeMotionMaps(motionMaps);
        
        List rects = BlobUtils.findBlobs(compositeMap);
        if (!rects.isEmpty()) {
            // scale from motion map coordinates to view coordinates
            float wscale = (float) (this.getWidth() - 1) / (float) (compositeMap.cols() - 1);
            float hscale = (float) (this.getHeight() - 1) / (float) (compositeMap.rows() - 1);
            // Example: a width of 1080 and 320 columns give wscale = 1079/319 ≈ 3.38, so column
            // 100 becomes 338 and the last column, 319, becomes 1079, the last view pixel.
            Iterator iterator = rects.iterator();
            
            while (iterator.hasNext()) {
                TimedRectangle trect = (TimedRectangle) iterator.next();
                Rect crect = trect.getRect();
                int left = (int) ((float) crect.left * wscale);
                int top = (int) ((float) crect.top * hscale);
                int right = (int) ((float) crect.right * wscale);
                int bottom = (int) ((float) crect.bottom * hscale);
                
                Rect r = new Rect(left, top, right, bottom);
                
                newRects.add(r);
                if (!BlobUtils.isRectInBounds(r, this.getWidth(), this.getHeight())) {
                    Logger.error("GraphOverlay", "error in timedRectangle: " + r);
                    Logger.error("GraphOverlay", "---: " + this.getWidth() + " x " + this.getHeight());
                    Logger.error("GraphOverlay", "crect: " + crect + ", compositeMap: " + compositeMap);
                }
            }
        }
        
        return newRects;
    }
    
    /**
     * Runs on the worker for message 2000. It empties each circle page, then the page queue.
     * Pending 2003 and 2004 messages stay queued; when they run they find no data and do not
     * reschedule.
     */
    private void clearMotionData() {
        this.motionMaps.clear();
        this.rectangles.clear();
        
        ConcurrentLinkedQueue page;
        for(Iterator iterator = this.circlePages.iterator(); iterator.hasNext(); page.clear()) {
            page = (ConcurrentLinkedQueue)iterator.next();
        }
        
        this.circlePages.clear();
    }
    
    // Rotates the canvas by the orientation and scales it to the rotated aspect ratio;
    // when mirrored, the vertical scale is negated.
    private void configureTransform(Canvas canvas) {
        Logger.debug("GraphOverlay", "in configureTransform()");
        int wd = canvas.getWidth();
        int hd = canvas.getHeight();
        // Rotation and scaling both pivot on the canvas center, so the content stays centered.
        canvas.rotate((float)this.orientation, (float)(canvas.getWidth() / 2), (float)(canvas.getHeight() / 2));
        float sx = 0.0F;
        float sy = 0.0F;
        // Example for a 1080 x 1920 canvas: at 90 or 270 degrees sx = 1920/1080 ≈ 1.78 and sy =
        // 1080/1920 = 0.5625; at 0 or 180 degrees both are 0.5625. Mirroring makes sy -0.5625,
        // which reflects the drawing about the horizontal center line.
        switch(this.orientation) {
            case 90:
            case 270:
                sx = (float)hd / (float)wd;
                if (this.mirrored) {
                    sy = 1.0F * (float)(-wd) / (float)hd;
                } else {
                    sy = 1.0F * (float)wd / (float)hd;
                }
                break;
            case 0:
            case 180:
                sx = (float)wd / (float)hd;
                if (this.mirrored) {
                    sy = 1.0F * (float)(-wd) / (float)hd;
                } else {
                    sy = 1.0F * (float)wd / (float)hd;
                }
        }
        
        canvas.scale(sx, sy, (float)(canvas.getWidth() / 2), (float)(canvas.getHeight() / 2));
    }
    
    /**
     * Turns each rect into one circle via BlobUtils.rectToCircle and adds them as a single new
     * page to the given queue; addMotionMap then moves that page into circlePages.
     */
    private void convertRectsToCirclePages( ConcurrentLinkedQueue page, List rects) {
        Logger.warn("GraphOverlay", "::convertRectsToNewCirclePage");
        ConcurrentLinkedQueue newCirclePage = new ConcurrentLinkedQueue();
        
        for (int i = 0; i < rects.size(); ++i) {
            newCirclePage.add(BlobUtils.rectToCircle((Rect)rects.get(i)));
        }
        
        page.add(newCirclePage);
    }
    
    /**
     * The null check creates the thread and workHandler once per view. Code 2005 carries a new
     * map, 2003 and 2004 are the expiry and fading ticks, 2000 clears all data, and any other code
     * is only logged.
     */
    private void startThread() {
        if (this.handlerThread == null) {
            this.handlerThread = new HandlerThread("debi thread");
            this.handlerThread.start();
            this.workHandler = new Handler(this.handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if ( message.what == 2005  && message.obj != null) {
                        Mat mat = (Mat) message.obj;
                        if (!mat.empty()) {
                            Logger.debug("GraphOverlay", "motionMap: " + mat);
                            GraphOverlay.this.addMotionMap(mat);
                        }
                    }
                    else if (message.what == 2003) {
                        GraphOverlay.this.tickMotionMaps();
                    } else if (message.what == 2004) {
                        // A 2004 message still queued after history is turned off does nothing and
                        // does not reschedule, which ends the circle chain.
                        if (GraphOverlay.this.motionHistoryAvailable) {
                            GraphOverlay.this.tickCircles();
                        }
                    } else if (message.what == 2000) {
                        GraphOverlay.this.clearMotionData();
                        GraphOverlay.this.scheduleInvalidate();
                    } else {
                        Logger.error("GraphOverlay", "unknown message code");
                    }
                }
            };
        }
    }
    
    private void drawCircles(Canvas canvas, ConcurrentLinkedQueue circlePages) {
        Logger.warn("GraphOverlay", "drawCircles: #pagesOfCircles: " + circlePages.size());
        Iterator iterator;
        
        if (!circlePages.isEmpty()) {
            iterator = circlePages.iterator();
            
            while (iterator.hasNext()) {
                ConcurrentLinkedQueue page = (ConcurrentLinkedQueue) iterator.next();
                Iterator circleIterator = page.iterator();
                
                // Each circle is drawn at its current radius, which fadeCircles lowers on the
                // worker thread between draws.
                while (circleIterator.hasNext()) {
                    DetectedPoint dpoint = (DetectedPoint) circleIterator.next();
                    canvas.drawCircle((float) dpoint.getPoint().x,(float)dpoint.getPoint().y, dpoint.getRadius(), this.circlePaint);
                }
            }
        }
    }
    
    /**
     * Drops whole pages with more than threshold circles and returns true if any page was removed,
     * which tells the caller a redraw is due.
     */
    private static boolean removeOversizedPages(ConcurrentLinkedQueue circlePages, int threshold) {
        boolean removed = false;
        Iterator iterator = circlePages.iterator();
        
        while (iterator.hasNext()) {
            ConcurrentLinkedQueue page = (ConcurrentLinkedQueue) iterator.next();
            if (page.size() > threshold) {
                iterator.remove();
                removed = true;
            }
        }
        
        return removed;
    }
    
    /**
     * A frame expires once it is more than 300 ms old: a frame stamped at 1000 stays when now is
     * 1300 and goes when now is 1301. Returns true if any frame was removed.
     */
    private static boolean removeExpiredMaps(List motionMaps) {
        boolean removed = false;
        long now = (new Date()).getTime();
        int initialCount = motionMaps.size();
        Iterator iterator = motionMaps.iterator();
        
        while (iterator.hasNext()) {
            TimedFrame tframe = (TimedFrame) iterator.next();
            if (now - tframe.getTimestamp() > 300L) {
                iterator.remove();
                removed = true;
            }
        }
        
        Logger.debug("GraphOverlay", initialCount - motionMaps.size() + "/" + initialCount + " motion maps are time outed");
        return removed;
    }
    
    /**
     * Shrinks every circle with a radius above 2 by 2 and removes pages in which no circle shrank.
     * A lone circle of radius 7 goes to 5, 3 and 1 over three ticks, and its page is removed on
     * the fourth. Returns true while any circle still shrank.
     */
    private boolean fadeCircles(ConcurrentLinkedQueue circlePages) {
        boolean keep = false;
        Iterator iterator = circlePages.iterator();
        
        while (iterator.hasNext()) {
            ConcurrentLinkedQueue page = (ConcurrentLinkedQueue) iterator.next();
            boolean keepPage = false;
            Iterator circleIterator = page.iterator();
            
            while (circleIterator.hasNext()) {
                DetectedPoint dpoint = (DetectedPoint) circleIterator.next();
                if (dpoint.getRadius() > 2) {
                    dpoint.setRadius(dpoint.getRadius() - 2);
                    keep = true;
                    keepPage = true;
                }
            }
            
            if (!keepPage) {
                iterator.remove();
                Logger.debug("GraphOverlay", "cleared an empty circle page");
            }
        }
        
        return keep;
    }
    
    private void tickCircles() {
        Logger.debug("GraphOverlay", "tickForCircles");
        // The non-short-circuit | runs both the size purge and the fading on every tick; with ||
        // the fading would be skipped on any tick that purged a page.
        if (removeOversizedPages(this.circlePages, 20) | fadeCircles(this.circlePages)) {
            this.scheduleInvalidate();
        }
        
        // Reschedules every 300 ms while pages remain; addMotionMap restarts the chain when motion
        // history is on and the chain has stopped.
        if (!this.circlePages.isEmpty()) {
            this.workHandler.sendEmptyMessageDelayed(2004, 300L);
        }
        
    }
    
    private void tickMotionMaps() {
        if (!this.motionMaps.isEmpty()) {
            // When maps expire, the rectangles are recomputed from the maps left, or stay cleared
            // if none remain.
            if (removeExpiredMaps(this.motionMaps)) {
                this.rectangles.clear();
                if (!this.motionMaps.isEmpty()) {
                    this.rectangles.addAll(this.computeRects(this.motionMaps));
                }
                
                this.scheduleInvalidate();
            }
        } else if (this.rectangles.size() > 0) {
            this.rectangles.clear();
            this.scheduleInvalidate();
        }
        
        // The 200 ms chain stops once no maps remain, and the next addMotionMap starts it again.
        if (!this.motionMaps.isEmpty()) {
            this.workHandler.sendEmptyMessageDelayed(2003, 200L);
        }
        
    }
    
    /**
     * Callable from the worker thread; the redraw itself happens about 100 ms later on the main
     * thread.
     */
    private void scheduleInvalidate() {
        uiHandler.sendEmptyMessageDelayed(1,100);
    }
    
    public void clearOverlay() {
        Logger.debug("GraphOverlay", "clearOverlay(): ");
        // Clearing is queued to the worker, so maps already posted by drawMotion are handled
        // before it.
        this.workHandler.sendEmptyMessage(2000);
    }
    
    /**
     * Only posts the map as message 2005. The worker thread does all the processing later and
     * drops null or empty maps.
     */
    public void drawMotion(Mat motionMap) {
        Message message = this.workHandler.obtainMessage();
        message.what = 2005;
        message.obj = motionMap;
        this.workHandler.sendMessage(message);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The transform is applied before any drawing, so rectangles and circles share it.
        if (this.configureTransformEnabled) {
            this.configureTransform(canvas);
            Logger.debug("GraphOverlay", "configureTransform");
        }
        
        Iterator iterator = this.rectangles.iterator();
        
        int count;
        // The loop always runs 100 times but draws only while the iterator has elements, so at
        // most 100 rectangles are drawn.
        for(count = 0; count < 100; ++count) {
            if (iterator.hasNext()) {
                Rect rect = (Rect)iterator.next();
                canvas.drawRect(rect, this.rectPaint);
            }
        }
        
        if (this.rectangles.size() > 100) {
            Logger.warn("GraphOverlay", "alleviation, only 100/" + this.rectangles.size() + " of the rectangles are plotted.");
        }
        
        if (this.motionHistoryAvailable) {
            this.drawCircles(canvas, this.circlePages);
        }
        
    }
    
    public void quitThread() {
        Logger.debug("GraphOverlay", "::quitThread");
        // Stops the worker looper, so later posts from drawMotion or clearOverlay are not handled.
        // The thread is not started again, because handlerThread stays non-null.
        if (this.handlerThread != null) {
            this.handlerThread.quit();
        }
        
    }
    
    public void setConfigureTransform(boolean configureTransform) {
        this.configureTransformEnabled = configureTransform;
    }
    
    /**
     * Takes effect at the worker's next map or tick and at the next draw. While it is false,
     * circle pages already stored are neither faded nor drawn.
     */
    public void setMotionHistoryAvailable(boolean motionHistoryAvailable) {
        this.motionHistoryAvailable = motionHistoryAvailable;
    }
    
    /**
     * configureTransform handles 0, 90, 180 and 270 degrees; the new values apply at the next
     * onDraw when the transform is enabled.
     */
    public void setOrientation(int orientation, boolean mirrored) {
        this.orientation = orientation;
        this.mirrored = mirrored;
    }
}
