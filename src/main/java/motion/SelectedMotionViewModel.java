package motion;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drarivan.motiondetector.db.MotionEvent2;

/**
 * Activity-scoped holder of the motion event chosen in the history list.
 */
public class SelectedMotionViewModel extends ViewModel {
    private final MutableLiveData<MotionEvent2> selectedMotion = new MutableLiveData<>();

    public MutableLiveData<MotionEvent2> getSelectedMotion() {
        return selectedMotion;
    }
}
