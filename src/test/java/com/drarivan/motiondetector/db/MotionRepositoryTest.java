/*
 * Checks the motion repository on a Robolectric application. The test clears the table, stores two
 * events and reads them all, then reads those after a given time, then clears again. Every
 * repository call runs on a worker thread through off.
 */
package com.drarivan.motiondetector.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionRepositoryTest {

    /** Room refuses the main thread, as the app's callers know: run the calls on a worker. */
    private static <T> T off(Callable<T> call) throws Exception {
        // Each call gets a new single-thread executor. get blocks the test until the call returns,
        // and rethrows any failure wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void storesEventsAndReadsThemNewestFirstSinceAndCleared() throws Exception {
        MotionRepository repository = MotionRepository.getInstance(RuntimeEnvironment.getApplication());
        Motion old = new Motion(1000L, 0.25f);
        Motion recent = new Motion(5000L, 0.75f);
        recent.uri = "content://media/1";
        List<Motion> all = off(() -> {
            repository.clearEvents();
            repository.insertEvent(old);
            repository.insertEvent(recent);
            return repository.getAllEvents();
        });
        assertEquals(2, all.size());
        // The event at 5000 comes before the one at 1000, so the list is ordered newest first.
        assertEquals(5000L, all.get(0).getDateTime());
        assertEquals("content://media/1", all.get(0).uri);
        assertEquals(0.25f, all.get(1).getPercent(), 0f);
        assertNull(all.get(1).uri);

        // With the bound at 1000, only the 5000 event comes back, so an event exactly at the bound
        // is left out.
        List<Motion> since = off(() -> repository.getEventsSince(new Date(1000L)));
        assertEquals(1, since.size());
        assertEquals(5000L, since.get(0).getDateTime());

        assertEquals(0, (int) off(() -> {
            repository.clearEvents();
            return repository.getAllEvents().size();
        }));
    }
}
