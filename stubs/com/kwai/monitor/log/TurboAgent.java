// Stand-in for the Kuaishou ad monitor (Turbo) SDK, which cannot be had here: nothing is sent;
// each call is logged (tag TurboAgent, and on standard output) and kept in CALLS. The OAID is
// asked from the config's OAIDProxy at init.
package com.kwai.monitor.log;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TurboAgent {
    /** The last 100 calls, oldest first, e.g. "onPay 19.99". */
    public static final List<String> CALLS = new ArrayList<>();

    public static void init(TurboConfig config) {
        record("init", config.appId, config.appName, config.appChannel, config.enableDebug,
                config.oaidProxy == null ? "" : config.oaidProxy.getOAID());
    }

    public static void onRegister() {
        record("onRegister");
    }

    public static void onGameCreateRole(String roleName) {
        record("onGameCreateRole", roleName);
    }

    public static void onGameUpgradeRole(int level) {
        record("onGameUpgradeRole", level);
    }

    public static void onPay(double amount) {
        record("onPay", amount);
    }

    public static void onPagePause(Context context) {
        record("onPagePause", context.getClass().getSimpleName());
    }

    public static void onPageResume(Context context) {
        record("onPageResume", context.getClass().getSimpleName());
    }

    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < args.length; i++)
            sb.append(i == 0 ? " " : ",").append(args[i]);
        Log.d("TurboAgent", sb.toString());
        System.out.println("[stand-in] TurboAgent " + sb);
        CALLS.add(sb.toString());
        if (CALLS.size() > 100)
            CALLS.remove(0);
    }
}
