/*
 * Lists motion detections from the last day and publishes the tapped entry to the activity-scoped
 * selection model that the detail screen observes. Loading runs on a shared background executor
 * once the view exists, then posts back to the UI thread to install a custom adapter over the
 * loaded list. After that, clearItems and replaceItems edit that list in place, which lets the
 * parent history screen change what is shown. Each row shows a date and a percentage and, when the
 * event has an image, a link that also selects it.
 */
package com.drarivan.motiondetector.ui.motion_history;

import app.motion.Logger;
import app.motion.ToastFactory;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.db.Motion;
import com.drarivan.motiondetector.db.MotionRepository;

import motion.SelectedMotionViewModel;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MotionListFragment extends ListFragment {
    /**
     * clearItems and replaceItems change this list in place and then notify the adapter, so they
     * require the adapter created in onViewCreated to hold this same list. Before the initial load
     * has installed that adapter there is none to notify.
     */
    private List items = new ArrayList();
    /** One worker for every list's load, so no thread is left behind per view. */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Builds one row per motion event from the list passed to ArrayAdapter, so edits to that list
     * appear once notifyDataSetChanged is called.
     */
    private class MotionEntryAdapter extends ArrayAdapter {
        private List entries;

        public MotionEntryAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            // entries is the very list object the caller passed, which is what lets in-place edits
            // to items reach the rows.
            entries = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A non-null convertView is a recycled row; reusing it saves inflating a layout per
            // row, but every label must then be reset, which is why the link label is set in both
            // branches below.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.layout_motion_entry_list_item, null);
            }

            final Motion event = (Motion) entries.get(position);
            if (event != null) {
                TextView dateLabel = view.findViewById(R.id.detectionDateLabel);

                if (dateLabel != null) {
                    DateFormat df = DateFormat.getDateTimeInstance();
                    // dateTime is wrapped in a Date, so it is read as milliseconds since the
                    // epoch.
                    dateLabel.setText(df.format(new Date(event.dateTime)));
                }

                TextView percentLabel = view.findViewById(R.id.detectedPercentLabel);

                if (percentLabel != null) {
                    NumberFormat nf = NumberFormat.getInstance();
                    // Two minimum integer digits pad small values: a percent of 0.05 gives 5.0,
                    // shown as %05.00, while 0.5 shows as %50.00.
                    nf.setMinimumIntegerDigits(2);
                    nf.setMaximumFractionDigits(2);
                    nf.setMinimumFractionDigits(2);
                    percentLabel.setText("%" + nf.format(event.percent * 100.0));
                }

                if (event.uri != null) {
                    // Tapping the link publishes this event as the selection, with the same effect
                    // as tapping the row.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            SelectedMotionViewModel viewModel = new ViewModelProvider(requireActivity()).get(SelectedMotionViewModel.class);
                            viewModel.getSelectedMotion().setValue(event);
                        }
                    };

                    final SpannableString imageLinkTextSpannableText = new SpannableString(getString(R.string.show_image_button_text));
                    // The span covers the whole label text, so a tap anywhere on it triggers the
                    // link.
                    imageLinkTextSpannableText.setSpan(clickableSpan, 0, imageLinkTextSpannableText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    TextView textView = view.findViewById(R.id.imageLinkLabel);
                    textView.setText(imageLinkTextSpannableText);
                    // The movement method is what routes taps to the ClickableSpan.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    TextView textView = view.findViewById(R.id.imageLinkLabel);
                    textView.setText("");
                }
            }

            return view;
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.GRAY);

        // show data in list; the load and its result use the view's context and post through the
        // view, so they need no attached fragment when the screen is left before the load ends.
        executor.execute(new Runnable() {
            public void run() {
                // The window reaches one calendar day back from now, for example a load at 10:00
                // shows events since 10:00 the previous day.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -1);

                // invoke the database
                items = MotionRepository.getInstance(view.getContext()).getEventsSince(cal.getTime());

                // The repository result has just replaced the items field, so the adapter built
                // here wraps that new list, and later clearItems and replaceItems edit it.
                view.post(new Runnable() {
                    public void run() {
                        // operation has succeeded, now update the UI
                        // where the list is being displayed if any
                        setListAdapter(new MotionEntryAdapter(view.getContext(), R.layout.layout_motion_entry_list_item, items));
                        // An empty result still installs an adapter, so later replaceItems calls
                        // have one to notify; the toast only tells the user that nothing was
                        // found.
                        if (items.isEmpty()) {
                            ToastFactory.createToast(view.getContext(), R.string.no_detection_data_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Logger.debug("MotionListFragment", "onListItemClick " + position);
        // The adapter holds the same list as items, so the position matches the row that was
        // shown.
        Motion item = (Motion)getListAdapter().getItem(position);
        SelectedMotionViewModel viewModel = new ViewModelProvider(requireActivity()).get(SelectedMotionViewModel.class);
        viewModel.getSelectedMotion().setValue(item);
    }

    /**
     * The history screen calls this together with its background database clear, so the list
     * empties without waiting for that clear to finish.
     */
    public void clearItems() {
        items.clear();
        if (getListAdapter() != null)
            ((MotionEntryAdapter)getListAdapter()).notifyDataSetChanged();
    }

    /**
     * events must be a different list object from items, since items is cleared before the copy;
     * copying instead of swapping the reference keeps the adapter on the list it displays.
     */
    public void replaceItems(List events) {
        items.clear();
        items.addAll(events);
        if (getListAdapter() != null)
            ((MotionEntryAdapter)getListAdapter()).notifyDataSetChanged();
    }
}
