/*
 * Requests permissions on behalf of a Fragment. launchPermissionRequest asks the Fragment, for
 * each permission, whether a rationale is due. The rationale is shown instead of launching only
 * when every answer is yes and a PermissionRationale was given; in every other case the launcher
 * starts with the full array. The separate context goes to the base class for grant checks.
 */
package app.permission;

import app.motion.Logger;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import app.listener.MessageListener;

public class FragmentPermissionHandler extends PermissionHandler {


    public FragmentPermissionHandler(MessageListener listener, Context context, Fragment fragment) {
        super(listener, context, fragment);
    }

    @Override
    protected void launchPermissionRequest(String[] permissions, ActivityResultLauncher<String[]> launcher, PermissionRationale permissionRationale) {


        Logger.debug("PermissionHandler", "fragmentRequestPermission()");

        {
            // The constructor stored the fragment as lifecycleOwner, so this cast recovers it.
            final Fragment fragment = (Fragment) lifecycleOwner;
            // An empty permissions array leaves this true.
            boolean should_show = true;
            for (String item_permission : permissions) {
                boolean showRationale = fragment.shouldShowRequestPermissionRationale(item_permission);
                should_show &= showRationale;
            }
            if (should_show) {
                Logger.debug("PermissionHandler", "should show permissionRationale");
                if (permissionRationale != null) {
                    Logger.debug("PermissionHandler", "showPermissionRationale.show to be fired");
                    permissionRationale.showRationale(permissions);
                } else {
                    launcher.launch(permissions);
                }
            } else {
                Logger.debug("PermissionHandler", "will not show permissionRationale");
                // No explanation needed; request the permission
                Logger.debug("PermissionHandler", "No explanation needed; request the permission");
                launcher.launch(permissions);
            }

        }

    }
}
