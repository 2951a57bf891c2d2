package com.drarivan.motiondetector.ui.motion_history;

import app.motion.Logger;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.db.MotionRepository;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Hosts MotionListFragment as a child fragment and drives it from the options menu: show all, show
 * the last day, or clear.
 */
public class MotionHistoryFragment extends Fragment {
    /** One worker for the screen's database calls, so they run in the order asked and no thread is left per call. */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.warn("MotionHistoryFragment", "onCreateOptionsMenu");
        inflater.inflate(R.menu.motion_history_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        Logger.debug("MotionHistoryFragment", "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_motion_history, container, false);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.warn("MotionHistoryFragment", "onOptionsItemSelected, item: " + item);
        // The workers below use the activity taken here, as this screen may be gone when they end.
        final Activity activity = requireActivity();

        if (item.getItemId() == R.id.refreshOptionsMenuItem) {
            // Database queries run on the screen's single-thread executor to keep them off the main
            // thread. The results are applied back on the UI thread because the list adapter may
            // only be touched there.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final List events = MotionRepository.getInstance(activity).getAllEvents();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The child list fragment may not exist yet, or this screen may be gone,
                            // in which case the result is dropped.
                            if (!isAdded())
                                return;
                            MotionListFragment fragment = (MotionListFragment)getChildFragmentManager().findFragmentById(R.id.motionListFragment);
                            if (fragment != null) {
                                fragment.replaceItems(events);
                            }
                        }
                    });
                }
            });
            return true;
        } else if (item.getItemId() == R.id.lastDayOptionsMenuItem) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Calendar cal = Calendar.getInstance();
                    // Goes back one calendar day from now, e.g. 10:00 today becomes 10:00
                    // yesterday.
                    cal.add(Calendar.DATE, -1);
                    final List events = MotionRepository.getInstance(activity).getEventsSince(cal.getTime());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            MotionListFragment fragment = (MotionListFragment)getChildFragmentManager().findFragmentById(R.id.motionListFragment);
                            if (fragment != null) {
                                fragment.replaceItems(events);
                            }
                        }
                    });
                }
            });
            return true;
        } else if (item.getItemId() == R.id.clearOptionsMenuItem) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The delete runs in the background, while the list below is emptied at once
                    // without waiting for it to finish.
                    MotionRepository.getInstance(activity).clearEvents();
                }
            });

            MotionListFragment fragment = (MotionListFragment)getChildFragmentManager().findFragmentById(R.id.motionListFragment);
            if (fragment != null) {
                fragment.clearItems();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
