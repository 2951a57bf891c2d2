package app.camera;

import java.util.List;

import cameracore.CameraState;

/**
 * Pairs a camera state with a list of items; both fields are public and reassignable.
 */
public class StateItems {
    public CameraState state;
    public List items;

    public StateItems(CameraState state, List items) {
        this.state = state;
        this.items = items;
    }

}
