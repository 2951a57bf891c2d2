package app.nsd;

import app.state.StateMachine;

/**
 * The publisher of a detector that does not publish: every call does nothing.
 */
public class NoOpWifiNsdPublisher implements WifiNsdPublisher {
    @Override
    public void start() {
    }

    @Override
    public void registerService() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void onStateEntered(StateMachine.StateType type) {
    }

    @Override
    public void onStateExited(StateMachine.StateType type) {
    }

    @Override
    public void onMotionLevel(float level) {
    }
}
