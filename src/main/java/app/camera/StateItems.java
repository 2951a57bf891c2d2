package app.camera;

import java.util.List;

import androidx.camera.core.CameraSelector;

/**
 * Pairs a camera selector with a list of items; both fields are public and reassignable.
 */
public class StateItems {
    public CameraSelector state;
    public List items;

    public StateItems(CameraSelector state, List items) {
        this.state = state;
        this.items = items;
    }

}
