/*
 * Inflates the detector camera layout and holds its preview view, image view, flip button, count
 * and title texts, each found once for direct field use.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.drarivan.motiondetector.R;

/**
 * View binding for layout detector_camera.
 */
public final class DetectorCameraBinding {
    private final FrameLayout rootView;
    public final TextView countText;
    public final ImageView imageView;
    public final PreviewView previewView;
    public final ImageButton flipButton;
    public final TextView titleText;

    private DetectorCameraBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Null for an absent id; a view of another type throws ClassCastException while
        // constructing.
        countText = rootView.findViewById(R.id.count_text);
        imageView = rootView.findViewById(R.id.image_view);
        previewView = rootView.findViewById(R.id.preview_view);
        flipButton = rootView.findViewById(R.id.flip_button);
        titleText = rootView.findViewById(R.id.title_text);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * When attachToParent is true the parent must be non-null, since it receives the root through
     * addView; with false, the caller attaches it.
     */
    public static DetectorCameraBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.detector_camera, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new DetectorCameraBinding((FrameLayout) root);
    }
}
