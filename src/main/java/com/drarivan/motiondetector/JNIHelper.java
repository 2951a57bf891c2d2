/*
 * Declares two native static methods that pass images to and from native code as long values.
 */
package com.drarivan.motiondetector;

abstract public class JNIHelper {

  public native static long calculateMeanImage(long inputImage, int ndevs);
  public native static long calculatePolygonMask(float[] vertices, int width, int height);
}
