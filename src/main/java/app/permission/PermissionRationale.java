/*
 * Receives the permission array when a rationale should be shown.
 */
package app.permission;

public interface PermissionRationale {
    void showRationale(String[] permissions);
}
