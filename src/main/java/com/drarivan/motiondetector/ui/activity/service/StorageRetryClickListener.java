package com.drarivan.motiondetector.ui.activity.service;

import android.view.View;

class StorageRetryClickListener implements View.OnClickListener {

    final StoragePermissionRationaleCallback callback;

    StorageRetryClickListener(StoragePermissionRationaleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // The result goes to storagePermissionLauncher, which starts the service once the required
        // permissions are granted.
        callback.startListener.activity.permissionHelper.requestStoragePermissions(
                callback.startListener.activity.storagePermissionLauncher,
                new StorageRetryPermissionCallback(this));
    }
}
