/*
 * Remembers when the app was first launched, as epoch milliseconds. The time is stored in the
 * "app_launch_keeper" preferences and cached in a static field for getFirstLaunchTime.
 */
package com.drarivan.motiondetector.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;

import app.motion.Logger;

import java.util.Date;

public abstract class FirstLaunchKeeper {
    private static long firstLaunchTime = 0;

    static void recordFirstLaunch(Context context) {
        SharedPreferences appLaunchKeeper = context.getSharedPreferences("app_launch_keeper", 0);
        // A stored 0 means the time was never recorded. The first call therefore writes the
        // current time, and later calls keep that value.
        firstLaunchTime = appLaunchKeeper.getLong("first_launch_time", 0);

        // No stored first launch time yet? Record the current time.
        if (firstLaunchTime == 0) {
            firstLaunchTime = new Date().getTime();
            SharedPreferences.Editor editor = appLaunchKeeper.edit();
            editor.putLong("first_launch_time", firstLaunchTime);
            editor.commit();
        }
        Logger.warn("AppFirstLaunchTimeKeeper","First Launch Time: " + firstLaunchTime);
    }

    /**
     * Returns 0 until recordFirstLaunch has run in this process.
     */
    public static long getFirstLaunchTime() {
        return firstLaunchTime;
    }
}
