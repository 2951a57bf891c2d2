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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.drarivan.motiondetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentsTest {
    private AppCompatActivity activity;

    private TextView show(Fragment fragment) {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView().findViewById(R.id.detailsLabel);
    }

    @Test
    public void appInfoShowsItsTextFilledWithCopyrightAndEmail() {
        String text = show(new AppInfoFragment()).getText().toString();
        assertTrue(text.contains(activity.getString(R.string.app_copyright)));
        assertTrue(text.contains(activity.getString(R.string.app_email)));
        assertFalse(text.contains("%"));
    }

    @Test
    public void faceDetectorInfoShowsItsTextWithWorkingLinks() {
        TextView label = show(new FaceDetectorInfoFragment());
        assertFalse(label.getText().toString().contains("<a"));
        assertTrue(label.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) label.getText()).getSpans(0, label.getText().length(), URLSpan.class);
        assertEquals(2, links.length);

        links[0].onClick(label);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(links[0].getURL()), opened.getData());
        assertEquals("https://opencv.org/", links[0].getURL());
    }
}
