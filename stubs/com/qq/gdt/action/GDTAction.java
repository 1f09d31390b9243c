// Stand-in for the Tencent GDT (Guangdiantong) user action SDK, which cannot be had here: nothing
// is sent; each call is logged (tag GDTAction, and on standard output) and kept in CALLS, shared
// with ActionUtils.
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GDTAction {
    /** The last 100 calls, oldest first, e.g. "logAction START_APP". */
    public static final List<String> CALLS = new ArrayList<>();

    public static void init(Context context, String userActionSetId, String appSecretKey) {
        record("init", userActionSetId, appSecretKey);
    }

    public static void logAction(String actionType) {
        record("logAction", actionType);
    }

    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < args.length; i++)
            sb.append(i == 0 ? " " : ",").append(args[i]);
        Log.d("GDTAction", sb.toString());
        System.out.println("[stand-in] GDTAction " + sb);
        CALLS.add(sb.toString());
        if (CALLS.size() > 100)
            CALLS.remove(0);
    }
}
