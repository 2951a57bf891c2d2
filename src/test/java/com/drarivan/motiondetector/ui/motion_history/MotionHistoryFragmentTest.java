/*
 * Robolectric tests for the motion history screen, whose list and detail panes are child fragments
 * of MotionHistoryFragment. Each test seeds MotionRepository on a worker thread, starts the
 * activity through AppScreens and opens the screen from the drawer. The screen loads on executors,
 * so await runs the main looper until a condition holds. tapHistory and back control when the
 * loaded result is delivered, which lets tests leave the screen while a query is still running.
 */
package com.drarivan.motiondetector.ui.motion_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigation;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.db.Motion;
import com.drarivan.motiondetector.db.MotionRepository;
import com.drarivan.motiondetector.ui.activity.ActivityStart;
import com.drarivan.motiondetector.ui.activity.AppScreens;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MotionHistoryFragmentTest {
    /**
     * Fixed once per test, so inserted timestamps and expected date strings share one base.
     */
    private final long now = System.currentTimeMillis();
    private final MotionRepository repository = MotionRepository.getInstance(RuntimeEnvironment.getApplication());
    private ActivityStart activity;
    private MotionHistoryFragment history;

    /** Room refuses the main thread: run the calls on a worker. */
    private static <T> T off(Callable<T> call) throws Exception {
        // Each call makes a new single-thread executor. get blocks until the call is done and
        // rethrows its failure wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** The screen loads on executors and posts back to the main thread: run the main looper until done. */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 300 rounds of 10 ms sleep and an idle looper, about 3 s. Unlike a plain loop,
        // the final assertTrue fails the test if the condition never holds.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private void start(Motion... events) throws Exception {
        off(() -> {
            // Clearing first makes the stored history exactly the given events.
            repository.clearEvents();
            for (Motion event : events) repository.insertEvent(event);
            return null;
        });
        // The activity starts only after seeding, so the screen's first load sees the events.
        activity = AppScreens.start();
    }

    private void open(Motion... events) throws Exception {
        start(events);
        history = (MotionHistoryFragment) AppScreens.fromDrawer(activity, R.id.motion_history_fragment);
    }

    private FragmentManager screens() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();
    }

    /** Taps the drawer's history item and runs only the navigation: the list's load is not shown yet. */
    private void tapHistory() {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.motion_history_fragment, 0);
        // Runs the fragment transactions but not the looper, so the list's posted result stays
        // queued.
        screens().executePendingTransactions();
    }

    /** Back while the screen's query result waits on the main looper, which then runs. */
    private void back() throws Exception {
        // The sleep gives the worker time to finish and post its result. Back removes the screen
        // first, and the idle then delivers that result to a screen that is gone.
        Thread.sleep(500);
        activity.onBackPressed();
        screens().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return ((MotionListFragment) history.getChildFragmentManager().findFragmentById(R.id.motionListFragment)).getListView();
    }

    private int count() {
        // -1 tells "no adapter yet" apart from an empty list; the clear check relies on a real 0.
        return list().getAdapter() == null ? -1 : list().getAdapter().getCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsLastDayNewestFirstAndMenuRefreshesLimitsAndClears() throws Exception {
        // Events from 1 s, 2 s and 2 days ago; the default last-day view shows the newest two. 0.5
        // is shown as "%50.00" and 0.05 as "%05.00", with two decimals and two integer digits.
        open(new Motion(now - 1000, 0.5f), new Motion(now - 2000, 0.05f),
                new Motion(now - 2 * 24 * 3600 * 1000L, 0.2f));
        await(() -> count() == 2);
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("%50.00", text(row, R.id.detectedPercentLabel));
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(now - 1000)), text(row, R.id.detectionDateLabel));
        assertEquals("%05.00", text(list().getAdapter().getView(1, null, list()), R.id.detectedPercentLabel));

        // Refresh shows all 3 events and last day goes back to 2. Clear empties the adapter at
        // once, with no await, while the stored events are removed later.
        shadowOf(activity).clickMenuItem(R.id.refreshOptionsMenuItem);
        await(() -> count() == 3);
        shadowOf(activity).clickMenuItem(R.id.lastDayOptionsMenuItem);
        await(() -> count() == 2);
        shadowOf(activity).clickMenuItem(R.id.clearOptionsMenuItem);
        assertEquals(0, count());
        await(() -> off(repository::getAllEvents).isEmpty());
    }

    @Test
    public void clearRightAfterOpeningEmptiesTheHistory() throws Exception {
        start(new Motion(now - 1000, 0.5f));
        tapHistory();
        shadowOf(activity).clickMenuItem(R.id.clearOptionsMenuItem);
        await(() -> off(repository::getAllEvents).isEmpty());
    }

    @Test
    public void leavingWhileTheListOrTheMenuQueryRunsDropsItsResult() throws Exception {
        start(new Motion(now - 1000, 0.5f));
        tapHistory();
        back();
        history = (MotionHistoryFragment) AppScreens.fromDrawer(activity, R.id.motion_history_fragment);
        await(() -> count() == 1);
        shadowOf(activity).clickMenuItem(R.id.refreshOptionsMenuItem);
        back();
        assertEquals(R.id.homeFragment, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void tappedEventShowsDetailWithThumbnailThatOpensThePicture() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "motion.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Motion withPicture = new Motion(now - 1000, 0.1234f);
        withPicture.uri = Uri.fromFile(picture).toString();
        open(withPicture, new Motion(now - 2000, 0.5f));
        await(() -> count() == 2);
        View detail = history.getChildFragmentManager().findFragmentById(R.id.motionDetailFragment).getView();
        ImageView thumbnail = detail.findViewById(R.id.motionThumbnailView);

        list().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("%12.34", text(detail, R.id.detectedPercentLabel));
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(now - 1000)), text(detail, R.id.detectionDateLabel));
        assertEquals(200, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        thumbnail.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(withPicture.uri, view.getDataString());
        assertEquals("image/*", view.getType());

        // Row 1 has no picture, so its thumbnail drawable holds no bitmap.
        list().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("%50.00", text(detail, R.id.detectedPercentLabel));
        assertNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }
}
