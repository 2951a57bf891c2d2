package theme;

import android.app.Activity;

import com.drarivan.motiondetector.R;

public abstract class ThemeHelper {
    /** Sets the app theme; call before setContentView. */
    public static void apply(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
