/*
 * Inflates the camera preview layout and holds its preview view, capture and switch buttons and
 * info text, found once so screens use the fields directly.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.drarivan.motiondetector.R;

/**
 * View binding for layout camera_preview.
 */
public final class CameraPreviewBinding {
    private final FrameLayout rootView;
    public final PreviewView previewView;
    public final ImageButton captureButton;
    public final TextView infoText;
    public final ImageButton switchButton;

    private CameraPreviewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // A missing id leaves the field null; a view of another type fails with ClassCastException
        // during this constructor.
        previewView = rootView.findViewById(R.id.preview_view);
        captureButton = rootView.findViewById(R.id.capture_button);
        infoText = rootView.findViewById(R.id.info_text);
        switchButton = rootView.findViewById(R.id.switch_button);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static CameraPreviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent only supplies LayoutParams; the root joins it just when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.camera_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast requires the layout's root element to be a FrameLayout.
        return new CameraPreviewBinding((FrameLayout) root);
    }
}
