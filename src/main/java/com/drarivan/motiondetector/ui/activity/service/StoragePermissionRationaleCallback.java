/*
 * Shows a short Snackbar on the start button with the storage rationale text; its OK action hands
 * off to StorageRetryClickListener, whose request result lands in storagePermissionLauncher.
 */
package com.drarivan.motiondetector.ui.activity.service;

import com.google.android.material.snackbar.Snackbar;
import com.drarivan.motiondetector.R;

import app.permission.PermissionRationale;

class StoragePermissionRationaleCallback implements PermissionRationale {

    final StartClickListener startListener;

    StoragePermissionRationaleCallback(StartClickListener listener) {
        this.startListener = listener;
    }


    @Override
    public void showRationale(String[] permissions) {
        // LENGTH_SHORT here, unlike the camera rationale's LENGTH_LONG, leaves less time to reach
        // OK.
        Snackbar.make(startListener.button, startListener.activity.getString(R.string.rationale_storage),
                        Snackbar.LENGTH_SHORT).
                setAction(R.string.ok, new StorageRetryClickListener(this)).
                show();
    }
}
