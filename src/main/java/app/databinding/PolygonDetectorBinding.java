/*
 * Inflates the detector screen layout and keeps one field per view it needs: the polygon layout,
 * preview and overlay images, status and alarm icons, countdown bar and text, flash view, network
 * panel and status, ad container and buttons. Screens read the fields instead of searching the
 * view tree each time.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.detector.PolygonLayout;

/**
 * View binding of layout/polygon_detector, the detector screen.
 */
public final class PolygonDetectorBinding {
    private final LinearLayout rootView;
    public final FrameLayout adContainer;
    public final ImageView alarmIcon;
    public final CoordinatorLayout coordinator;
    public final ProgressBar countdownProgress;
    public final TextView countdownText;
    public final ImageView detectorIndicator;
    /**
     * flashView is kept as a plain View, so any view type in the layout fits.
     */
    public final View flashView;
    public final ImageButton galleryButton;
    public final TextView modeText;
    public final ImageView motionIcon;
    public final ImageView overlayImage;
    /**
     * PolygonLayout is the app's own view class; the layout's element for this id must be that
     * class or a subclass, or the assignment throws ClassCastException.
     */
    public final PolygonLayout polygonLayout;
    public final ImageView previewImage;
    public final ImageView shakeIcon;
    public final TextView startOverlay;
    public final ImageView statusIconLeft;
    public final ImageView statusIconRight;
    public final Button stopAlarmButton;
    public final LinearLayout wifiNsdPanel;
    public final TextView wifiNsdStatus;

    private PolygonDetectorBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Lookups run in the constructor only, once per inflate; an id missing from
        // polygon_detector leaves its field null.
        adContainer = rootView.findViewById(R.id.adContainer);
        alarmIcon = rootView.findViewById(R.id.alarmIcon);
        coordinator = rootView.findViewById(R.id.coordinator);
        countdownProgress = rootView.findViewById(R.id.countdownProgress);
        countdownText = rootView.findViewById(R.id.countdownText);
        detectorIndicator = rootView.findViewById(R.id.detectorIndicator);
        flashView = rootView.findViewById(R.id.flashView);
        galleryButton = rootView.findViewById(R.id.galleryButton);
        modeText = rootView.findViewById(R.id.modeText);
        motionIcon = rootView.findViewById(R.id.motionIcon);
        overlayImage = rootView.findViewById(R.id.overlayImage);
        polygonLayout = rootView.findViewById(R.id.polygonLayout);
        previewImage = rootView.findViewById(R.id.previewImage);
        shakeIcon = rootView.findViewById(R.id.shakeIcon);
        startOverlay = rootView.findViewById(R.id.startOverlay);
        statusIconLeft = rootView.findViewById(R.id.statusIconLeft);
        statusIconRight = rootView.findViewById(R.id.statusIconRight);
        stopAlarmButton = rootView.findViewById(R.id.stopAlarmButton);
        wifiNsdPanel = rootView.findViewById(R.id.wifiNsdPanel);
        wifiNsdStatus = rootView.findViewById(R.id.wifiNsdStatus);
    }

    public static PolygonDetectorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is used for LayoutParams only; attachToParent decides below whether the root
        // is added, and the root must be a LinearLayout for the cast.
        View root = inflater.inflate(R.layout.polygon_detector, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new PolygonDetectorBinding((LinearLayout) root);
    }

    /**
     * Returns the same LinearLayout that inflate produced, whether or not it was attached.
     */
    public LinearLayout getRoot() {
        return rootView;
    }
}
