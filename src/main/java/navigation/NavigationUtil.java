package navigation;

import android.view.View;

import androidx.navigation.Navigation;

public class NavigationUtil {

    /**
     * The controller of the navigation host the view sits in, or null when it sits in none.
     */
    public static NavigationController findController(View view) {
        try {
            return new NavigationController(Navigation.findNavController(view));
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
