package motion;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drarivan.motiondetector.db.MotionEvent2;

/**
 * Activity-scoped holder of the latest motion event, shown by MotionDetailFragment.
 */
public class MotionStatusViewModel extends ViewModel {
    private final MutableLiveData<MotionEvent2> motionStatus = new MutableLiveData<>();

    public MutableLiveData<MotionEvent2> getMotionStatus() {
        return motionStatus;
    }
}
