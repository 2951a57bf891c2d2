package motion;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drarivan.motiondetector.db.Motion;

/**
 * Activity-scoped holder of the latest motion event, shown by MotionDetailFragment.
 */
public class MotionStatusViewModel extends ViewModel {
    private final MutableLiveData<Motion> motionStatus = new MutableLiveData<>();

    public MutableLiveData<Motion> getMotionStatus() {
        return motionStatus;
    }
}
