package app.indicator;

import android.os.Handler;
import android.view.View;

/**
 * Blinks an indicator view on the given handler's thread while the detector runs: every 500 ms
 * it shows or hides the view. The start and stop calls may come from any thread.
 */
public class KeepAwakeHelper {
    private static final long BLINK_MILLIS = 500;

    private final Handler handler;
    private volatile View indicator;
    private volatile boolean paused;

    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            View view = indicator;
            if (view == null || paused) {
                return;
            }
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            handler.postDelayed(this, BLINK_MILLIS);
        }
    };

    public KeepAwakeHelper(Handler handler) {
        this.handler = handler;
    }

    public void startIndicator(View view) {
        handler.removeCallbacks(blinkRunnable);
        indicator = view;
        handler.post(blinkRunnable);
    }

    public void stopIndicator(final View view) {
        handler.removeCallbacks(blinkRunnable);
        indicator = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(blinkRunnable);
    }

    /**
     * Blinking goes on if an indicator was started before the pause.
     */
    public void resume() {
        paused = false;
        if (indicator != null) {
            handler.removeCallbacks(blinkRunnable);
            handler.post(blinkRunnable);
        }
    }
}
