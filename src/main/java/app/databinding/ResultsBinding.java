/*
 * Inflates the home screen layout, a ConstraintLayout, and holds its three text views, the
 * LinearLayout layout3 and four buttons, found once by id so the screen uses the fields.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.drarivan.motiondetector.R;

/**
 * View binding of layout/results.xml, the home screen.
 */
public final class ResultsBinding {
    private final ConstraintLayout rootView;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView5;
    public final LinearLayout layout3;
    public final Button button1;
    public final Button button2;
    public final Button button3;
    public final Button button4;

    private ResultsBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        // Field names follow the layout's ids as they are; a missing id leaves its field null, and
        // a view of another type throws ClassCastException here.
        textView2 = rootView.findViewById(R.id.textView2);
        textView3 = rootView.findViewById(R.id.textView3);
        textView5 = rootView.findViewById(R.id.textView5);
        layout3 = rootView.findViewById(R.id.layout3);
        button1 = rootView.findViewById(R.id.button1);
        button2 = rootView.findViewById(R.id.button2);
        button3 = rootView.findViewById(R.id.button3);
        button4 = rootView.findViewById(R.id.button4);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates against the parent for LayoutParams, attaches only on request, and casts the root,
     * which must be a ConstraintLayout.
     */
    public static ResultsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.results, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ResultsBinding((ConstraintLayout) root);
    }
}
