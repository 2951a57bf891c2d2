/*
 * Inflates the camera overlay layout and looks up its graph overlay, buttons, count text and
 * container once, so callers reach them through the public fields instead of repeated lookups.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarivan.motiondetector.GraphOverlay;
import com.drarivan.motiondetector.R;

/**
 * View binding for layout camera_overlay.
 */
public final class CameraOverlayBinding {
    private final FrameLayout rootView;
    public final GraphOverlay graphOverlay;
    public final ImageButton flipButton;
    public final TextView countText;
    public final ImageButton closeButton;
    public final FrameLayout overlayContainer;

    private CameraOverlayBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Each lookup yields null when the layout has no view with that id, and a view of another
        // type throws ClassCastException here.
        graphOverlay = rootView.findViewById(R.id.graph_overlay);
        flipButton = rootView.findViewById(R.id.flip_button);
        countText = rootView.findViewById(R.id.count_text);
        closeButton = rootView.findViewById(R.id.close_button);
        overlayContainer = rootView.findViewById(R.id.overlay_container);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static CameraOverlayBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root gets layout params of the parent's type; attaching
        // is done separately below.
        View root = inflater.inflate(R.layout.camera_overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new CameraOverlayBinding((FrameLayout) root);
    }
}
