package app.camera;

import java.util.List;

import androidx.camera.core.CameraSelector;

/**
 * Pairs a camera selector with a list of items; both fields are public and reassignable.
 */
public class StateItems {
    public CameraSelector selector;
    public List qualities;

    public StateItems(CameraSelector selector, List qualities) {
        this.selector = selector;
        this.qualities = qualities;
    }

}
