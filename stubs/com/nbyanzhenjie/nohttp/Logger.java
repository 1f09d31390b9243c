/*
 * Stand-in for NoHttp's Logger, which cannot be had here: writes to android.util.Log under the
 * set tag, and only while debug is on.
 */
package com.nbyanzhenjie.nohttp;

import android.util.Log;

public class Logger {

    private static boolean sDebug;
    private static String sTag = "NoHttp";

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    public static void i(String msg) {
        if (sDebug) {
            Log.i(sTag, msg);
        }
    }
}
