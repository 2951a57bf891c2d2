/*
 * Shows one image file in a fragment whose whole view is a single ImageView. Factory.newInstance
 * stores the file's absolute path under "file_name" in the fragment arguments. onCreateView builds
 * the bare ImageView, and onViewCreated reads the path back and has Glide load that file into the
 * view.
 */
package com.drarivan.motiondetector.ui.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.drarivan.motiondetector.R;

import media.MediaStoreFile;

import java.io.File;

public final class MediaPreviewFragment extends Fragment {

    public static final Factory FACTORY = new Factory();

    @Override
    public void onViewCreated(final View view, final Bundle viewBundle) {
        super.onViewCreated(view, viewBundle);

        Bundle args = getArguments();
        // Without arguments the view stays empty and Glide is never called.
        if (null == args) {
            return;
        }

        // falls back to a placeholder drawable when no file is given
        String imageFile = args.getString("file_name");
        Object imageObject = (null != imageFile) ? new File(imageFile) : R.drawable.ic_image_black_24dp;
        Glide.with(view)
            .load(imageObject)
            .into((ImageView) view);
    }

    public final static class Factory {
        public MediaPreviewFragment newInstance(MediaStoreFile mediaFile) {
            MediaPreviewFragment fragment = new MediaPreviewFragment();

            File imageFile = mediaFile.getFile();
            Bundle bundle = new Bundle();
            // The key must match the one onViewCreated reads, or the placeholder is loaded instead
            // of the file.
            bundle.putString("file_name", imageFile.getAbsolutePath());
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    public ImageView onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ImageView is built in code with no layout resource and no sizing, so it relies on
        // the container's defaults.
        ImageView imageView = new ImageView(getContext());
        return imageView;
    }
}
