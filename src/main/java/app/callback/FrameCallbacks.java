package app.callback;

import android.net.Uri;

/**
 * Told where a picture was saved, or why it was not.
 */
public interface FrameCallbacks {
    void onPictureSaved(String path, Uri uri);

    void onPictureFailed(String message);
}
