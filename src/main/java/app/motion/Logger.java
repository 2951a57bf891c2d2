/*
 * Forwards log calls to android.util.Log only while one static switch is on. The switch starts
 * off, so nothing is written until setEnabled(true) is called. Several methods are aliases that
 * route to the same Log level.
 */
package app.motion;

import android.util.Log;

public abstract class Logger {

    /**
     * Shared by every caller in the process, since it is static.
     */
    private static boolean enabled = false;

    public static void e(String tagClass, String msg) {
        if (enabled) Log.e(tagClass, msg);
    }

    public static void d(String tagClass, String msg) {
        if (enabled) Log.d(tagClass, msg);
    }

    public static void v(String tagClass, String msg) {
        if (enabled) Log.v(tagClass, msg);
    }

    /**
     * Alias of d, so it also obeys the enabled switch.
     */
    public static void debug(String tagClass, String msg) { d(tagClass, msg); }

    public static void error(String tagClass, String msg) { e(tagClass, msg); }

    public static void info(String tagClass, String msg) {
        if (enabled) Log.i(tagClass, msg);
    }

    public static void verbose(String tagClass, String msg) { v(tagClass, msg); }

    public static void warn(String tagClass, String msg) {
        if (enabled) Log.w(tagClass, msg);
    }

    public static void warning(String tagClass, String msg) {
        if (enabled) Log.w(tagClass, msg);
    }

    /**
     * Both throwable variants log at error level with the stack trace attached.
     */
    public static void logThrowable(String tagClass, String msg, Throwable t) {
        if (enabled) Log.e(tagClass, msg, t);
    }

    public static void errorWithThrowable(String tagClass, String msg, Throwable t) {
        if (enabled) Log.e(tagClass, msg, t);
    }

    public static void setEnabled(boolean tEnabled) {
        enabled = tEnabled;
    }
}
