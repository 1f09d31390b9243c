// Stand-in for the Tencent GDT (Guangdiantong) user action SDK, which cannot be had here: the
// reported actions are logged and kept in GDTAction.CALLS.
package com.qq.gdt.action;

public class ActionUtils {

    public static void onLogin(String method, boolean isSuccess) {
        GDTAction.record("onLogin", method, isSuccess);
    }

    public static void onCreateRole(String role) {
        GDTAction.record("onCreateRole", role);
    }

    public static void onUpdateLevel(int level) {
        GDTAction.record("onUpdateLevel", level);
    }

    public static void onPurchase(String type, String name, String id, int num, String channel, String currency,
                                  int value, boolean isSuccess) {
        GDTAction.record("onPurchase", type, name, id, num, channel, currency, value, isSuccess);
    }
}
