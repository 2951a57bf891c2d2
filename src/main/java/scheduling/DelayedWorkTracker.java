/*
 * Keeps at most one pending delayed runnable per work spec id and, when that runnable fires, hands
 * the spec to the delegate's schedule. schedule cancels any earlier runnable for the same id
 * before posting a new one, and cancel removes and cancels it. The map is a plain HashMap with no
 * locking.
 */
package scheduling;

import work.DelayScheduler;
import work.Logger;

import workmodel.WorkSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that handles work with a delay
 **/
public class DelayedWorkTracker {
    static final String TAG;
    static {
        TAG = Logger.makeTag("DelayedWorkTracker");
    }
    private final DelayScheduler scheduler;
    final WorkDelegate delegate;
    private final Map runnables;

    public DelayedWorkTracker(WorkDelegate delegate, DelayScheduler scheduler) {
        this.delegate = delegate;
        this.scheduler = scheduler;
        this.runnables = new HashMap();
    }

    public void schedule(final WorkSpec workSpec) {
        // Scheduling the same id again replaces the pending runnable instead of adding a second
        // one.
        Runnable pending = (Runnable) runnables.remove(workSpec.id);
        if (pending != null) {
            scheduler.cancel(pending);
        }

        Runnable scheduled = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
                delegate.schedule(workSpec);
            }
        };
        // The entry stays in the map after the runnable runs, so a later cancel still passes it to
        // scheduler.cancel.
        this.runnables.put(workSpec.id, scheduled);
        long currentTimeMillis = System.currentTimeMillis();
        // The delay is the time left until nextRunTime. A run time 5000 ms from now gives 5000,
        // and a past time gives a negative delay that is passed on as is.
        long delay = workSpec.nextRunTime() - currentTimeMillis;
        scheduler.scheduleWithDelay(delay, scheduled);
    }

    public void cancel(String workSpecId) {
        Runnable pending = (Runnable) runnables.remove(workSpecId);
        if (pending != null) {
            scheduler.cancel(pending);
        }
    }
}
