/*
 * Adds up how long the app has been in use across sessions, in milliseconds, stored in the
 * "AppRunningDurationKeeper" preferences. loadTotalUseDuration must run before the first save;
 * otherwise the stored total is overwritten by a sum that starts from 0. startSession marks the
 * moment the next save measures from.
 */
package com.drarivan.motiondetector.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public abstract class UseDurationKeeper {
    private static long totalUseDuration = 0;
    private static long sessionStartTime = 0;


    // Retrieve total use duration
    static void loadTotalUseDuration(Context aContext) {
        // Get shared preferences
        SharedPreferences sharedPreferences = aContext.getSharedPreferences("AppRunningDurationKeeper", Context.MODE_PRIVATE);
        totalUseDuration =  sharedPreferences.getLong("keyTotalUseDuration", 0);
    }

    public static long getTotalUseDuration() {
        return totalUseDuration;
    }

    // Start counting active running duration.
    public static void startSession() {
        // A save without a prior startSession measures from 0, which adds the whole current epoch
        // time.
        sessionStartTime = new Date().getTime();
    }


    /**
     * If the stored total is 10,000 ms and the session started at T, a save at T + 5,000 stores
     * 15,000. A second save without a new startSession adds the span from T again.
     */
    public static void saveTotalUseDuration(Context aContext) {
        // Get shared preferences
        SharedPreferences sharedPreferences = aContext.getSharedPreferences("AppRunningDurationKeeper", Context.MODE_PRIVATE);

        // Summarise total duration
        totalUseDuration = totalUseDuration + (new Date().getTime() - sessionStartTime);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("keyTotalUseDuration", totalUseDuration);

        // Save data
        editor.commit();
    }
}
