/*
 * Shows the details of one motion detection: its percentage, date-time and an image thumbnail. It
 * listens to two activity-scoped LiveData sources, the current motion status and the motion chosen
 * in the list, and updates from either rewrite the same two labels, but only a selection also
 * reloads the thumbnail. The thumbnail is decoded from the event's content URI, cropped and scaled
 * to a square, and made tappable to open the full image in an external viewer.
 */
package com.drarivan.motiondetector.ui.motion_history;

import app.motion.Logger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.db.Motion;

import motion.MotionStatusViewModel;
import motion.SelectedMotionViewModel;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;

public class MotionDetailFragment extends Fragment {

    private String param1Value;
    private String param2Value;
    ImageView thumbnailView;

    //onCreatenin argümanlarını al
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both parameter fields stay null.
        if (getArguments() != null) {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }

        // Activity scope lets this fragment share one status model with the other fragments of the
        // same activity.
        MotionStatusViewModel motionStatusViewModel = ViewModelProviders.of(getActivity()).get(MotionStatusViewModel.class);
        // The observer is tied to this fragment's lifecycle and only receives values once the
        // fragment is started, which is after onCreateView has built the view that getView
        // returns.
        motionStatusViewModel.getMotionStatus().observe(this, new Observer<Motion>() {
            @Override
            public void onChanged(Motion motionEvent) {
                Logger.warn("MotionDetailFragment", "Observer onChanged: data: " + motionEvent);
                TextView detectedPercentLabel = getView().findViewById(R.id.detectedPercentLabel);
                TextView detectionDateLabel = getView().findViewById(R.id.detectionDateLabel);

                if (detectedPercentLabel != null) {
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(2);
                    nf.setMinimumFractionDigits(2);
                    // Percent is a fraction: 0.1234 becomes 12.34 and is shown as %12.34, always
                    // with two decimals and the default locale's separator.
                    detectedPercentLabel.setText("%" + nf.format(motionEvent.getPercent()*100.0));
                }

                if (detectionDateLabel != null) {
                    // Date and time are formatted in the default locale's style.
                    DateFormat df = DateFormat.getDateTimeInstance();
                    detectionDateLabel.setText(df.format(motionEvent.getDateTime()));
                }
            }
        });

        // This is the same activity scope the list fragment uses when it sets the selection, which
        // is how a tap in the list reaches this observer.
        SelectedMotionViewModel selectedMotionViewModel = new ViewModelProvider(requireActivity()).get(SelectedMotionViewModel.class);
        selectedMotionViewModel.getSelectedMotion().observe(this, new Observer<Motion>() {
            @Override
            public void onChanged(Motion motionEntry) {
                Logger.warn("MotionDetailFragment", "Observer onChanged: data: " + motionEntry);
                TextView detectedPercentLabel = getView().findViewById(R.id.detectedPercentLabel);
                TextView detectionDateLabel = getView().findViewById(R.id.detectionDateLabel);

                if (detectedPercentLabel != null) {
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(2);
                    nf.setMinimumFractionDigits(2);
                    detectedPercentLabel.setText("%" + nf.format(motionEntry.percent * 100.0));
                }

                if (detectionDateLabel != null) {
                    DateFormat df = DateFormat.getDateTimeInstance();
                    detectionDateLabel.setText(df.format(motionEntry.dateTime));
                }

                // Only a selection refreshes the image; a status update leaves the previous
                // thumbnail in place.
                showThumbnail(motionEntry);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.motion_detail_fragment, container, false);
        // Kept as a field so showThumbnail can reach it; it is null until the view is created.
        thumbnailView = view.findViewById(R.id.motionThumbnailView);
        return view;
    }

    /**
     * Loads the event's image into thumbnailView, or clears both the image and its click handler
     * when there is no URI or loading fails, so an image from an earlier selection does not stay
     * next to a new event.
     */
    private void showThumbnail(final Motion selectedMotionEvent) {
        if (thumbnailView == null) {
            return;
        }

        Activity activity;
        // A missing or finishing activity cannot supply a content resolver or start the viewer, so
        // nothing is shown.
        if ((activity = getActivity()) == null || activity.isFinishing()) {
            return;
        }

        if (selectedMotionEvent.uri != null) {
            Bitmap bitmap = null;
            Bitmap thumb = null;
            // Square edge length is the integer resource times ten, for example a value of 20
            // gives a 200 by 200 thumbnail.
            int dimen = getResources().getInteger(R.integer.imgSize) * 10;

            Logger.warn("MotionDetailFragment", "THUMBSIZE: " + dimen);

            try {
                InputStream imageStream = activity.getContentResolver().openInputStream(Uri.parse(selectedMotionEvent.uri));
                // The full-size image is decoded first and only then reduced to the thumbnail.
                bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();

                // extractThumbnail centre-crops to the target's aspect before scaling, so a wide
                // image loses its sides instead of being squashed.
                thumb = ThumbnailUtils.extractThumbnail(bitmap, dimen, dimen);
                thumbnailView.setImageBitmap(thumb);
                thumbnailView.invalidate();
                // The listener captures this event, so a tap opens the image of the selection that
                // installed it.
                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Use a specific Intent to view the file
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(selectedMotionEvent.uri), "image/*");
                        try {
                            activity.startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger.error("MotionDetailFragment", "Activity not found" + ex);
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure to open, decode or scale leaves the view in the same state as an
                // event without an image.
                thumbnailView.setImageBitmap(null);
                thumbnailView.setOnClickListener(null);
                thumbnailView.invalidate();
                Logger.warning("MotionDetailFragment", " open failed: ENOENT (No such file or directory)");
                e.printStackTrace();
            }
        } else {
            thumbnailView.setImageBitmap(null);
            thumbnailView.setOnClickListener(null);
            thumbnailView.invalidate();
            Logger.debug("MotionDetailFragment", "icon.setImageBitmap(null)");
        }
    }

}
