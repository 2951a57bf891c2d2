package animation;

import android.os.Handler;
import android.view.View;

/**
 * Blinks the attached view on the handler's thread while the detector runs: every 500 ms it shows
 * or hides the view. stop leaves the view hidden.
 */
public class StateAnimator {
    private final Handler handler;
    private View view;

    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            handler.postDelayed(this, 500);
        }
    };

    public StateAnimator(Handler handler) {
        this.handler = handler;
    }

    public void attachTo(View view) {
        this.view = view;
    }

    public void start() {
        handler.removeCallbacks(blinkRunnable);
        handler.post(blinkRunnable);
    }

    public void stop() {
        handler.removeCallbacks(blinkRunnable);
        view.setVisibility(View.INVISIBLE);
    }
}
