package com.drarivan.motiondetector.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.drarivan.motiondetector.R;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** What the screen tests share: fresh settings, and a screen reached from ActivityStart's drawer. */
public final class AppScreens {
    private AppScreens() {
    }

    /** The app/settings caches are process-wide singletons: each test starts them on its own application. */
    public static void freshSettings() throws Exception {
        for (Class<?> settings : new Class<?>[]{app.settings.AlarmSettings.class, app.settings.DetectorSettings.class, app.settings.DeviceSettings.class}) {
            Field instance = settings.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Launches ActivityStart and lets it settle. */
    public static ActivityStart start() {
        ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the drawer item and returns the screen it opens. */
    public static Fragment fromDrawer(ActivityStart activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return screen(activity);
    }

    /** The screen the navigation host shows. */
    public static Fragment screen(ActivityStart activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
