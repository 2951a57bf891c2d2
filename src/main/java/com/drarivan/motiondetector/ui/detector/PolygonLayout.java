/*
 * Shows four draggable 100 by 100 corner views over a frame and draws the white outline joining
 * them. The shape is kept both as pixel points and as fractions of the frame's size. Each corner's
 * position lives in its left and top margins. updateCorners and layout changes turn the fractions
 * into margins; a drag writes margins directly, converts them back to ordered fractions and then
 * tells the listener. Every touch shows the corners and restarts a timer that hides them after ten
 * seconds.
 */
package com.drarivan.motiondetector.ui.detector;

import app.motion.Logger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import widget.CornerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PolygonLayout extends FrameLayout implements View.OnTouchListener {
    /**
     * Notified after each drag move; may be null, in which case moves are only drawn.
     */
    private OnCornersChangedListener cornersListener;
    /**
     * Pixel centres of the corners in top-left, top-right, bottom-right, bottom-left order as last
     * computed, and what onDraw outlines; the constructor's small placeholder square is drawn
     * until the first placement.
     */
    private Point[] screenPoints;
    /**
     * Corner positions as fractions of this view's width and height, kept even while the view has
     * no size so they can be applied once it is laid out.
     */
    PointF[] normalizedCorners;
    /**
     * Offset from the touch's raw screen point to the dragged corner's margins, captured on
     * ACTION_DOWN so the corner does not jump under the finger.
     */
    private int dragOffsetX, dragOffsetY;
    /**
     * Raised by the first placement or drag and never cleared here; reported by isAnyCornerMoved.
     */
    private boolean cornersSet;
    Paint paint;
    /**
     * Always four corners: locateCorners indexes 0 to 3 directly and orderPoints assumes four
     * points.
     */
    private final View[] cornerViews = new View[]{null, null, null, null};
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    Handler handler;
    Runnable hideCornersRunnable;

    public PolygonLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        screenPoints = new Point[]{
                new Point(10, 10),
                new Point(20, 10),
                new Point(20, 20),
                new Point(10, 20),
        };
        // Default shape is a square covering the middle half of the frame, in top-left, top-right,
        // bottom-right, bottom-left order.
        normalizedCorners = new PointF[]{new PointF(0.25f, 0.25f), new PointF(0.75f, 0.25f), new PointF(0.75f, 0.75f), new PointF(0.25f, 0.75f)};
        handler = new Handler();
        hideCornersRunnable = new Runnable() {
            @Override
            public void run() {
                hideCorners();
            }
        };

        Log.i("PolygonLayout", "in PolygonLayout cstr: ");
        // A FrameLayout skips onDraw by default; the outline is drawn by this view itself, so
        // drawing must be enabled.
        setWillNotDraw(false);
        paint = new Paint();
        // The context must be an Activity because each corner is registered for its context menu;
        // any other context throws ClassCastException here.
        final Activity activity = (Activity) context;
        for (int i = 0; i < cornerViews.length; i++) {
            cornerViews[i] = new CornerView(context, attrs, -1);
            // The same listener serves the corners and the frame; onTouch tells them apart by
            // type.
            cornerViews[i].setOnTouchListener(this);
            addView(cornerViews[i]);
            activity.registerForContextMenu(cornerViews[i]);
        }
        setOnTouchListener(this);
    }

    /**
     * Each call pushes the hide deadline back, so the corners stay visible for ten seconds after
     * the last touch or placement.
     */
    private void scheduleHideCorners() {
        // Remove any previously scheduled hide corner tasks
        handler.removeCallbacks(hideCornersRunnable);
        // Schedule the hide corner task to run after 10 seconds
        handler.postDelayed(hideCornersRunnable, 10000); // 10000 milliseconds = 10 seconds
    }

    /**
     * Draws an edge from each point to the next, then a closing edge from the last point back to
     * the first; with four ordered points this gives the quadrilateral outline.
     */
    private void drawPolygon(Canvas canvas, Point[] points) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        for (int i = 0; i < points.length - 1; i++) {
            canvas.drawLine(
                    points[i].x,
                    points[i].y,
                    points[i + 1].x,
                    points[i + 1].y,
                    paint);
        }
        canvas.drawLine(
                points[0].x,
                points[0].y,
                points[points.length - 1].x,
                points[points.length - 1].y,
                paint);
    }

    /**
     * Hidden corners keep their margins, so the shape is unchanged; the next touch on the frame,
     * placement or visibility change shows them again.
     */
    private void hideCorners() {
        for (View cornerView : cornerViews) {
            cornerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads each corner's pixel centre from its margins in cornerViews order, not geometric order;
     * callers pass the result through orderPoints.
     */
    private Point[] getPolygonScreenCoordinates() {
        Point[] points = new Point[cornerViews.length];
        for (int i = 0; i < cornerViews.length; i++) {
            final FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) cornerViews[i].getLayoutParams();
            // corner views are 100 x 100, so the centre is 50 px in from the margins
            Point pt = new Point(
                    layoutParams.leftMargin + 50,
                    layoutParams.topMargin + 50);
            points[i] = pt;
        }
        return points;
    }

    /**
     * Turns fractions into margins that centre each 100 by 100 corner on its point: with a 1000 px
     * wide frame and x of 0.25, the left margin is 250 - 50 = 200. Does nothing while the view has
     * no size, and cornersSet is raised only once a placement happens. A negative left margin is
     * logged but kept, so a fraction near 0 puts part of the corner outside the frame.
     */
    private void locateCorners(PointF[] cornersNormalised) {
        Logger.warn("PolygonLayout", "in locateCorners: " + Arrays.toString(cornersNormalised));
        if (this.getWidth() == 0 || this.getHeight() == 0) {
            Logger.warn("PolygonLayout", "in locateCorners, view is not ready yet");
            return;
        }
        cornersSet = true;
        // cornerViews[0]
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100);

        layoutParams.leftMargin = ((int) (this.getWidth() * cornersNormalised[0].x)) - 50;
        layoutParams.topMargin = (int) (((this.getHeight() * cornersNormalised[0].y)) - 50);
        // The same negative right and bottom margins are set on every placement and set again
        // after each drag in onTouch, so all corners carry equal values.
        layoutParams.rightMargin = -250;
        layoutParams.bottomMargin = -250;
        cornerViews[0].setLayoutParams(layoutParams);
        if (layoutParams.leftMargin < 0)
            Logger.error("PolygonLayout", "LayoutParams: " + layoutParams.leftMargin);

        // cornerViews[1]
        Logger.debug("PolygonLayout", "this.getWidth(): " + this.getWidth());
        layoutParams = new FrameLayout.LayoutParams(100, 100);
        layoutParams.leftMargin = ((int) (this.getWidth() * cornersNormalised[1].x)) - 50;
        layoutParams.topMargin = ((int) (this.getHeight() * cornersNormalised[1].y)) - 50;
        layoutParams.rightMargin = -250;
        layoutParams.bottomMargin = -250;
        cornerViews[1].setLayoutParams(layoutParams);
        Logger.debug("PolygonLayout", "LayoutParams: " + layoutParams.leftMargin);
        if (layoutParams.leftMargin < 0)
            Logger.error("PolygonLayout", "LayoutParams: " + layoutParams.leftMargin);

        // cornerViews[2]
        layoutParams = new FrameLayout.LayoutParams(100, 100);
        layoutParams.leftMargin = ((int) (this.getWidth() * cornersNormalised[2].x)) - 50;
        layoutParams.topMargin = ((int) (this.getHeight() * cornersNormalised[2].y)) - 50;
        layoutParams.rightMargin = -250;
        layoutParams.bottomMargin = -250;
        cornerViews[2].setLayoutParams(layoutParams);
        if (layoutParams.leftMargin < 0)
            Logger.error("PolygonLayout", "LayoutParams: " + layoutParams.leftMargin);

        // cornerViews[3]
        layoutParams = new LayoutParams(100, 100);
        layoutParams.leftMargin = ((int) (this.getWidth() * cornersNormalised[3].x)) - 50;
        layoutParams.topMargin = ((int) (this.getHeight() * cornersNormalised[3].y)) - 50;
        layoutParams.rightMargin = -250;
        layoutParams.bottomMargin = -250;
        cornerViews[3].setLayoutParams(layoutParams);
        if (layoutParams.leftMargin < 0)
            Logger.error("PolygonLayout", "LayoutParams: " + layoutParams.leftMargin);

    }

    private void showCorners() {
        for (View cornerView : cornerViews) {
            cornerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Labels four points by corner: the smallest x+y is top-left, the smallest y-x among the rest
     * is top-right, the larger x+y of the last two is bottom-right, and the remaining point is
     * bottom-left. For (10,10),(90,10),(90,90),(10,90) the sums pick (10,10); differences -80, 0,
     * 80 pick (90,10); sums 180 and 100 pick (90,90), leaving (10,90). Ties go to the earliest
     * index.
     */
    private Point[] orderPoints(final Point[] points) {
        final Point[] ptsOrdered = new Point[points.length];
        final List<Integer> sums = new ArrayList<>();
        for (final Point pt : points) {
            sums.add(pt.x + pt.y);
        }
        final int indexMinSums = sums.indexOf(Collections.min(sums));
        final Point topLeft = points[indexMinSums];

        // find point with min(y - x) --> upper right corner
        final List<Point> ptsRemaining = new ArrayList<>(Arrays.asList(points));
        // Removal is by Point equality, so if two corners share coordinates only the first match
        // is dropped.
        ptsRemaining.remove(topLeft);

        final List<Integer> difference = new ArrayList<>();
        for (final Point pt : ptsRemaining) {
            difference.add(pt.y - pt.x);
        }
        final int indexMinDifference = difference.indexOf(Collections.min(difference));
        final Point topRight = ptsRemaining.get(indexMinDifference);

        ptsRemaining.remove(topRight);

        // find point with max(x + y) --> lower right corner
        sums.clear();
        for (final Point pt : ptsRemaining) {
            sums.add(pt.x + pt.y);
        }
        final int indexMaxSums = sums.indexOf(Collections.max(sums));
        final Point bottomRight = ptsRemaining.get(indexMaxSums);
        ptsRemaining.remove(bottomRight);
        // Exactly one point is left here only when the input had four.
        final Point bottomLeft = ptsRemaining.get(0);

        ptsOrdered[0] = topLeft;
        ptsOrdered[1] = topRight;
        ptsOrdered[2] = bottomRight;
        ptsOrdered[3] = bottomLeft;
        return ptsOrdered;
    }

    public boolean isAnyCornerMoved() {
        return cornersSet;
    }

    /**
     * With no size yet, returns the stored fractions array itself rather than a new one. Otherwise
     * it recomputes screenPoints in order and divides each centre by the view's size; centre (250,
     * 150) in a 1000 by 600 frame gives (0.25, 0.25).
     */
    public PointF[] getNormalizedOrderedPolygonPoints() {
        PointF[] polygonNormalised;
        if (this.getWidth() == 0 || this.getHeight() == 0)
            return normalizedCorners;
        screenPoints = orderPoints(getPolygonScreenCoordinates());
        polygonNormalised = new PointF[screenPoints.length];
        int i = 0;
        for (final Point pt : screenPoints) {
            float norX = (float) pt.x / (float) (this.getWidth());
            float norY = (float) pt.y / (float) (this.getHeight());
            polygonNormalised[i] = new PointF(norX, norY);
            i++;
        }
        return polygonNormalised;
    }

    /**
     * Same result as getNormalizedOrderedPolygonPoints, except that with no size it returns a new
     * array holding the same PointF objects; replacing entries in the result leaves the stored
     * array alone, but changing a PointF's fields does not.
     */
    public PointF[] getNormalizedOrderedPolygonPointsAsArray() {
        PointF[] polygonNormalised;
        if (this.getWidth() == 0 || this.getHeight() == 0) {
            polygonNormalised = new PointF[normalizedCorners.length];
            int i = 0;
            for (PointF pt : normalizedCorners) {
                polygonNormalised[i] = pt;
                i++;
            }
        } else {
            screenPoints = orderPoints(getPolygonScreenCoordinates());
            polygonNormalised = new PointF[screenPoints.length];
            int i = 0;
            for (final Point pt : screenPoints) {
                float norX = (float) pt.x / (float) (this.getWidth());
                float norY = (float) pt.y / (float) (this.getHeight());
                polygonNormalised[i] = new PointF(norX, norY);
                i++;
            }
        }
        return polygonNormalised;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // screenPoints is drawn as stored; it changes only when updateCorners, a drag or one of
        // the getters recomputes it, and invalidate in onTouch requests the redraw after a drag.
        drawPolygon(canvas, screenPoints);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
                            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.debug("PolygonLayout", "in onLayout, changed: " + changed + ", left: " + left + ", top: " +
                top + ", right: " + right + ", bottom: " + bottom);
        if (this.getWidth() == 0 || this.getHeight() == 0) {
            Logger.warn("PolygonLayout", "PolygonLayout is not ready yet");
            return;
        }
        // Only a changed layout projects the stored fractions onto the new size, so the corners
        // keep their relative position when the frame is resized.
        if (changed) {
            updateCorners(normalizedCorners);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        Logger.warn("PolygonLayout", "in onTouch v: " + v + ", event: " + event);

        showCorners();
        // hide corners, after some time
        scheduleHideCorners();

        // Touches on the frame itself only reveal the corners and restart the hide timer;
        // returning here also skips invalidate.
        if (v instanceof PolygonLayout) {
            Logger.warn("PolygonLayout", "v is PolygonLayout");
            return false;
        }
        // Raw screen coordinates are used on both DOWN and MOVE, so the offsets stay consistent
        // while the corner itself moves under the finger.
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Logger.warn("PolygonLayout", "MotionEvent.ACTION_DOWN");
                final FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) v.getLayoutParams();
                // A touch at raw x 600 on a corner with left margin 500 gives an offset of 100; a
                // move to 650 then sets the margin to 550.
                dragOffsetX = x - layoutParams.leftMargin;
                dragOffsetY = y - layoutParams.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                final FrameLayout.LayoutParams origLayoutParams =
                        (FrameLayout.LayoutParams) v.getLayoutParams();
                Logger.warn("PolygonLayout", "(original) layoutParams.leftMargin: " + origLayoutParams.leftMargin +
                        ", layoutParams.rightMargin: " + origLayoutParams.rightMargin + ", layoutParams.topMargin: " + origLayoutParams.topMargin +
                        ", layoutParams.bottomMargin: " + origLayoutParams.bottomMargin);
                // This is the same object as origLayoutParams, so the original values are logged
                // before being overwritten below.
                final FrameLayout.LayoutParams newLayoutParams =
                        (FrameLayout.LayoutParams) v.getLayoutParams();
                newLayoutParams.leftMargin = x - dragOffsetX;
                newLayoutParams.topMargin = y - dragOffsetY;
                // Keeps the corner fully inside the frame: for a 1000 px wide frame and a 100 px
                // corner, the left margin stays within 0 to 900.
                if (newLayoutParams.leftMargin < 0)
                    newLayoutParams.leftMargin = 0;
                if (newLayoutParams.topMargin < 0)
                    newLayoutParams.topMargin = 0;
                if (newLayoutParams.leftMargin + v.getWidth() >= this.getWidth())
                    newLayoutParams.leftMargin = this.getWidth() - v.getWidth();
                if (newLayoutParams.topMargin + v.getHeight() >= this.getHeight())
                    newLayoutParams.topMargin = this.getHeight() - v.getHeight();
                Logger.warn("PolygonLayout", "layoutParams.leftMargin: " + newLayoutParams.leftMargin +
                        ", layoutParams.rightMargin: " + newLayoutParams.rightMargin +
                        ", mImageContainer.getRight(): " +
                        this.getRight() + ", mImageContainer.getWidth(): " + this.getWidth());
                newLayoutParams.rightMargin = -250;
                newLayoutParams.bottomMargin = -250;
                v.setLayoutParams(newLayoutParams);

                cornersSet = true;
                final Point[] points = orderPoints(getPolygonScreenCoordinates());
                for (final Point pt : points) {
                    Logger.debug("PolygonLayout", "pt: " + pt);
                }
                // Recomputes the ordered points from the same margins, so the fractions match the
                // points stored in screenPoints next.
                normalizedCorners = getNormalizedOrderedPolygonPoints();
                screenPoints = points;
                // Runs only after a move, with the fractions and screen points already updated, so
                // the listener can read them back through the getters.
                if (cornersListener != null)
                    cornersListener.onCornersChanged();
                break;
        }
        invalidate();
        return false;
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        Logger.debug("PolygonLayout", "in onVisibilityChanged, View " + changedView + " changed visibility to " + visibility);
        super.onVisibilityChanged(changedView, visibility);
        // Only this view's own visibility change re-places the corners; a change on an ancestor is
        // logged and otherwise ignored.
        if (changedView == this) {
            Logger.debug("PolygonLayout", "changedView is PolygonLayout");
            // init, or re-init, size and location of corners
            if (visibility == View.VISIBLE) {
                updateCorners(normalizedCorners);
                // show them
                showCorners();
                // hide corners, after some time
                scheduleHideCorners();
            }
        } else {
            Logger.debug("PolygonLayout", "changedView is NOT PolygonLayout");
        }
    }

    public void setCornersListener(final OnCornersChangedListener listener) {
        this.cornersListener = listener;
    }

    /**
     * Rejects the whole array and keeps the previous corners if any x is NaN or any coordinate is
     * negative; values above 1 pass. The caller's array itself is stored, and it is stored before
     * the size check, so onLayout or a visibility change can apply it once the view has a size.
     */
    public void updateCorners(final PointF[] cornersNormalised) {
        Logger.warn("PolygonLayout", "in updateCorners");
        for (PointF pt : cornersNormalised) {
            if ((Float.isNaN(pt.x))) {
                Logger.error("PolygonLayout", "error pt: " + pt + ", quitting.");
                return;
            }
            if (pt.x < 0 || pt.y < 0) {
                Logger.error("PolygonLayout", "error pt: " + pt + ", quitting.");
                return;
            }
        }
        this.normalizedCorners = cornersNormalised;
        Logger.warn("PolygonLayout", "in updateCorners, " + this.getWidth() + " x " + this.getHeight());
        if (this.getWidth() == 0 || this.getHeight() == 0) {
            Logger.debug("PolygonLayout", "in updateCorners, view is not ready yet, ");
            Logger.debug("PolygonLayout", "this.getVisibility(), " + this.getVisibility());
            return;
        }

        Logger.warn("PolygonLayout", "cornersNormalised: " + cornersNormalised[0] + ", " + cornersNormalised[1] + ", " + cornersNormalised[2] + ", " + cornersNormalised[3]);
        locateCorners(cornersNormalised);

        // Recomputing screenPoints from the margins just set keeps the drawn outline in step with
        // the new placement.
        this.screenPoints = orderPoints(getPolygonScreenCoordinates());
        showCorners();
        // hide corners, after some time
        scheduleHideCorners();
    }

    /**
     * Called from onTouch after each ACTION_MOVE of a corner.
     */
    public interface OnCornersChangedListener {
        void onCornersChanged();
    }

}
