package motion;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drarivan.motiondetector.db.Motion;

/**
 * Activity-scoped holder of the motion event chosen in the history list.
 */
public class SelectedMotionViewModel extends ViewModel {
    private final MutableLiveData<Motion> selectedMotion = new MutableLiveData<>();

    public MutableLiveData<Motion> getSelectedMotion() {
        return selectedMotion;
    }
}
