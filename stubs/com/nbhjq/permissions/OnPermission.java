/*
 * Stand-in for the XXPermissions result callback, which cannot be had here. Called on the main
 * looper; see XXPermissions for when.
 */
package com.nbhjq.permissions;

import java.util.List;

public interface OnPermission {

    /** granted holds the granted ones of the asked permissions; isAll when none is missing. */
    void hasPermission(List<String> granted, boolean isAll);

    /** quick: at least one denied permission is denied for good (the system no longer asks). */
    void noPermission(List<String> denied, boolean quick);
}
