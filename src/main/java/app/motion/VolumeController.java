/*
 * Runs a looper thread that owns a MediaPlayer and changes its volume and playback in response to
 * messages. The public methods only post messages, so all player calls happen on this thread in
 * arrival order. The thread must be started, and its handler created, before messages are
 * accepted; earlier calls are dropped with at most a log line. A target-volume request starts a
 * chain of delayed steps, each easing the volume part of the way toward the target every 250 ms,
 * and a stop message releases the player and ends the loop.
 */
package app.motion;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class VolumeController extends Thread {
    /**
     * Volatile because it is set on the constructing thread and read on the looper thread.
     */
    private volatile MediaPlayer player = null;
    /**
     * Touched only on the looper thread once it runs, so it needs no locking.
     */
    private float currentVolume = 0.0f;
    private float targetVolume = 0.0f;
    /**
     * Volatile because run() assigns it on the worker thread while the public methods read it from
     * callers' threads. It stays null until run() reaches that point.
     */
    private volatile Handler handler;
    /**
     * While true, the player stays at zero volume but currentVolume keeps stepping, so unmuting
     * jumps to the level reached meanwhile.
     */
    private boolean silenced;

    /**
     * Sent as ordinals and decoded with values() in handleMessage, so the codes depend only on
     * this declaration order.
     */
    public enum VolumeMessage {
        MSG_PAUSE,
        MSG_RESUME,
        MSG_SET_TARGET_VOLUME,
        MSG_PLAY_FULL,
        MSG_STOP_LOOPER,
        MSG_GO_ON,
        MSG_MUTE,
        MSG_UNMUTE
    }

    public VolumeController(MediaPlayer tPlayer) {
        super("VolumeControllerThread");
        Logger.d("VolumeControllerThread", "VolumeControllerThread constr");
        player = tPlayer;
    }

    private void startFullAlarm() {
        // Jumps straight to full volume; while muted the volume is kept for the unmute but not
        // applied, and playback is not started.
        Logger.d("VolumeControllerThread", "in myPlayFullAlarm");
        currentVolume = 1.0f;
        targetVolume = 1.0f;
        if (!silenced)
            player.setVolume(currentVolume, currentVolume);
        if (!silenced && player.isPlaying() == false) {
            Logger.d("VolumeControllerThread", "!mMediaPlayer.isPlaying() and will be started");
            player.start();
            // Looping is set after start, so playback repeats until it is paused or stopped.
            player.setLooping(true);
        }

    }

    private void releasePlayer() {
        Logger.v("VolumeControllerThread", "in myStop");
        // Nulling the field after release makes a second call skip the release.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    // Moves the volume one step toward the target; lowering is slower than raising
    private void stepVolume(float target) {
        float factor;
        if (currentVolume > target)
            factor = 0.95f;
        else
            factor = 0.9f;
        // Exponential easing: from 0 toward 1 with factor 0.9 the volume goes 0.1, 0.19, 0.271.
        // From 1 toward 0 with factor 0.95 it goes 0.95, 0.9025. The gap shrinks by the factor
        // each step, so the target is approached but never reached exactly.
        currentVolume = (float) (currentVolume * factor + target * (1.0 - factor));
        if (!silenced)
            player.setVolume(currentVolume, currentVolume);

    }

    public void pausePlaying() {
        Logger.d("VolumeControllerThread", "pausePlaying");
        if (handler == null) {
            Logger.e("VolumeControllerThread", "cannot send message MSG_SET_TARGET_VOLUME");
        }
        if (handler != null) {
            // The pause itself runs later, on the looper thread.
            handler.sendEmptyMessage(VolumeMessage.MSG_PAUSE.ordinal());
        }
    }

    public void playFullAlarm() {
        Logger.d("VolumeControllerThread", "in playFullAlarm");
        if (handler != null) {
            handler.sendEmptyMessage(VolumeMessage.MSG_PLAY_FULL.ordinal());
            Logger.d("VolumeControllerThread", "sent message MSG_PLAY_FULL");
        } else {
            Logger.e("VolumeControllerThread", "CANNOT sent message MSG_PLAY_FULL");
        }

    }

    public void stopLooper() {
        if (handler == null) {
            Logger.e("VolumeControllerThread", "cannot send message MSG_STOP_LOOPER");
        }
        if (handler != null) {
            handler.sendEmptyMessage(VolumeMessage.MSG_STOP_LOOPER.ordinal());
        }
    }

    public void resumePlaying() {
        Logger.d("VolumeControllerThread", "resumePlaying");
        if (handler != null) handler.sendEmptyMessage(VolumeMessage.MSG_RESUME.ordinal());
    }

    public void setPhoneSilent(boolean silent) {
        Logger.d("VolumeControllerThread", "in setPhoneSilent: " + silent);
        if (handler != null) {
            if (silent)
                handler.sendEmptyMessage(VolumeMessage.MSG_MUTE.ordinal());
            else
                handler.sendEmptyMessage(VolumeMessage.MSG_UNMUTE.ordinal());
        }
    }

    public void setTargetVolume(float target) {
        if (handler == null) {
            Logger.e("VolumeControllerThread", "cannot send message MSG_SET_TARGET_VOLUME");
            return;
        }
        // Only the upper bound is clamped: 1.5 becomes 1.0. The value travels in the message
        // bundle under "target".
        if (target > 1.0)
            target = 1.0f;
        Message msg = Message.obtain();
        msg.what = VolumeMessage.MSG_SET_TARGET_VOLUME.ordinal();
        msg.getData().putFloat("target", target);
        handler.sendMessage(msg);
    }

    @Override
    public void run() {
        Logger.d("VolumeControllerThread", "in VolumeControllerThread::run()");
        // prepare must come before the Handler is built, so that the no-argument Handler binds to
        // this thread's looper.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (VolumeMessage.values()[msg.what]) {
                    case MSG_MUTE: {
                        silenced = true;
                        player.setVolume(0, 0);
                    }
                    break;
                    case MSG_PAUSE: {
                        //very important to pause only of isPlaying
                        if (player != null && player.isPlaying())
                            player.pause();
                    }
                    break;
                    case MSG_PLAY_FULL: {
                        startFullAlarm();
                    }
                    break;
                    case MSG_RESUME: {
                        // Resume restarts from silence: the volume is reset to 0 so that a later
                        // target request fades it in. A player that is already playing is left
                        // untouched.
                        if (player.isPlaying() == false) {
                            Logger.e("VolumeControllerThread", "not playing so Im starting again");
                            currentVolume = 0f;
                            targetVolume = 0f;
                            player.setVolume(currentVolume, currentVolume);
                            player.start();
                            player.setLooping(true);
                        }
                    }
                    break;
                    case MSG_SET_TARGET_VOLUME: {
                        // One step is taken at once, then GO_ON messages continue every 250 ms.
                        // GO_ON messages still pending from an earlier request are not removed.
                        if (msg.getData() != null) {
                            targetVolume = msg.getData().getFloat("target");
                            stepVolume(targetVolume);
                            sendEmptyMessageDelayed(VolumeMessage.MSG_GO_ON.ordinal(), 250);
                        }
                    }
                    break;
                    case MSG_STOP_LOOPER: {
                        // The player is released before quitting. quit drops any messages still
                        // queued, so anything posted after stopLooper is not processed.
                        releasePlayer();
                        Looper.myLooper().quit();
                    }
                    break;
                    case MSG_GO_ON: {
                        stepVolume(targetVolume);
                        // Stops once within 0.001 of the target. From 0 to 1 at factor 0.9 the gap
                        // is 0.9^n, which falls below 0.001 after 66 steps, about 16 seconds. From
                        // 1 to 0 at factor 0.95 it takes 135 steps, about 33.5 seconds.
                        if (Math.abs(targetVolume - currentVolume) > 0.001) {
                            sendEmptyMessageDelayed(VolumeMessage.MSG_GO_ON.ordinal(), 250);
                        }
                    }
                    break;
                    case MSG_UNMUTE: {
                        silenced = false;
                        // Restores the level that stepping reached while muted.
                        player.setVolume(currentVolume, currentVolume);
                    }
                    break;
                    default: {
                    }
                    break;
                }
            }
        };
        // Blocks here dispatching messages until MSG_STOP_LOOPER quits the looper.
        Looper.loop();
        Logger.d("VolumeControllerThread", "reach this line ?");
    }
}
