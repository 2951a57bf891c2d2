package com.drarivan.motiondetector.ui.info;

import app.motion.Logger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.drarivan.motiondetector.R;

import info.InfoViewModel;

public class AppInfoFragment extends Fragment {
    private InfoViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        Logger.debug("motiondev", "AppInfoFragment onCreateView()");
        // NewInstanceFactory builds the model through its no-argument constructor, and the
        // provider keeps one instance per fragment so it outlives configuration changes.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(InfoViewModel.class);
        View view =  inflater.inflate(R.layout.fragment_app_info, container, false);
        TextView textView = view.findViewById(R.id.detailsLabel);
        // The label is optional in the layout; without it the view is returned unfilled.
        if (textView != null) {
            textView.setText(String.format(getActivity().getString(R.string.app_info), getActivity().getString(R.string.app_copyright), getActivity().getString(R.string.app_email)));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("motiondev", "MotionDetectorFragment onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("motiondev", "MotionDetectorFragment onPause()");
    }
}
