/*
 * Robolectric tests for the gallery screen, reached from the home screen's button and fed by a
 * fake provider registered under the "media" authority in place of MediaStore. Each test seeds
 * JPEG files and table rows, opens the gallery, then polls the main looper with idleUntil while
 * the gallery's loading runs on a worker thread. The tests cover newest-first paging limited to
 * StoragePaths.baseDirectory, sharing through a chooser, confirmed deletion with a media rescan,
 * leaving while the query is blocked, and the empty state. The activity and NavController fields
 * are set only by openGallery, so every test calls it before using them.
 */
package com.drarivan.motiondetector.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager2.widget.ViewPager2;

import app.motion.StoragePaths;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.activity.ActivityStart;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {
    /** MediaStore's images table, as far as the gallery reads it. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * An in-memory SQLite database, so each provider instance starts empty and nothing
         * survives the test.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // onCreate runs when setUp's create("media") is called, so the table exists before any
            // test adds rows.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)");
            return true;
        }

        /**
         * The URI is ignored, so every query reads the same table. The method is synchronized on
         * the provider, which lets a test that holds the provider's monitor stall the gallery's
         * query until it lets go.
         */
        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
        }

        /**
         * Writes a real 4x4 JPEG so the file exists on disk, which the delete test checks, then
         * adds its row. insert returns the rowid, which the INTEGER PRIMARY KEY _id column
         * aliases, and tests use it for page tags and share URIs.
         */
        long add(File file, long dateAdded) throws Exception {
            // Creates the directory so the stream can open; the result is not checked.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues values = new ContentValues();
            values.put("_data", file.getPath());
            values.put("date_added", dateAdded);
            return db.insert("images", null, values);
        }

        /**
         * These return null or 0, so calls to them leave the table unchanged.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private FakeMediaStore mediaStore;
    private ActivityStart activity;
    private NavController navController;

    @Before
    public void setUp() {
        // A new provider per test gives every test an empty images table.
        mediaStore = Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
    }

    /** Home's gallery button. */
    private GalleryFragment openGallery() {
        activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // Runs the work that activity setup posted, so the navigation host is ready before its
        // controller is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        // The new destination appears only once the fragment transaction runs, hence the wait
        // until the host's primary navigation fragment is a GalleryFragment.
        activity.findViewById(R.id.button2).performClick();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        idleUntil(() -> host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof GalleryFragment);
        return (GalleryFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void idleUntil(BooleanSupplier done) {
        // 2000 rounds of 20 ms looper time plus 5 ms of real sleep each, so at least about 10 s of
        // real time before giving up.
        idleUntil(done, 2000);
    }

    /** Loading runs on a worker thread: a busy machine needs more rounds than an idle one. */
    private static void idleUntil(BooleanSupplier done, int rounds) {
        // The condition is checked before each round, so an already met condition costs no rounds.
        // When the rounds run out the loop just ends, and the caller's assertions report the
        // failure. Callers pass () -> false to get a fixed wait.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            // idleFor advances the looper clock and runs delayed main-thread tasks. The real sleep
            // gives the worker thread time to finish its query.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static View view(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    /** The page fragment the pager shows for a MediaStore id (FragmentStateAdapter tags it "f" + id). */
    private static String shownFile(GalleryFragment gallery, long id) {
        // If the tag never appears, the lookup below yields null and the next line throws, which
        // fails the test.
        idleUntil(() -> gallery.getChildFragmentManager().findFragmentByTag("f" + id) != null);
        MediaPreviewFragment page = (MediaPreviewFragment) gallery.getChildFragmentManager().findFragmentByTag("f" + id);
        return page.requireArguments().getString("file_name");
    }

    @Test
    public void pagesThroughTheSavedPicturesNewestFirst() throws Exception {
        File older = new File(StoragePaths.baseDirectory, "older.jpg");
        File newer = new File(StoragePaths.baseDirectory, "newer.jpg");
        long olderId = mediaStore.add(older, 100);
        long newerId = mediaStore.add(newer, 200);
        mediaStore.add(new File(StoragePaths.baseDirectory.getParentFile(), "other-app.jpg"), 300);

        GalleryFragment gallery = openGallery();
        // An enabled nextButton is taken as the sign that loading has finished.
        idleUntil(() -> view(gallery, R.id.nextButton).isEnabled());
        ViewPager2 pager = (ViewPager2) view(gallery, R.id.viewPager);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(newer.getAbsolutePath(), shownFile(gallery, newerId));
        // Without smooth scrolling, position 1's page is created on the next looper rounds, which
        // shownFile waits for.
        pager.setCurrentItem(1, false);
        assertEquals(older.getAbsolutePath(), shownFile(gallery, olderId));
    }

    @Test
    public void shareOffersTheCurrentPictureInAChooser() throws Exception {
        long id = mediaStore.add(new File(StoragePaths.baseDirectory, "shared.jpg"), 100);
        GalleryFragment gallery = openGallery();
        idleUntil(() -> view(gallery, R.id.menuButton).isEnabled());

        view(gallery, R.id.menuButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksDeletesRescansAndLeavesWhenNoneIsLeft() throws Exception {
        File older = new File(StoragePaths.baseDirectory, "first.jpg");
        File newer = new File(StoragePaths.baseDirectory, "second.jpg");
        long olderId = mediaStore.add(older, 100);
        mediaStore.add(newer, 200);
        GalleryFragment gallery = openGallery();
        // Also waits for both rows, not just for the button.
        idleUntil(() -> view(gallery, R.id.nextButton).isEnabled()
                && ((ViewPager2) view(gallery, R.id.viewPager)).getAdapter().getItemCount() == 2);

        view(gallery, R.id.nextButton).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(newer.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newer.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(newer.getAbsolutePath()));
        assertEquals(R.id.nav_gallery, navController.getCurrentDestination().getId());
        assertEquals(older.getAbsolutePath(), shownFile(gallery, olderId));

        // Second round on the only picture left. The dialog is confirmed directly, and leaving the
        // gallery is checked once the looper is idle.
        view(gallery, R.id.nextButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(older.exists());
        assertEquals(R.id.homeFragment, navController.getCurrentDestination().getId());
    }

    @Test
    public void leavingBeforeThePicturesLoadKeepsThemForTheReturnWithoutACrash() throws Exception {
        // Main-looper tasks run on the test thread, so its uncaught-exception handler collects any
        // exception they throw.
        List<Throwable> crashes = new ArrayList<>(); // what would end the app on a device
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        mediaStore.add(new File(StoragePaths.baseDirectory, "late.jpg"), 100);
        GalleryFragment gallery;
        // Holding the provider's monitor blocks the gallery's synchronized query, so the gallery
        // is left for settings before its load can finish.
        synchronized (mediaStore) { // the query waits until the gallery is left
            gallery = openGallery();
            navController.navigate(R.id.nav_settings);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A fixed 100 rounds let the released query finish and post its result while the gallery
        // is off screen.
        idleUntil(() -> false, 100);
        navController.popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        // The handler is cleared before the assertions, so a failing assertion is not swallowed
        // into the list.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // A count of 1 on the rebuilt view shows that the result loaded in the background was kept
        // for the return.
        assertEquals(1, ((ViewPager2) view(gallery, R.id.viewPager)).getAdapter().getItemCount());
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void withoutPicturesTheButtonsStayOffAndBackLeaves() {
        GalleryFragment gallery = openGallery();
        // With no pictures no button becomes enabled to wait for, so a fixed 300 rounds stands in
        // for the load's end.
        idleUntil(() -> false, 300);
        assertEquals(0, ((ViewPager2) view(gallery, R.id.viewPager)).getAdapter().getItemCount());
        assertFalse(view(gallery, R.id.nextButton).isEnabled());
        assertFalse(view(gallery, R.id.menuButton).isEnabled());

        view(gallery, R.id.backButton).performClick();
        assertEquals(R.id.homeFragment, navController.getCurrentDestination().getId());
    }
}
