/*
 * Whether a camera is closed or open.
 */
package cameracore;

public enum CameraState {
    CLOSED,
    OPEN
}
