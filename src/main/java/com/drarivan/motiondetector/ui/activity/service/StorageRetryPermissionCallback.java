/*
 * Acts as the rationale for the storage retry: when invoked, it passes the given permissions to
 * requestPermissionsIfNeeded with storagePermissionLauncher and a null rationale, so the retry
 * chain ends here.
 */
package com.drarivan.motiondetector.ui.activity.service;

import app.permission.PermissionRationale;

class StorageRetryPermissionCallback implements PermissionRationale {

    final StorageRetryClickListener clickListener;

    StorageRetryPermissionCallback(StorageRetryClickListener clickListener) {
        this.clickListener = clickListener;
    }


    @Override
    public void showRationale(String[] permissions) {
        clickListener.callback.startListener.activity.permissionHelper.requestPermissionsIfNeeded(permissions,
                clickListener.callback.startListener.activity.storagePermissionLauncher, null);
    }
}
