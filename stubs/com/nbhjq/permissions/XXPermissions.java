/*
 * Stand-in for the XXPermissions library, which cannot be had here: checks with
 * Context.checkSelfPermission and asks with Activity.requestPermissions.
 *
 * The activity's onRequestPermissionsResult is not wired to this class, and a check posted right
 * after the request would run while the system dialog is still open. So the result is read again
 * with checkSelfPermission when the activity next resumes, which on a device is when the
 * permission dialog has closed. Under Robolectric: grant or deny, then pause and resume the
 * activity to get the callback.
 */
package com.nbhjq.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class XXPermissions {

    private static final int REQUEST_CODE = 0x5850;

    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<>();
    private boolean mConstant;

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    /** Asks again after a denial, until everything is granted or something is denied for good. */
    public XXPermissions constantRequest() {
        mConstant = true;
        return this;
    }

    public XXPermissions permission(String... permissions) {
        Collections.addAll(mPermissions, permissions);
        return this;
    }

    public static boolean hasPermission(Context context, String... permissions) {
        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * With nothing missing, listener.hasPermission(all, true) is called at once. Otherwise the
     * missing ones are requested and the listener hears on the activity's next resume. listener
     * may be null.
     */
    public void request(OnPermission listener) {
        List<String> denied = new ArrayList<>();
        for (String p : mPermissions) {
            if (!hasPermission(mActivity, p)) denied.add(p);
        }
        if (denied.isEmpty()) {
            if (listener != null) listener.hasPermission(new ArrayList<>(mPermissions), true);
            return;
        }
        mActivity.getApplication().registerActivityLifecycleCallbacks(new ResultWatcher(listener));
        mActivity.requestPermissions(denied.toArray(new String[0]), REQUEST_CODE);
    }

    /** Reads the result on the first resume of the activity after the request. */
    private final class ResultWatcher implements Application.ActivityLifecycleCallbacks {
        private final OnPermission mListener;

        ResultWatcher(OnPermission listener) {
            mListener = listener;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity != mActivity) return;
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean quick = false;
            for (String p : mPermissions) {
                if (hasPermission(activity, p)) {
                    granted.add(p);
                } else {
                    denied.add(p);
                    // The system only stops offering a rationale once it no longer asks.
                    if (!activity.shouldShowRequestPermissionRationale(p)) quick = true;
                }
            }
            if (!denied.isEmpty() && mConstant && !quick) {
                request(mListener);
                return;
            }
            if (mListener == null) return;
            if (!granted.isEmpty()) mListener.hasPermission(granted, denied.isEmpty());
            if (!denied.isEmpty()) mListener.noPermission(denied, quick);
        }

        // The other lifecycle steps say nothing about the result.
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Gone without resuming: nobody is left to tell.
            if (activity == mActivity) activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
