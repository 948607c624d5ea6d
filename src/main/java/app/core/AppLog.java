/*
 * Thin wrappers over android.util.Log, so callers can keep the short or long name they already
 * use.
 */
package app.core;

import android.util.Log;

/**
 * The app's log calls. Each level keeps the names its callers use: d/debug/log write at debug
 * level, i/info at info level. A null message is logged as "null".
 */
public class AppLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }
}
