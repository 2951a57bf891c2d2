/*
 * Robolectric tests of the resolution preview screen. The setup writes a half-black, half-grey
 * 48x48 frame for the camera, stores resolution 8, starts the app and opens the preview from the
 * drawer. One test waits for the block-mean image and checks its size, its pixel values and the
 * empty warning. The other sets the resolution to 4 through the settings fragment and checks that
 * the warning appears.
 */
package com.drarivan.motiondetector.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.activity.ActivityStart;
import com.drarivan.motiondetector.ui.activity.AppScreens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ResolutionCameraPreviewFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityStart activity;

    /**
     * The stand-in camera shows a 48x48 frame, black on its top half and grey 200 below (mirroring keeps that);
     * resolution 8 is set and the drawer opens the preview.
     */
    @Before
    public void openPreviewFromDrawer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Bitmap frame = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 200, 200));
        // setPixel takes the column first, and x here is the row, so rows 0 to 23 (the top half)
        // turn black.
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 48; y++) {
                frame.setPixel(y, x, Color.BLACK);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "frame.png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Points the camera.frames.dir system property at the folder that holds frame.png.
        System.setProperty("camera.frames.dir", folder.getRoot().getPath());
        // commit writes synchronously, so the screen reads "8" when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.key_resolution), "8").commit();
        activity = AppScreens.start();
        AppScreens.fromDrawer(activity, R.id.resolution_preview_fragment);
    }

    @Test
    public void showsTheBlockMeanImageAtTheSetResolution() throws Exception {
        ImageView image = activity.findViewById(R.id.changedScene);
        // The image is set later, so the loop idles the main looper for up to 100 x 20 ms = 2
        // seconds until a drawable appears.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap mean = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // At resolution 8, a 48x48 frame becomes 8x8, and each cell is the mean of a 6x6 block.
        assertEquals(8, mean.getWidth());
        assertEquals(8, mean.getHeight());
        // Row 3 averages source rows 18 to 23, all black, giving 0; row 4 averages rows 24 to 29,
        // all grey, giving 200.
        assertEquals(0, Color.red(mean.getPixel(4, 3)));
        assertEquals(200, Color.red(mean.getPixel(4, 4)));
        // Resolution 8 shows no warning.
        assertEquals("", ((TextView) activity.findViewById(R.id.optimalText)).getText().toString());
    }

    @Test
    public void warnsWhenTheResolutionIsSetToFourOrLess() {
        Fragment screen = AppScreens.screen(activity);
        // The settings fragment is a child of the screen, placed in preview_layout.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.getChildFragmentManager()
                .findFragmentById(R.id.preview_layout);
        ListPreference resolution = settings.findPreference(activity.getString(R.string.key_resolution));
        resolution.setValue("4");
        // The text is read right after setValue, so the change is expected to update the warning
        // at once.
        assertEquals(activity.getString(R.string.resolution_optimal_warning),
                ((TextView) activity.findViewById(R.id.optimalText)).getText().toString());
    }
}
