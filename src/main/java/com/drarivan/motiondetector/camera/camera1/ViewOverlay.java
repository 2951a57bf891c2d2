/*
 * Draws motion feedback over a camera preview: red outlines for the latest motion rectangles and
 * grey circles at their centres, which shrink over time. setNewMotionRectangles converts
 * fractional coordinates into pixel rectangles and, when circles are enabled, adds a page of
 * circles. A background thread wakes every 200 ms to shrink circles, drop finished pages and
 * expire old rectangles. Any change posts a message that calls invalidate on the handler's thread.
 * Two locks guard the shared rectangle and page lists; when both are held, rectanglesLock is taken
 * first.
 */
package com.drarivan.motiondetector.camera.camera1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.drarivan.motiondetector.core.AppState;
import com.drarivan.motiondetector.Circle;
import com.drarivan.motiondetector.CirclePage;
import com.drarivan.motiondetector.RectangleList;
import com.drarivan.motiondetector.Logger;
import com.drarivan.motiondetector.MotionRect;
import com.drarivan.motiondetector.MessageLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ViewOverlay extends View {

	private List<CirclePage> circlePages = null;
	private RectangleList rectangles = null;

	private Thread drawThread;
	private ReentrantLock circlesLock = new ReentrantLock();
	private ReentrantLock rectanglesLock = new ReentrantLock();

	// this handler will fire when Thread will initiate it
	private Handler redrawHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate(); // force to re-draw screen
		}
	};

	private Paint paint;

	public ViewOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint();
		circlePages = new ArrayList<CirclePage>();
		rectangles = new RectangleList();

		// The null check in startDrawingThread means this call and the one in onAttachedToWindow
		// start only one thread between them.
		startDrawingThread();
	}

	private void startDrawingThread() {
		if (drawThread == null) {
			drawThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends when the thread is interrupted, which onDetachedFromWindow does.
					while (true) {
						// drawing a stuff
						boolean forceRedraw = false;

						if (AppState.getInstance().getSettings().isCirclesEnabled()) {
							circlesLock.lock();
							if (fadeCircles()) {
								forceRedraw = true;
							}
							if (removeFinishedPages(circlePages)) {
								forceRedraw = true;
							}
							circlesLock.unlock();
						}
						rectanglesLock.lock();
						if (removeOldRectangles(rectangles)) {
							forceRedraw = true;
						}
						rectanglesLock.unlock();

						// force re-draw
						if (forceRedraw) {
							// The message value is never read; any message triggers a redraw.
							redrawHandler.sendEmptyMessage(1);
						}
						// pause for 0.2 s
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							// An interrupt during sleep is the only way the loop ends.
							return;
						}
					}
				}
			});

			drawThread.start();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startDrawingThread();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		drawThread.interrupt();
		// Clearing the field lets a later onAttachedToWindow start a fresh thread.
		drawThread = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		View parent = (View) (ViewOverlay.this.getParent());
		Logger.debug("ViewOverlay", "width: " + parent.getWidth() + ", height: " + parent.getHeight());
		Logger.debug("ViewOverlay", "getWidth(): " + getWidth() + ", getHeight(): " + getHeight());

		paint.setStrokeWidth(4);

		// The transform is set before anything is drawn, so both rectangles and circles use the
		// rotated and scaled coordinates.
		applyRotationAndScale(canvas);

		// draw motion areas
		if (AppState.getInstance().getSettings().isRectanglesEnabled()) {

			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);

			rectanglesLock.lock();
			for (int i = 0; i < rectangles.size(); ++i) {
				MotionRect rect = rectangles.get(i);
				// These four lines trace the top, right, bottom and left edges from the two stored
				// corners.
				canvas.drawLine(rect.getTopLeft().x, rect.getTopLeft().y, rect.getBottomRight().x,
						rect.getTopLeft().y, paint);
				canvas.drawLine(rect.getBottomRight().x, rect.getTopLeft().y, rect.getBottomRight().x,
						rect.getBottomRight().y, paint);
				canvas.drawLine(rect.getBottomRight().x, rect.getBottomRight().y, rect.getTopLeft().x,
						rect.getBottomRight().y, paint);
				canvas.drawLine(rect.getTopLeft().x, rect.getBottomRight().y, rect.getTopLeft().x,
						rect.getTopLeft().y, paint);
			}
			rectanglesLock.unlock();
		}

		// draw circles
		if (AppState.getInstance().getSettings().isCirclesEnabled()) {
			drawCircles(canvas);
		}
	}

	private void applyRotationAndScale(Canvas canvas) {
		int iCW = canvas.getWidth();
		int iCH = canvas.getHeight();

		// Rotates about the canvas centre, then scales about the same point. For example,
		// rotationDegrees 0 on a 1080 by 1920 canvas gives 0.5625 for both factors, and mirrored
		// makes the Y factor -0.5625.
		canvas.rotate(rotationDegrees, canvas.getWidth() / 2, canvas.getHeight() / 2);
		float scaleX = 0;
		float scaleY = 0;

		// Only 0, 90, 180 and 270 set a scale; any other value leaves both factors at 0.
		switch (rotationDegrees) {
		case 0:
		case 180:
			scaleX = (float) iCW / (float)iCH;
			scaleY = mirrored ? -((float) iCW / (float)iCH) : ((float)iCW / (float)iCH);
			break;
		case 90:
		case 270:
			scaleX = (float) iCH / (float)iCW;
			scaleY = mirrored ? -((float) iCW / (float)iCH) : ((float)iCW / (float)iCH);
			break;
		}
		canvas.scale(scaleX, scaleY, canvas.getWidth() / 2, canvas.getHeight() / 2);
	}

	/**
	 * Sets the orientation.
	 */
	private int rotationDegrees;
	private boolean mirrored;

	/**
	 * The new values take effect at the next onDraw; nothing here forces a redraw.
	 */
	void setOrientation(int _rotationDegrees, boolean _mirrored) {
		rotationDegrees = _rotationDegrees;
		mirrored = _mirrored;
	}

	private void drawCircles(Canvas canvas) {
		circlesLock.lock();
		if (!circlePages.isEmpty()) {
			paint.setColor(Color.LTGRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);

			for (int i = 0; i < circlePages.size(); ++i) {
				CirclePage page = circlePages.get(i);
				for (int k = 0; k < page.size(); ++k) {
					Circle circle = page.get(k);
					canvas.drawCircle(circle.getCenter().x, circle.getCenter().y, circle.getRadius(), paint);
				}
			}
		}
		circlesLock.unlock();
	}

	/**
	 * A redraw is posted only when the list held something, so repeated calls on an empty list
	 * cost nothing.
	 */
	public void clearRectangles() {
		boolean forceRedraw = false;
		rectanglesLock.lock();

		if (rectangles.size() > 0) {
			rectangles.clear();
			MessageLog.log("ViewOverlay+rectangles are cleared");
			forceRedraw = true;
		}
		rectanglesLock.unlock();

		// force re-draw
		if (forceRedraw) {
			redrawHandler.sendEmptyMessage(1);
		}
	}

	private boolean removeOldRectangles(RectangleList list) {
		boolean forceRedraw = false;
		// A rectangle is dropped once its time is more than 500 behind the current millisecond
		// clock. With the 200 ms polling, it stays on screen for about 500 to 700 ms.
		long now = new Date().getTime();
		for (int i = 0; i < list.size(); ++i) {
			if (now - list.get(i).getTime() > 500) {
				// remove it; the next rectangle moves to index i
				list.remove(i--);
				forceRedraw = true;
			}
		}
		return forceRedraw;
	}

	/**
	 * fRects holds groups of four fractions (left, top, right, bottom) of the parent's width and
	 * height, so its length must be a multiple of four. For example, with a parent of 1000 by 500,
	 * {0.1, 0.2, 0.5, 0.6} becomes (100,100) to (500,300).
	 */
	public void setNewMotionRectangles(float[] fRects) {
		if (fRects == null) {
			return;
		}
		rectanglesLock.lock();
		// The previous rectangles are replaced, not added to.
		rectangles.clear();
		View parent = (View) (ViewOverlay.this.getParent());
		int w = parent.getWidth();
		int h = parent.getHeight();
		// compose rectangles
		for (int i = 0; i < fRects.length; i += 4) {
			int left = (int) (w * fRects[i]);
			int top = (int) (h * fRects[i + 1]);
			int right = (int) (w * fRects[i + 2]);
			int bot = (int) (h * fRects[i + 3]);
			rectangles.add(new MotionRect(new Point(left, top),
					new Point(right, bot)));
		}
		rectangles.consolidate();

		// circlesLock is nested inside rectanglesLock here, and that order must match any other
		// place that holds both locks.
		if (AppState.getInstance().getSettings().isCirclesEnabled() && rectangles.size() > 0) {
			circlesLock.lock();

			// create and add a new page, fill it with center points from
			// rectangles
			addPageFromRectangles(circlePages, rectangles);
			// Called after every add, so the list never grows past 40 pages as long as it was
			// within that limit before the add.
			trimPages(circlePages, 40);

			circlesLock.unlock();
		}

		rectanglesLock.unlock();

		// force re-draw
		redrawHandler.sendEmptyMessage(1);
	}

	private boolean removeFinishedPages(List<CirclePage> pages) {
		boolean forceRedraw = false;
		// Backwards, so a removal does not shift the pages still to be checked.
		for (int i = pages.size() - 1; i >= 0; --i) {
			CirclePage p = pages.get(i);
			// find object
			if (p.isFinished()) {
				// remove it
				p.release();
				forceRedraw = true;
				if (!pages.remove(p)) {
					Logger.error("ViewOverlay", "mPagesOfCircles.remove fails");
				}
			}
		}
		return forceRedraw;
	}

	private void trimPages(List<CirclePage> pages, int nLength) {
		if (pages.size() > nLength) {
			pages.get(0).release();
			pages.remove(0);
		}
	}

	private void addPageFromRectangles(List<CirclePage> pages, RectangleList rects) {
		// Each page holds one entry per rectangle, placed at that rectangle's centre.
		CirclePage page = new CirclePage();
		for (int i = 0; i < rects.size(); ++i) {
			MotionRect rect = rects.get(i);
			Point cp = rect.getCenter();
			page.add(cp);
		}
		pages.add(page);
	}

	private boolean fadeCircles() {
		boolean forceRedraw = false;
		for (int i = 0; i < circlePages.size(); ++i) {
			CirclePage p = circlePages.get(i);
			for (int k = 0; k < p.size(); ++k) {
				Circle c = p.get(k);
				if (c.getRadius() > 0) {
					// Every positive radius shrinks by 6 each 200 ms pass; removeFinishedPages
					// then drops the pages that report finished.
					c.setRadius(c.getRadius() - 6);
					forceRedraw = true;
				}
			}
		}
		return forceRedraw;
	}

	public void clearAll() {
		rectanglesLock.lock();
		rectangles.clear();
		rectanglesLock.unlock();
		circlesLock.lock();
		// Pages are released before the list is cleared. A redraw is posted even when both lists
		// were already empty.
		for (int i = 0; i < circlePages.size(); ++i) {
			circlePages.get(i).release();
		}
		circlePages.clear();
		circlesLock.unlock();
		redrawHandler.sendEmptyMessage(1);
	}
}
