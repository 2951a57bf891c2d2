package navigation;

import androidx.navigation.NavController;

/**
 * The navigation a settings screen needs: going to a destination of the app's navigation graph.
 */
public class NavigationController {
    private final NavController navController;

    NavigationController(NavController navController) {
        this.navController = navController;
    }

    public void navigate(int destinationId) {
        navController.navigate(destinationId);
    }
}
