// Stand-in for the Toutiao / Ocean Engine AppLog SDK, which cannot be had here: nothing is sent;
// each call is logged (tag AppLog, and on standard output) and kept in CALLS, shared with
// GameReportHelper.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
    /** The last 100 calls, oldest first, e.g. "onEventRegister cm,true". */
    public static final List<String> CALLS = new ArrayList<>();

    public static void init(Context context, InitConfig config) {
        record("init", config);
    }

    public static void setUserUniqueID(String id) {
        record("setUserUniqueID", id);
    }

    public static void onPause(Context context) {
        record("onPause", context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        record("onResume", context.getClass().getSimpleName());
    }

    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < args.length; i++)
            sb.append(i == 0 ? " " : ",").append(args[i]);
        Log.d("AppLog", sb.toString());
        System.out.println("[stand-in] AppLog " + sb);
        CALLS.add(sb.toString());
        if (CALLS.size() > 100)
            CALLS.remove(0);
    }
}
