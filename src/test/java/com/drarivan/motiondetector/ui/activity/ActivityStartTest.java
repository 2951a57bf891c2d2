/*
 * Drives the launcher activity in Robolectric and checks what its drawer, overflow menu, home
 * buttons and billing handler do. The checks cover which destination the navigation controller
 * shows, which intents are started, and which dialogs and toasts appear. Each test gets a freshly
 * set-up activity and its NavController from launch. Drawer taps go through tapDrawerItem, which
 * opens the drawer, settles it by drawing frames, taps the item and settles again. Purchases are
 * fed in through the private purchaseManager field and home's state through interstitialAllowed,
 * so the tests depend on those field names and types.
 */
package com.drarivan.motiondetector.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.android.billingclient.api.Purchase;
import com.drarivan.motiondetector.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {
    private ActivityStart activity;
    private NavController navController;

    @Before
    public void launch() {
        // setup takes the activity through its start-up to a resumed, visible state. The idle runs
        // what that posted, so the nav host has its graph before the controller is looked up.
        activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        idle();
        navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    private static void idle() {
        // Runs every task already due on the paused main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapDrawerItem(int id) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle();
        // Fails early if the drawer did not open, so a later assertion about the item cannot pass
        // for the wrong reason.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // The menu dispatches the id to the NavigationView's selection listener, as a real tap on
        // the item would; flags 0 asks for nothing extra.
        navigationView.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** The drawer slides as the screen is drawn; the host draws no frames by itself. */
    private void settle() {
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so settle needs a window that has been
        // laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms give the drawer one simulated second. Drawing once per step is
        // what advances its slide.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(canvas);
        }
    }

    private Intent nextStarted() {
        // Each call takes the next intent the activity started and removes it from the queue, so a
        // second call returns the one after; null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void clickYes() {
        // Assumes the latest dialog is an AppCompat AlertDialog. The click runs the positive
        // listener, and idle lets whatever it posts run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String latestDialogMessage() {
        // Reads the standard message view that AlertDialog fills from its message text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensOnHomeWithDrawerVersionAndFab() {
        // The graph's start destination is home.
        assertEquals(R.id.homeFragment, navController.getCurrentDestination().getId());
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        TextView version = navigationView.getHeaderView(0).findViewById(R.id.nav_header_version_textview);
        // The header's version text is compared literally.
        assertEquals("v1.0", version.getText().toString());
        assertTrue(navigationView.getMenu().findItem(R.id.nav_about).isVisible());
        assertTrue(activity.findViewById(R.id.fab) != null);
        // Reselecting the current destination only closes the drawer.
        tapDrawerItem(R.id.homeFragment);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(R.id.homeFragment, navController.getCurrentDestination().getId());
        // Reselecting home started no activity either.
        assertEquals(null, nextStarted());
    }

    @Test
    public void drawerSharesRatesShowsAboutAndOpensGallery() {
        tapDrawerItem(R.id.nav_share_app);
        Intent chooser = nextStarted();
        // Share goes through a chooser that wraps the send intent. The send intent's text must
        // contain the app's store listing link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.drarivan.motiondetector"));
        // The overflow's copy of the drawer item does the same.
        shadowOf(activity).clickMenuItem(R.id.nav_share_app);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

        tapDrawerItem(R.id.nav_rate_app);
        // The rate item is checked only by a dialog being shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        tapDrawerItem(R.id.nav_about);
        // The about dialog's content text must include each of these string resources.
        TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.thermoAppInfoContentTextView);
        for (int id : new int[]{R.string.monitor_wifi_nsd, R.string.application_name, R.string.feature1,
                R.string.thermo_app_info_list_title, R.string.app_need, R.string.wifi_nsd,
                R.string.monitor_connected_devices}) {
            assertTrue(about.getText().toString().contains(activity.getString(id)));
        }

        tapDrawerItem(R.id.nav_gallery);
        // The gallery item starts a view of the internal images collection.
        assertEquals(Uri.parse("content://media/internal/images/media"), nextStarted().getData());

        tapDrawerItem(R.id.nav_service);
        // The service item starts the control panel activity, matched by the end of its class name
        // only.
        assertTrue(nextStarted().getComponent().getClassName().endsWith(".ServiceStarterActivity"));
    }

    @Test
    public void sendAndVisitBlogConfirmThenOpenThePageOrOfferToConnect() {
        // The developer page intent gets a resolvable handler in the package manager, and only the
        // data of the started intent is compared.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/developer?id=Example%20App%20Studio&hl=en"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        tapDrawerItem(R.id.nav_send);
        // Send first asks for confirmation. Yes then starts a view of the developer page.
        assertEquals(activity.getString(R.string.continue_to_developer_page), latestDialogMessage());
        clickYes();
        assertEquals(web.getData(), nextStarted().getData());

        tapDrawerItem(R.id.nav_visit_blog);
        assertEquals(activity.getString(R.string.continue_to_facebook), latestDialogMessage());
        clickYes();
        // Only the host of the blog link is checked.
        assertEquals("www.facebook.com", nextStarted().getData().getHost());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, confirming shows the not-connected toast and a second dialog.
        // Yes on that dialog opens Wi-Fi settings.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapDrawerItem(R.id.nav_send);
        clickYes();
        assertEquals(activity.getString(R.string.not_connected_to_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialogMessage().startsWith("You are not connected to internet"));
        clickYes();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void coffeeButtonIsUnavailableUnpaidAndAPurchaseShowsTheHotCoffee() throws Exception {
        // In the test host, the coffee button only toasts that billing is unavailable, and layout3
        // stays gone.
        activity.findViewById(R.id.button1).performClick();
        idle();
        assertEquals(activity.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.layout3).getVisibility());

        // A coffee purchase delivered through the purchase handler makes layout3 visible.
        buy("coffee");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout3).getVisibility());
    }

    /** The test's own purchase, bought just now. */
    private void buy(String product) throws Exception {
        // Reads the activity's private purchaseManager by reflection. Renaming it or changing its
        // type breaks this helper.
        Field field = ActivityStart.class.getDeclaredField("purchaseManager");
        field.setAccessible(true);
        // The Purchase is parsed from JSON holding the product id, purchase state 1, a token and
        // the current time, with an empty signature.
        Purchase purchase = new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":1,\"purchaseToken\":\"t\","
                + "\"purchaseTime\":" + System.currentTimeMillis() + "}", "");
        ((MainViewController) field.get(activity)).getPurchaseUpdateHandler()
                .onPurchasesUpdated(Collections.singletonList(purchase));
        // Lets the UI updates the handler posts run.
        idle();
    }

    @Test
    public void theDetectorAskedForWithoutWifiOpensWhenWifiConnects() throws Exception {
        // Buying wifi_nsd is what lets the publisher preference take effect; the last test shows
        // the unpaid case.
        buy("wifi_nsd");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.is_wifi_nsd_publisher), true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, the Camera1 tap shows a dialog. The test answers negative on it, then
        // yes on the next dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.button4).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        clickYes();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast, sent once a connected Wi-Fi network is active, is what makes
        // the detector open.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        idle();
        android.os.Bundle detector = navController.getBackStackEntry(R.id.preview_fragment).getArguments();
        // The detector's arguments must carry CAMERA_API 1 for this button and the publisher flag
        // set.
        assertTrue(detector.getInt("CAMERA_API") == 1 && detector.getBoolean("is_wifi_nsd_publisher"));
    }

    @Test
    public void cameraButtonsAndFabOpenTheDetectorAndItsReturnAllowsOneInterstitial() throws Exception {
        activity.findViewById(R.id.button4).performClick();
        idle();
        // button4 opens the detector with CAMERA_API 1.
        assertEquals(R.id.preview_fragment, navController.getCurrentDestination().getId());
        assertEquals(1, navController.getBackStackEntry(R.id.preview_fragment).getArguments().getInt("CAMERA_API"));
        navController.popBackStack();
        idle();
        // After returning from the detector, home's private interstitialAllowed must be true.
        // Reading it by reflection ties the test to that field name.
        Field allowed = com.drarivan.motiondetector.ui.home.HomeFragment.class.getDeclaredField("interstitialAllowed");
        allowed.setAccessible(true);
        // The nav host's primary navigation fragment is the screen on display, here home.
        Object home = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue((Boolean) allowed.get(home));

        // Unpaid, the Wi-Fi publisher stays off even when the user has switched it on.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.is_wifi_nsd_publisher), true).commit();
        for (int id : new int[]{R.id.button3, R.id.fab}) {
            activity.findViewById(id).performClick();
            idle();
            assertEquals(R.id.preview_fragment, navController.getCurrentDestination().getId());
            // Unpaid, the key is absent from the arguments rather than set to false.
            assertFalse(navController.getBackStackEntry(R.id.preview_fragment).getArguments()
                    .containsKey("is_wifi_nsd_publisher"));
            navController.popBackStack();
            idle();
        }
    }
}
