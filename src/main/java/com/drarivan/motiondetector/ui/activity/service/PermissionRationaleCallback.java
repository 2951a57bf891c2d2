/*
 * Shows a long Snackbar, anchored to the start button, explaining why the camera is needed; its OK
 * action retries the camera request through RetryPermissionClickListener.
 */
package com.drarivan.motiondetector.ui.activity.service;

import com.google.android.material.snackbar.Snackbar;
import com.drarivan.motiondetector.R;

import app.permission.PermissionRationale;

class PermissionRationaleCallback implements PermissionRationale {

    final StartClickListener startListener;

    PermissionRationaleCallback(StartClickListener listener) {
        this.startListener = listener;
    }


    @Override
    public void showRationale(String[] permissions) {
         // The permissions array is not read; the text always comes from rationale_video.
         Snackbar.make(startListener.button, startListener.activity.getString(R.string.rationale_video),
                 Snackbar.LENGTH_LONG).
                 setAction(R.string.ok, new RetryPermissionClickListener(this)).
                 show();
    }
}
