package app.camera;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

import org.opencv.core.Core;
import org.opencv.core.Mat;

import app.callback.CameraCallbacks;
import org.opencv.core.CvType;
import app.imaging.ImageRotator;

/**
 * Turns each analysis frame into rotated, optionally mirrored bytes for frameSink.
 */
public class VideoFrameAnalyzer implements ImageAnalysis.Analyzer {
    public interface FirstFrameListener {
        void onFirstFrame();
    }
    private CameraCallbacks frameSink;
    private boolean mirrored;
    private boolean firstFrameSent;
    private FirstFrameListener firstFrameListener;

    public VideoFrameAnalyzer(CameraCallbacks frameSink, boolean mirrored, FirstFrameListener listener) {
        this.frameSink = frameSink;
        this.mirrored = mirrored;
        this.firstFrameListener = listener;
    }

    @Override
    public void analyze(ImageProxy imageProxy) {
        // notify the listener once, on the first frame
        if (!firstFrameSent && (firstFrameListener != null)) {
            firstFrameListener.onFirstFrame();
            firstFrameSent = true;
        }

        ByteBuffer buffer = imageProxy.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        // height x width matrix filled from the first image plane, row by row, since a row may be
        // followed by padding up to the plane's row stride
        Mat frameMatrix = new Mat(imageProxy.getHeight(), imageProxy.getWidth(), CvType.CV_8UC1);
        int rowStride = imageProxy.getPlanes()[0].getRowStride();
        for (int row = 0; row < imageProxy.getHeight(); row++) {
            frameMatrix.put(row, 0, bytes, row * rowStride, imageProxy.getWidth());
        }

        // Cam feed is rotated by default
        Mat rotatedMatrix = frameMatrix.clone();
        // Rotates by the rotation value reported for this frame.
        ImageRotator.rotate(frameMatrix,rotatedMatrix, imageProxy.getImageInfo().getRotationDegrees());

        if (mirrored) {
            Core.flip(rotatedMatrix, rotatedMatrix, 1);
        }

        // The bytes were already copied into the Mat, so the image is released here; CameraX sends
        // no further frame until it is closed.
        imageProxy.close();
        if (frameSink != null)  {
            // One byte per element, sized as the product of the two matrix dimensions.
            byte[] byteMatrix = new byte[rotatedMatrix.rows() * rotatedMatrix.cols()];
            rotatedMatrix.get(0, 0, byteMatrix);

            // pass the frame bytes with their column and row counts
            frameSink.onFrame(byteMatrix, rotatedMatrix.cols(), rotatedMatrix.rows());
        }
        frameMatrix.release();
        rotatedMatrix.release();
    }
}
