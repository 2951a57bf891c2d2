/*
 * Tests StateMachine's transitions by dispatching events and reading the current state type after
 * each one. The test states write their enter and exit hooks into a shared log, so the assertions
 * can check both the order of the hooks and which state was current while each one ran.
 * screenState overrides onEnter and onExit, while serviceState overrides enter. Events that do not
 * apply to the current state must leave it unchanged.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import app.state.StateMachine.StateEvent;
import app.state.StateMachine.StateType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    private final List<String> log = new ArrayList<>();
    private StateMachine machine;

    /** A state of the screen's form (on*) and one of the service's form (enter/exit). */
    private State screenState(StateType type) {
        return new State(type) {
            @Override
            public void onEnter() {
                // The expected log shows the state being left, so the current type changes only
                // after onEnter has run.
                log.add("enter " + getType() + " from " + machine.getCurrentType());
            }

            @Override
            public void onExit() {
                log.add("exit " + getType());
            }
        };
    }

    private State serviceState(StateType type) {
        return new State(type) {
            @Override
            public void enter() {
                log.add("enter " + getType() + " from " + machine.getState());
            }
        };
    }

    private StateType after(StateEvent event) {
        machine.dispatch(event);
        return machine.getCurrentType();
    }

    @Test
    public void runsTheDetectorCycleAndIgnoresEventsThatDoNotApply() {
        // The states are passed as alarm, candidate, initial, shaking and surveillance, with the
        // alarm enabled.
        machine = new StateMachine(screenState(StateType.STATE_ALARM), screenState(StateType.STATE_ALARM_CANDIDATE),
                screenState(StateType.STATE_INITIAL), screenState(StateType.STATE_SHAKING),
                serviceState(StateType.STATE_SURVEILLANCE), true);

        // In the initial state, motion and shake are ignored.
        assertEquals(StateType.STATE_INITIAL, after(StateEvent.EVENT_MOTION));
        assertEquals(StateType.STATE_INITIAL, after(StateEvent.EVENT_SHAKE));
        assertEquals(StateType.STATE_SURVEILLANCE, after(StateEvent.EVENT_START_SURVEILLANCE));
        // After a change, the previous state is the one just left.
        assertEquals(StateType.STATE_INITIAL, machine.getPreviousState().getType());
        assertEquals(StateType.STATE_ALARM_CANDIDATE, after(StateEvent.EVENT_MOTION));
        assertEquals(StateType.STATE_SURVEILLANCE, after(StateEvent.EVENT_NO_MOTION));
        assertEquals(StateType.STATE_ALARM_CANDIDATE, after(StateEvent.EVENT_MOTION));
        // A second motion in the candidate state changes nothing and adds no log entry, so the
        // checks by index below rely on log entries only at changes.
        assertEquals(StateType.STATE_ALARM_CANDIDATE, after(StateEvent.EVENT_MOTION));
        assertEquals(StateType.STATE_ALARM, after(StateEvent.EVENT_TRIGGER_ALARM));
        // Once in the alarm state, motion and no-motion are both ignored, and only shake leaves
        // it.
        assertEquals(StateType.STATE_ALARM, after(StateEvent.EVENT_MOTION));
        assertEquals(StateType.STATE_ALARM, after(StateEvent.EVENT_NO_MOTION));
        assertEquals(StateType.STATE_SHAKING, after(StateEvent.EVENT_SHAKE));
        // No-shake returns to surveillance, not to the alarm.
        assertEquals(StateType.STATE_SURVEILLANCE, after(StateEvent.EVENT_NO_SHAKE));
        // The system jump reaches the initial state from any state.
        assertEquals(StateType.STATE_INITIAL, after(StateEvent.EVENT_SYSTEM_JUMP_TO_INITIAL));

        assertEquals("enter STATE_SURVEILLANCE from STATE_INITIAL", log.get(1));
        assertEquals("exit STATE_ALARM_CANDIDATE", log.get(6));
        assertEquals("enter STATE_ALARM from STATE_ALARM_CANDIDATE", log.get(7));
    }

    @Test
    public void motionRaisesNoAlarmWhenTheAlarmIsOffAndNothingMovesAfterStop() {
        // The last argument is false, so the alarm starts disabled.
        machine = new StateMachine(screenState(StateType.STATE_ALARM), screenState(StateType.STATE_ALARM_CANDIDATE),
                screenState(StateType.STATE_INITIAL), screenState(StateType.STATE_SHAKING),
                screenState(StateType.STATE_SURVEILLANCE), false);
        machine.handleEvent(StateEvent.EVENT_START_SURVEILLANCE);

        // With the alarm off, neither motion nor a trigger leaves surveillance.
        assertEquals(StateType.STATE_SURVEILLANCE, after(StateEvent.EVENT_MOTION));
        assertEquals(StateType.STATE_SURVEILLANCE, after(StateEvent.EVENT_TRIGGER_ALARM));
        // Enabling the alarm at run time lets the next motion reach the candidate state.
        machine.setAlarmEnabled(true);
        assertEquals(StateType.STATE_ALARM_CANDIDATE, after(StateEvent.EVENT_MOTION));

        machine.shutdown();
        // After shutdown, even the jump to the initial state is ignored.
        assertEquals(StateType.STATE_ALARM_CANDIDATE, after(StateEvent.EVENT_SYSTEM_JUMP_TO_INITIAL));
    }
}
