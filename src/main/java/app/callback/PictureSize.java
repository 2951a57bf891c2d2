/*
 * Immutable width and height; toString joins them with an x, so new PictureSize(1920, 1080) prints
 * 1920x1080.
 */
package app.callback;

/**
 * A picture size in pixels.
 */
public class PictureSize {
    private final int width;
    private final int height;

    public PictureSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
