package app.capture;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Names the next picture the camera fragments save (they put it in the pictures folder).
 */
public abstract class CapturePaths {
    public static String nextCapturePath() {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault())
                .format(System.currentTimeMillis());
        return "motdet-" + timestamp + ".jpg";
    }
}
