/*
 * Tests the detector and the overlay through the native libraries. detect() builds an
 * OpenCvMotionDetector whose listener puts each result into a blocking queue. It sends two frames
 * with a pause between them and returns the first result. The frames are black, each with a white
 * block. With a 240x320 frame and a 32x24 map, each map cell covers 10x10 pixels, which is how the
 * expected cell counts follow.
 */
package app.motion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.drarivan.motiondetector.GraphOverlay;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detector and the overlay through the native library: 240x320 frames, resolution 24 gives 32x24 maps. */
@RunWith(RobolectricTestRunner.class)
public class MotionEngineTest {

    @BeforeClass
    public static void loadLibraries() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        // Loads the hello-jni native library after OpenCV.
        System.loadLibrary("hello-jni");
    }

    /** A black frame with a white 40x40 block at x, y. */
    private static Mat frame(int x, int y) {
        // Mat.zeros takes rows then columns, so the frame is 240 high and 320 wide, and the Rect
        // takes x as the column.
        Mat frame = Mat.zeros(240, 320, CvType.CV_8UC1);
        frame.submat(new Rect(x, y, 40, 40)).setTo(new Scalar(255));
        return frame;
    }

    /** The map of onMotion for two frames in a row, "no motion" for onNoMotion, null for no call. */
    private static Object detect(PointF[] polygon, Mat first, Mat second) throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        OpenCvMotionDetector detector = new OpenCvMotionDetector(new MotionListener() {
            // The map is cloned, so the queued copy stays valid after the callback returns.
            public void onMotion(Mat map) { results.add(map.clone()); }
            public void onNoMotion() { results.add("no motion"); }
        }, 24, 20, 0.01f, on -> { }, polygon);
        detector.resume();
        detector.submitFrame(first);
        // Waits until the first frame has been taken off the queue. The 100 ms sleep after it lets
        // processing finish, so the second frame is compared with the first.
        while (!detector.frameQueue.isEmpty()) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        detector.submitFrame(second);
        // poll returns null if nothing comes within 10 seconds.
        Object result = results.poll(10, TimeUnit.SECONDS);
        detector.stop();
        return result;
    }

    @Test
    public void movingBlockGivesMapWhereItMoved() throws Exception {
        Mat map = (Mat) detect(null, frame(40, 40), frame(200, 120));
        // Cells 4 to 7 in both directions hold the old block, and columns 20 to 23 of rows 12 to
        // 15 hold the new one, for 16 + 16 = 32 cells.
        assertEquals(32, Core.countNonZero(map)); // two 4x4 cells: where it left and where it went
        assertEquals(255, map.get(5, 5)[0], 0);
        assertEquals(255, map.get(13, 21)[0], 0);
        // Two identical frames lead to onNoMotion instead of a map.
        assertEquals("no motion", detect(null, frame(40, 40), frame(40, 40)));
    }

    @Test
    public void polygonMaskLeavesOutMotionOutside() throws Exception {
        PointF[] topLeftQuarter = {new PointF(0, 0), new PointF(0.5f, 0), new PointF(0.5f, 0.5f), new PointF(0, 0.5f)};
        Mat map = (Mat) detect(topLeftQuarter, frame(40, 40), frame(200, 120));
        // The quarter spans columns 0 to 15 and rows 0 to 11, so only the old block's 16 cells
        // survive the mask.
        assertEquals(16, Core.countNonZero(map));
        assertEquals(255, map.get(5, 5)[0], 0);
    }

    @Test
    public void overlayDrawsRectangleOfMotion() throws Exception {
        GraphOverlay overlay = new GraphOverlay(RuntimeEnvironment.getApplication(), null);
        overlay.layout(0, 0, 311, 231); // ten view pixels per map cell
        Mat map = Mat.zeros(24, 32, CvType.CV_8UC1);
        map.submat(new Rect(20, 12, 4, 4)).setTo(new Scalar(255));
        overlay.drawMotion(map);
        Bitmap bitmap = Bitmap.createBitmap(311, 231, Bitmap.Config.ARGB_8888);
        // Drawing completes only later, so the loop redraws every 20 ms, up to 100 times, until
        // the pixel turns red.
        for (int i = 0; i < 100 && bitmap.getPixel(200, 135) != Color.RED; i++) {
            Thread.sleep(20);
            overlay.draw(new Canvas(bitmap));
        }
        assertEquals(Color.RED, bitmap.getPixel(200, 135)); // left edge of the 200,120 - 230,150 rectangle
        assertEquals(Color.RED, bitmap.getPixel(215, 150)); // bottom edge
        // A pixel inside the rectangle stays unpainted, so only the outline is drawn.
        assertNotEquals(Color.RED, bitmap.getPixel(215, 135));
        // Ends the overlay's thread so that it does not outlive the test.
        overlay.quitThread();
    }
}
