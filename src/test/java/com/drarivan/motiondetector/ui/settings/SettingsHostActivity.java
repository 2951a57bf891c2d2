package com.drarivan.motiondetector.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;

import com.drarivan.motiondetector.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * Test host: a navigation host whose graph starts at the screen under test and holds the alarm
 * screen under nav_motion_title_sel, as the app's graph does.
 */
public class SettingsHostActivity extends AppCompatActivity {
    static Class<? extends Fragment> startScreen;
    static final int START = 1;
    NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        NavHostFragment host = new NavHostFragment();
        getSupportFragmentManager().beginTransaction().add(container.getId(), host).setPrimaryNavigationFragment(host).commitNow();
        navController = host.getNavController();
        NavGraph graph = new NavGraph(navController.getNavigatorProvider().getNavigator(NavGraphNavigator.class));
        graph.addDestination(destination(START, startScreen.getName()));
        graph.addDestination(destination(R.id.nav_motion_title_sel, "com.drarivan.motiondetector.ui.settings.AlarmPrefFragment"));
        graph.setStartDestination(START);
        navController.setGraph(graph);
    }

    private FragmentNavigator.Destination destination(int id, String screen) {
        FragmentNavigator.Destination destination = navController.getNavigatorProvider().getNavigator(FragmentNavigator.class).createDestination();
        destination.setId(id);
        destination.setClassName(screen);
        return destination;
    }

    /** Opens the screen in a resumed host; the app/settings caches start afresh (they are process-wide). */
    static ActivityController<SettingsHostActivity> open(Class<? extends Fragment> screen) throws Exception {
        for (Class<?> settings : new Class<?>[]{app.settings.AlarmSettings.class, app.settings.DetectorSettings.class, app.settings.DeviceSettings.class}) {
            Field instance = settings.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        startScreen = screen;
        return Robolectric.buildActivity(SettingsHostActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T screen() {
        Fragment host = getSupportFragmentManager().getPrimaryNavigationFragment();
        return (T) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
