// Stand-in for OpenCV's Android loader (Debian's OpenCV jar has no org.opencv.android package):
// it loads Debian's OpenCV native library.
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {
    /** True once the OpenCV native library is loaded. */
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
