/*
 * Asks the system to show a saved picture, given its file path, in an app that views images; a
 * null path does nothing, and a missing viewer is only logged.
 */
package media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import app.motion.Logger;

/**
 * Shows a saved picture in the device's image viewer.
 */
public abstract class ImageOpener {
    public static void open(Activity activity, String path) {
        if (path == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warning("ImageOpener", "no viewer for " + path);
        }
    }
}
