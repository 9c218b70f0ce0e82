/*
 * Static logging front end used across the app. Every call writes to android.util.Log under the
 * caller's tag; debug and verbose output is written only while debugEnabled is set, which
 * CryptoUtils.setDebugLogging switches for the whole process. The short names (d, i, e) and log
 * are the same levels under the names older files use.
 */
package com.hp.util;

import android.util.Log;

public class Logger {

    // Switched by CryptoUtils.setDebugLogging; debug and verbose lines are dropped while false.
    public static boolean debugEnabled = true;

    public static void verbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * As error(tag, msg, tr); with printStackTrace set, the stack trace is also printed to the
     * standard error stream.
     */
    public static void error(String tag, String msg, Throwable tr, boolean printStackTrace) {
        error(tag, msg, tr);
        if (printStackTrace && tr != null) {
            tr.printStackTrace();
        }
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }
}
