/*
 * Callback told whether some state is now on or off.
 */
package app.motion;

public interface StateListener {
    void onStateChanged(boolean stateOn);
}
