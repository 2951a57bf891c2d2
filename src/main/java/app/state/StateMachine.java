package app.state;

/**
 * The detector's states and the events that move between them: the start leads from initial to
 * surveillance, motion to the alarm candidate (when the alarm is enabled), its countdown to the
 * alarm, and the alarm back to surveillance; shaking interrupts any running state until it ends.
 * The new state is entered before it becomes the current one, so during enter getCurrentState
 * still reports the state left.
 */
public class StateMachine {

    public enum StateType {
        STATE_UNDEFINED,
        STATE_INITIAL,
        STATE_SURVEILLANCE,
        STATE_ALARM_CANDIDATE,
        STATE_ALARM,
        STATE_SHAKING
    }

    public enum StateEvent {
        EVENT_START_SURVEILLANCE,
        EVENT_SYSTEM_JUMP_TO_INITIAL,
        EVENT_MOTION,
        EVENT_NO_MOTION,
        EVENT_TRIGGER_ALARM,
        EVENT_SHAKE,
        EVENT_NO_SHAKE
    }

    private final State alarm;
    private final State alarmCandidate;
    private final State initial;
    private final State shaking;
    private final State surveillance;
    private volatile State currentState;
    private volatile State previousState;
    private volatile boolean alarmEnabled;
    private volatile boolean stopped;

    public StateMachine(State alarm, State alarmCandidate, State initial, State shaking,
                        State surveillance, boolean alarmEnabled) {
        this.alarm = alarm;
        this.alarmCandidate = alarmCandidate;
        this.initial = initial;
        this.shaking = shaking;
        this.surveillance = surveillance;
        this.alarmEnabled = alarmEnabled;
        this.currentState = initial;
        this.previousState = initial;
    }

    private State nextState(StateEvent event) {
        StateType type = currentState.getType();
        switch (event) {
            case EVENT_SYSTEM_JUMP_TO_INITIAL:
                return initial;
            case EVENT_START_SURVEILLANCE:
                return surveillance;
            case EVENT_MOTION:
                return type == StateType.STATE_SURVEILLANCE && alarmEnabled ? alarmCandidate : currentState;
            case EVENT_NO_MOTION:
                return type == StateType.STATE_ALARM_CANDIDATE ? surveillance : currentState;
            case EVENT_TRIGGER_ALARM:
                return (type == StateType.STATE_ALARM_CANDIDATE || type == StateType.STATE_SURVEILLANCE)
                        && alarmEnabled ? alarm : currentState;
            case EVENT_SHAKE:
                return type == StateType.STATE_INITIAL ? currentState : shaking;
            case EVENT_NO_SHAKE:
                return type == StateType.STATE_SHAKING ? surveillance : currentState;
            default:
                return currentState;
        }
    }

    /**
     * Events after stop are dropped; an event that leads to the current state changes nothing.
     */
    public synchronized void dispatch(StateEvent event) {
        if (stopped) {
            return;
        }
        State next = nextState(event);
        if (next == currentState) {
            return;
        }
        previousState = currentState;
        currentState.exit();
        next.enter();
        currentState = next;
    }

    public void handleEvent(StateEvent event) {
        dispatch(event);
    }

    public State getCurrentState() {
        return currentState;
    }

    public State getActiveState() {
        return currentState;
    }

    public State getPreviousState() {
        return previousState;
    }

    public StateType getCurrentType() {
        return currentState.getType();
    }

    public StateType getState() {
        return currentState.getType();
    }

    public void setAlarmEnabled(boolean enabled) {
        alarmEnabled = enabled;
    }

    public void stop() {
        stopped = true;
    }

    public void shutdown() {
        stop();
    }
}
