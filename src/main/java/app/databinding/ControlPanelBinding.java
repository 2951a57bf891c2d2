/*
 * Inflates the control panel layout with no parent and collects its images, texts, buttons and
 * controls layout, so the panel's owner wires listeners through the public fields.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivan.motiondetector.R;

/**
 * View binding for layout control_panel.
 */
public final class ControlPanelBinding {
    private final LinearLayout rootView;
    public final ImageView previewImage;
    public final ImageView leftIcon;
    public final ImageView rightIcon;
    public final ImageView logoImage;
    public final TextView titleText;
    public final TextView statusText;
    public final Button startButton;
    public final Button stopButton;
    public final Button resetButton;
    public final Button clearButton;
    public final Button saveButton;
    public final LinearLayout controlsLayout;

    private ControlPanelBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Each lookup returns null if the id is absent from control_panel, and a view of another
        // type throws ClassCastException on assignment.
        previewImage = rootView.findViewById(R.id.previewImage);
        leftIcon = rootView.findViewById(R.id.leftIcon);
        rightIcon = rootView.findViewById(R.id.rightIcon);
        logoImage = rootView.findViewById(R.id.logoImage);
        titleText = rootView.findViewById(R.id.titleText);
        statusText = rootView.findViewById(R.id.statusText);
        startButton = rootView.findViewById(R.id.startButton);
        stopButton = rootView.findViewById(R.id.stopButton);
        resetButton = rootView.findViewById(R.id.resetButton);
        clearButton = rootView.findViewById(R.id.clearButton);
        saveButton = rootView.findViewById(R.id.saveButton);
        controlsLayout = rootView.findViewById(R.id.controlsLayout);
    }

    /**
     * Returns the inflated LinearLayout; callers add it to a container themselves, since inflate
     * never attaches it.
     */
    public LinearLayout getRootView() {
        return rootView;
    }

    public static ControlPanelBinding inflate(LayoutInflater inflater) {
        // With a null parent the root's layout_ attributes produce no LayoutParams, so whoever
        // adds the view must supply params or accept the container's defaults.
        View root = inflater.inflate(R.layout.control_panel, null, false);
        return new ControlPanelBinding((LinearLayout) root);
    }
}
