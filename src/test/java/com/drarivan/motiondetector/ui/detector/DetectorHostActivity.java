package com.drarivan.motiondetector.ui.detector;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.drarivan.motiondetector.R;

/**
 * Hosts the detector screen in tests until the navigation graph holds it: the app's theme and a
 * navigation controller that records where the screen navigates to.
 */
public class DetectorHostActivity extends AppCompatActivity {
    static final int CONTENT_ID = 0x10203;
    int navigatedTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(CONTENT_ID);
        setContentView(root);
        Navigation.setViewNavController(root, new NavController(this) {
            @Override
            public void navigate(int resId) {
                navigatedTo = resId;
            }
        });
    }
}
