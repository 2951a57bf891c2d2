/*
 * Robolectric tests that open two info screens from the navigation drawer through AppScreens and
 * check the text of their detailsLabel view.
 */
package com.drarivan.motiondetector.ui.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.activity.ActivityStart;
import com.drarivan.motiondetector.ui.activity.AppScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentsTest {
    private ActivityStart activity;

    /** The screen from the drawer. */
    private TextView show(int drawerItem) {
        // show also sets activity, which the tests later use for string lookups and to read
        // started intents.
        activity = AppScreens.start();
        return AppScreens.fromDrawer(activity, drawerItem).requireView().findViewById(R.id.detailsLabel);
    }

    @Test
    public void appInfoShowsItsTextFilledWithCopyrightAndEmail() {
        String text = show(R.id.helpFragment).getText().toString();
        assertTrue(text.contains(activity.getString(R.string.app_copyright)));
        assertTrue(text.contains(activity.getString(R.string.app_email)));
        // No "%" left means every format placeholder in the text was filled in.
        assertFalse(text.contains("%"));
    }

    @Test
    public void faceDetectorInfoShowsItsTextWithWorkingLinks() {
        TextView label = show(R.id.face_detector_info_fragment);
        // No raw "<a" in the visible text shows the markup was parsed into spans. The
        // LinkMovementMethod is what makes those spans respond to taps, and exactly two links are
        // expected.
        assertFalse(label.getText().toString().contains("<a"));
        assertTrue(label.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) label.getText()).getSpans(0, label.getText().length(), URLSpan.class);
        assertEquals(2, links.length);

        // Clicking a span starts an ACTION_VIEW intent with the span's URL as its data. The first
        // link's URL is also pinned to a fixed address.
        links[0].onClick(label);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(links[0].getURL()), opened.getData());
        assertEquals("https://opencv.org/", links[0].getURL());
    }
}
