/*
 * Inflates the gallery pager layout and holds its ViewPager2, back, menu and next buttons and the
 * cutout-safe frame, looked up once for direct field use.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.viewpager2.widget.ViewPager2;

import com.drarivan.motiondetector.R;

/**
 * View binding of layout/pager (the gallery).
 */
public final class PagerBinding {
    private final FrameLayout rootView;
    public final ImageButton backButton;
    public final FrameLayout cutoutSafeArea;
    public final ImageButton menuButton;
    public final ImageButton nextButton;
    public final ViewPager2 viewPager;

    private PagerBinding(FrameLayout rootView) {
        this.rootView = rootView;
        backButton = rootView.findViewById(R.id.backButton);
        cutoutSafeArea = rootView.findViewById(R.id.cutoutSafeArea);
        menuButton = rootView.findViewById(R.id.menuButton);
        nextButton = rootView.findViewById(R.id.nextButton);
        // Lookups return null for ids absent from layout pager; a type mismatch throws
        // ClassCastException here.
        viewPager = rootView.findViewById(R.id.viewPager);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * The parent supplies LayoutParams only; the root is added to it just when attachToParent is
     * true.
     */
    public static PagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.pager, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new PagerBinding((FrameLayout) root);
    }
}
