/*
 * Re-requests camera permission through the activity's cameraPermissionLauncher when OK is tapped,
 * passing null as the rationale callback, so this path builds no further Snackbar.
 */
package com.drarivan.motiondetector.ui.activity.service;

import android.view.View;

class RetryPermissionClickListener implements View.OnClickListener {

    final PermissionRationaleCallback callback;

    RetryPermissionClickListener(PermissionRationaleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.startListener.activity.permissionHelper.requestCameraPermission(callback.startListener.activity.cameraPermissionLauncher, null);
    }
}
