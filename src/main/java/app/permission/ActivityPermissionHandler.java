/*
 * Requests permissions on behalf of an Activity. The base class calls launchPermissionRequest once
 * it finds a permission missing. This class logs the array, asks the Activity whether a rationale
 * is due, and then either hands the array to the PermissionRationale or starts the result
 * launcher. The Activity serves as both context and lifecycle owner.
 */
package app.permission;

import app.motion.Logger;

import android.app.Activity;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LifecycleOwner;

import app.listener.MessageListener;

/**
 * Uses the Activity itself as lifecycle owner, so the Activity must also be a LifecycleOwner or the
 * constructor cast throws.
 */
public class ActivityPermissionHandler extends PermissionHandler {

    public ActivityPermissionHandler(MessageListener listener, Activity activity) {
        super(listener, activity, (LifecycleOwner) activity);
    }

    @Override
    protected void launchPermissionRequest(String[] permissions, ActivityResultLauncher<String[]> launcher, PermissionRationale permissionRationale) {

        Logger.debug("PermissionHandler", "requestMultiplePermissions()");
        for (int i = 0, permissionsLength = permissions.length; i < permissionsLength; i++) {
            String permission = permissions[i];
            Logger.debug("PermissionHandler", " permission: " + permission);
        }
        {
            // The constructor passed this same Activity as lifecycleOwner, so the cast recovers
            // it.
            final Activity activity = (Activity) lifecycleOwner;
            // Starts true and is ANDed with each answer, so the rationale path runs only when
            // every permission wants one; an empty array also leaves it true.
            boolean should_show = true;
            for (String item_permission : permissions) {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, item_permission);
                should_show &= showRationale;
            }

            if (should_show) {
                Logger.debug("PermissionHandler", "should show permissionRationale");
                if (permissionRationale != null) {
                    Logger.debug("PermissionHandler", "showPermissionRationale.show to be fired");
                    // The launcher is not started on this path; only the rationale receives the
                    // array.
                    permissionRationale.showRationale(permissions);
                } else {
                    launcher.launch(permissions);
                }
            } else {
                // No explanation needed; request the permission
                Logger.debug("PermissionHandler", "will not show permissionRationale");
                Logger.debug("PermissionHandler", "No explanation needed; request the permission");
                launcher.launch(permissions);
            }

        }

    }

}
