/*
 * Shows the face-detector info screen, rendering an HTML string resource into the details label
 * and making the links in that text respond to taps.
 */
package com.drarivan.motiondetector.ui.info;

import app.motion.Logger;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.drarivan.motiondetector.R;

import info.InfoViewModel;

public class FaceDetectorInfoFragment extends Fragment {
    private InfoViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        Logger.debug("motiondev", "AppInfoFragment onCreateView()");
        viewModel = ViewModelProviders.of(this).get(InfoViewModel.class);
        View view =  inflater.inflate(R.layout.fragment_face_detector_info, container, false);
        TextView textView = view.findViewById(R.id.detailsLabel);
        if (textView != null) {
            textView.setText(Html.fromHtml(getString(R.string.face_detector_info)));
            // Without LinkMovementMethod the links parsed by Html.fromHtml would be drawn as links
            // but taps on them would do nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return view;
    }
}
