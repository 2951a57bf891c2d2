/*
 * Checks and requests Android runtime permissions in groups such as camera, call phone, phone
 * state, contacts and storage. Each request method first checks grants through checkPermission
 * against the stored context. Only if a permission is missing does it pass the group to
 * launchPermissionRequest, which each subclass implements for its Activity or Fragment owner.
 * Results arrive either as request-code arrays or as a permission-to-Boolean map, and an empty
 * result is reported through the MessageListener as a cancellation. Static helpers rebuild, on
 * every call, a group-to-code map and a permission-to-index map.
 */
package app.permission;

import app.motion.Logger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import app.listener.MessageListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class PermissionHandler {

    /**
     * Used for every grant check in checkPermission.
     */
    protected final Context context;
    /**
     * Subclasses cast this back to their Activity or Fragment when asking about rationales.
     */
    protected final LifecycleOwner lifecycleOwner;


    /**
     * Receives the cancellation message from both result handlers.
     */
    MessageListener listener;


    /**
     * Object identity of these arrays matters, because buildRequestCodes keys on the arrays
     * themselves.
     */
    static String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    static String[] EXTERNAL_STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    static String[] CALL_PHONE_PERMISSIONS = {Manifest.permission.CALL_PHONE};
    static String[] PHONE_STATE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    static String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
    static String[] MEDIA_AUDIO_PERMISSION = {Manifest.permission.READ_MEDIA_AUDIO};


    /**
     * Same contents as EXTERNAL_STORAGE_PERMISSIONS and MEDIA_AUDIO_PERMISSION, but separate array
     * objects; these are what getStoragePermissions returns.
     */
    public static String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public static String[] MEDIA_AUDIO_PERMISSIONS = {Manifest.permission.READ_MEDIA_AUDIO};


    public PermissionHandler(MessageListener listener, Context context, LifecycleOwner lifecycleOwner) {
        this.listener = listener;
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
    }


    /**
     * Maps each group array to a fixed code from 3001 to 3006. Arrays hash by identity, so a
     * lookup hits only with the very same static array, not with an equal copy.
     */
    private static HashMap buildRequestCodes() {

        HashMap<String[], Integer> codes = new HashMap<>();

        codes.put(CAMERA_PERMISSIONS, 3001);
        codes.put(EXTERNAL_STORAGE_PERMISSIONS, 3002);
        codes.put(CALL_PHONE_PERMISSIONS, 3003);
        codes.put(PHONE_STATE_PERMISSIONS, 3004);
        codes.put(CONTACTS_PERMISSIONS, 3005);

        codes.put(MEDIA_AUDIO_PERMISSION, 3006);

        return codes;

    }


    // Numbers every permission consecutively across all groups
    private static HashMap buildPermissionIndex() {

        // Resulting indexes: CAMERA 0, WRITE_EXTERNAL_STORAGE 1, READ_EXTERNAL_STORAGE 2,
        // CALL_PHONE 3, READ_PHONE_STATE 4, READ_CONTACTS 5, READ_MEDIA_AUDIO 6. A permission
        // listed twice would keep its later index.
        int code = 0;
        HashMap<String, Integer> indexes = new HashMap<>();

        for (int i = 0; i < CAMERA_PERMISSIONS.length; i++) {
            indexes.put(CAMERA_PERMISSIONS[i], code);
            code++;
        }
        for (int i = 0; i < EXTERNAL_STORAGE_PERMISSIONS.length; i++) {
            indexes.put(EXTERNAL_STORAGE_PERMISSIONS[i], code);
            code++;
        }

        for (int i = 0; i < CALL_PHONE_PERMISSIONS.length; i++) {
            indexes.put(CALL_PHONE_PERMISSIONS[i], code);
            code++;

        }

        for (int i = 0; i < PHONE_STATE_PERMISSIONS.length; i++) {
            indexes.put(PHONE_STATE_PERMISSIONS[i], code);
            code++;
        }

        for (int i = 0; i < CONTACTS_PERMISSIONS.length; i++) {
            indexes.put(CONTACTS_PERMISSIONS[i], code);
            code++;
        }

        for (int i = 0; i < MEDIA_AUDIO_PERMISSION.length; i++) {
            indexes.put(MEDIA_AUDIO_PERMISSION[i], code);
            code++;
        }

        return indexes;
    }


    // SDK >= 33
    public static String[] getStoragePermissions() {
        // From TIRAMISU on, the read-media-audio permission takes the place of the two
        // external-storage ones.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return MEDIA_AUDIO_PERMISSIONS;
        }
        else {
            return STORAGE_PERMISSIONS;
        }

    }


    /**
     * Each request method here calls this only after finding at least one permission in the array
     * not granted; implementations choose between the rationale and the launcher.
     */
    protected abstract void launchPermissionRequest(String[] permissions, ActivityResultLauncher<String[]> launcher, PermissionRationale permissionRationale);


    public boolean hasCallPhonePermission() {
        return hasPermissions(CALL_PHONE_PERMISSIONS);
    }

    /**
     * Same check as hasCallPhonePermission.
     */
    public boolean isCallPhoneGranted() {
        return hasPermissions(CALL_PHONE_PERMISSIONS);
    }

    public boolean hasCameraPermission() {
        return hasPermissions(CAMERA_PERMISSIONS);
    }


    public boolean checkPermission(String permission) {
        Logger.debug("PermissionHandler", "checkPermission(), permission: " + permission);
        // Only PERMISSION_GRANTED gives true; any other result, including denied, gives false.
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }


    public boolean hasPhoneStatePermission() {
        return hasPermissions(PHONE_STATE_PERMISSIONS);
    }

    public boolean hasStoragePermissions() {
        return hasPermissions(EXTERNAL_STORAGE_PERMISSIONS);
    }


    public boolean hasPermissions(String[] permissions) {


        // Stops at the first missing permission. An empty array returns true, so
        // requestPermissionsIfNeeded never launches for it.
        for (String permission : permissions) {
            if (!checkPermission(permission)) {
                Logger.debug("PermissionHandler", "permission is not granted, requesting... " + permission);
                return false;
            }
        }
        return true;
    }


    int getRequestCode(String[] permissions) {

        // Rebuilds the map on every call. For example, CAMERA_PERMISSIONS gives 3001, while a new
        // array holding the camera permission gives -1.
        HashMap requestCodes = buildRequestCodes();
        if (requestCodes.containsKey(permissions)) {
            return (int) requestCodes.get(permissions);
        } else {
            return -1;
        }
    }


    String getPermissionForRequestCode(int requestCode) {

        HashMap<String, Integer> indexes = buildPermissionIndex();
        // Searches by value, so an argument of 3 returns the call-phone permission; any value
        // outside 0 to 6 returns null.
        if (indexes.containsValue(requestCode)) {

            for (Map.Entry<String, Integer> entry : indexes.entrySet()) {
                if (entry.getValue().equals(requestCode)) {
                    return entry.getKey();
                }
            }
        }
        return null;


    }


    public boolean areAllGranted(Map permissions) {

        boolean allPermissionsGranted = true;
        Logger.debug("PermissionHandler", "isGrantedForReadPhoneState ");
        // An empty map counts as not granted, so a cancelled request never reads as success.
        if (permissions.size() == 0) {
            return false;
        }

        for (Map.Entry entry : (Set<Map.Entry>) permissions.entrySet()) {
            Logger.debug("PermissionHandler", "permissionGranted for " + entry.getKey() + ": " + entry.getValue());
            // Each value is unboxed as a boolean, so a non-Boolean or null value throws. One false
            // makes the result false, while the loop still logs the rest.
            allPermissionsGranted &= (boolean) entry.getValue();
        }

        return allPermissionsGranted; // all granted


    }


    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        Logger.debug("PermissionHandler", "onRequestPermissionsResult");

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0) {
            // The listener hears about the cancellation and nothing further is processed.
            listener.onMessage("Permission request was canceled");
            return;
        }

        // Assumes grantResults is at least as long as permissions, since it is indexed by the
        // permissions loop.
        for (int i = 0; i < permissions.length; i++) {
            boolean permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            Logger.debug("PermissionHandler", "permissionGranted for " + i + "-" + permissions[i] + ": " + permissionGranted);
        }


        String permission = getPermissionForRequestCode(requestCode);
        int result;
        for (int i = 0; i < permissions.length; i++) {
            result = grantResults[i];
        }


    }


    public void onPermissionsResult(Map permissions) {

        Logger.debug("PermissionHandler", "onRequestPermissionsResult");

        // If request is cancelled, the result arrays are empty.
        if (permissions.size() == 0) {
            listener.onMessage("Permission request was canceled");
            return;
        }

        for (Map.Entry entry : (Set<Map.Entry>) permissions.entrySet()) {
            Logger.debug("PermissionHandler", "permissionGranted for " + entry.getKey() + ": " + entry.getValue());
        }

        for (Map.Entry entry : (Set<Map.Entry>) permissions.entrySet()) {
            boolean granted = (boolean) entry.getValue();

        }


    }

    public void requestCallPhonePermission(ActivityResultLauncher<String[]> launcher, PermissionRationale permissionRationale) {
        // Non-short-circuit & checks, and so logs, every permission in the group before deciding.
        boolean allAreGranted = true;
        for (String permission : CALL_PHONE_PERMISSIONS) {
            boolean granted = (checkPermission(permission));
            allAreGranted = allAreGranted & granted;
        }
        if (!allAreGranted) {

            launchPermissionRequest(CALL_PHONE_PERMISSIONS, launcher, permissionRationale);
        }
    }


    public void requestCameraPermission(
            ActivityResultLauncher<String[]> launcher, PermissionRationale permissionRationale
    ) {

        boolean allAreGranted = true;
        for (String permission : CAMERA_PERMISSIONS) {
            boolean granted = (checkPermission(permission));
            allAreGranted = allAreGranted & granted;
        }
        if (!allAreGranted) {
            launchPermissionRequest(CAMERA_PERMISSIONS, launcher, permissionRationale);
        }
    }


    public void requestPhoneStatePermission(
            ActivityResultLauncher<String[]> launcher, PermissionRationale permissionRationale
    ) {
        boolean allAreGranted = true;
        for (String permission : PHONE_STATE_PERMISSIONS) {
            boolean granted = (checkPermission(permission));
            allAreGranted = allAreGranted & granted;
        }
        if (!allAreGranted) {

            launchPermissionRequest(PHONE_STATE_PERMISSIONS, launcher, permissionRationale);
        }
    }


    public void requestPermission(
            String permission, ActivityResultLauncher<String[]> launcher, PermissionRationale permissionRationale
    ) {
        boolean granted = (checkPermission(permission));
        if (!granted) {
            launchPermissionRequest(new String[]{permission}, launcher, permissionRationale);
        }
    }


    /**
     * Unlike the group methods, this stops checking at the first missing permission by using
     * hasPermissions.
     */
    public void requestPermissionsIfNeeded(
            String[] permissions, ActivityResultLauncher<String[]> launcher, PermissionRationale permissionRationale
    ) {
        if (!hasPermissions(permissions)) {

            launchPermissionRequest(permissions, launcher, permissionRationale);
        }
    }

    public void requestStoragePermissions(
            ActivityResultLauncher<String[]> launcher, PermissionRationale permissionRationale
    ) {
        boolean allAreGranted = true;
        for (String permission : EXTERNAL_STORAGE_PERMISSIONS) {
            boolean granted = (checkPermission(permission));
            // One denied permission is enough to request the whole pair.
            allAreGranted &= granted;
        }
        if (!allAreGranted) {

            launchPermissionRequest(EXTERNAL_STORAGE_PERMISSIONS, launcher, permissionRationale);
        }

    }


}
