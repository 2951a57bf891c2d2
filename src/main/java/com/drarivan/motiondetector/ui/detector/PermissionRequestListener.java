/*
 * Snackbar grant action built by ThumbnailClickListener: asks the fragment's permission helper for
 * read-storage access through the fragment's storage permission launcher.
 */
package com.drarivan.motiondetector.ui.detector;

import android.Manifest;
import android.view.View;

class PermissionRequestListener implements View.OnClickListener {

    final ThumbnailClickListener thumbnailClickListener;

    PermissionRequestListener(ThumbnailClickListener thumbnailClickListener) {
        this.thumbnailClickListener = thumbnailClickListener;
    }

    @Override
    public void onClick(View view) {
        // Reaches the fragment through the thumbnail listener that created this action, so both
        // use the same permission helper and launcher.
        this.thumbnailClickListener.fragment.permissionHelper.requestPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                this.thumbnailClickListener.fragment.storagePermissionLauncher,
                null
        );
    }
}
