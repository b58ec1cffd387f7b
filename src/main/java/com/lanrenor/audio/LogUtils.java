/*
 * Wraps android.util.Log in static methods. Only isLoggable and the error methods reach Log; every
 * debug, warn, info and verbose method returns 0 without writing anything.
 */
package com.lanrenor.audio;

import android.util.Log;

public class LogUtils {

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static int logError(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int logError(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    /**
     * Both arguments are ignored here and in the warn, info and verbose overloads below, so
     * building the message string is the only cost a caller pays.
     */
    public static int  logDebug(String tag, String msg) {
        return 0;
    }

    public static int logDebug(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int logWarn(String tag, String msg) {
        return 0;
    }

    public static int logWarn(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int logInfo(String tag, String msg) {
        return 0;
    }

    public static int logInfo(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int logVerbose(String tag, String msg) {
        return 0;
    }

    public static int logVerbose(String tag, String msg, Throwable tr) {
        return 0;
    }
}
