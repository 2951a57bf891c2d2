// Stand-in for OpenCV's Android helper (Debian's OpenCV jar has no org.opencv.android package): it copies
// the pixels of an 8-bit grey, RGB or RGBA Mat into a Bitmap of the same size.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int channels = mat.channels();
        byte[] data = new byte[(int) mat.total() * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[(int) mat.total()];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * channels;
            pixels[i] = Color.argb(channels == 4 ? data[p + 3] & 0xff : 255, data[p] & 0xff,
                    data[p + Math.min(1, channels - 1)] & 0xff, data[p + Math.min(2, channels - 1)] & 0xff);
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
