/*
 * Callbacks for camera readiness, errors, missing cameras and saved video Uris.
 */
package app.camera;

import android.net.Uri;

public interface CaptureResultListener {
    void onCaptureReady();
    void onCaptureError(String msg);
    void onNoCameraFound();
    void onVideoSaved(Uri uri);
}
