package app.state;

import org.opencv.core.Mat;

/**
 * One state of the StateMachine. The machine calls enter and exit when it changes state; the
 * owner hands frames to the current state. The detector screen overrides the on* forms, the
 * camera service the short forms, which by default pass on to the on* forms.
 */
public abstract class State {
    private final StateMachine.StateType type;

    public State(StateMachine.StateType type) {
        this.type = type;
    }

    public StateMachine.StateType getType() {
        return type;
    }

    public void enter() {
        onEnter();
    }

    public void exit() {
        onExit();
    }

    public void onFrame(Mat frame) {
        onMotionFrame(frame);
    }

    public void onNoMotion() {
        onNoMotionFrame();
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onMotionFrame(Mat frame) {
    }

    public void onNoMotionFrame() {
    }
}
