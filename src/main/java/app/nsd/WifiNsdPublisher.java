package app.nsd;

import app.state.StateMachine;

/**
 * Publishes the detector's state to monitors on the local network; the detector screen drives it
 * through its lifecycle and its state changes.
 */
public interface WifiNsdPublisher {
    void start();

    void registerService();

    void resume();

    void pause();

    void stop();

    void onStateEntered(StateMachine.StateType type);

    void onStateExited(StateMachine.StateType type);

    void onMotionLevel(float level);
}
