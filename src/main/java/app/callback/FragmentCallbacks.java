package app.callback;

/**
 * Told which cameras exist and when a camera has opened.
 */
public interface FragmentCallbacks {
    void onCamerasDetected(boolean hasBack, boolean hasFront);

    void onCameraOpened(boolean backCamera, boolean opened);
}
