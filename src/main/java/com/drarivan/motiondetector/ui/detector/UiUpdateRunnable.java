/*
 * Navigates the fragment's navigation controller to the gallery destination;
 * ThumbnailClickListener posts it to the UI thread after the picture query returns pictures.
 */
package com.drarivan.motiondetector.ui.detector;

import com.drarivan.motiondetector.R;

class UiUpdateRunnable implements Runnable {

    final ThumbnailClickListener thumbnailClickListener;

    UiUpdateRunnable(ThumbnailClickListener thumbnailClickListener) {
        this.thumbnailClickListener = thumbnailClickListener;
    }

    @Override
    public void run() {
        thumbnailClickListener.fragment.navController.navigate(R.id.nav_gallery);
    }
}
