/*
 * Handles the start button with checks in order: a running service only gets a toast; missing
 * camera permission goes to cameraPermissionLauncher with PermissionRationaleCallback; missing
 * write-storage permission on API 30 and below goes to storagePermissionLauncher with
 * StoragePermissionRationaleCallback; otherwise the data directory is created, the service started
 * and the controls shown. Each request returns early, leaving the start to the launcher's result.
 */
package com.drarivan.motiondetector.ui.activity.service;

import app.motion.ToastFactory;

import android.Manifest;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.drarivan.motiondetector.service.CameraService;

class StartClickListener implements View.OnClickListener {

    final ServiceStarterActivity activity;
    final Button button;

    StartClickListener(ServiceStarterActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }


    @Override
    public void onClick(View v) {
        boolean isServiceRunning =  activity.isServiceRunning(CameraService.class);

        if (isServiceRunning) {
            ToastFactory.createSafeToast(
                    activity,
                    "Motion Detector Service is already running",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if(!activity.permissionHelper.hasCameraPermission()) {
            activity.permissionHelper.requestCameraPermission(activity.cameraPermissionLauncher, new PermissionRationaleCallback(this));
            return;
        }

        // Example: on API 29 without WRITE_EXTERNAL_STORAGE the request is made; on API 31 this
        // check is skipped.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R &&
                !activity.permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            activity.permissionHelper.requestPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    activity.storagePermissionLauncher,
                    new StoragePermissionRationaleCallback(this));
            return;
        }

        activity.createDataDirectory();
        activity.startCameraService();

        activity.binding.controlsLayout.setVisibility(View.VISIBLE);
    }

}
