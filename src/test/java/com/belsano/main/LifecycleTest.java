/*
 * Starts the demo and pushes the activity through every lifecycle callback, partly through the
 * Robolectric controller and partly by direct calls. It then checks that the NB-tagged log holds
 * one lifecycle entry per callback, with restart logged after stop. Finishing and then destroying
 * the activity must each replace the NB singleton, and the last one is left uninitialised.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.callevik.demo.DemoRobolectric;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The demo forwards each activity callback through BELSANO to NB. */
public class LifecycleTest extends DemoRobolectric {

    /**
     * Re-reads the NB-tagged log on each call and keeps only lines with the lifecycle prefix, in
     * logged order, so entries logged later are included.
     */
    private static List<String> nbLog() {
        return ShadowLog.getLogsForTag("NB").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("生命周期")).collect(Collectors.toList());
    }

    @Test
    public void everyActivityCallbackReachesNB() {
        startAgreed();
        NB initialized = NB.getInstance();
        assertTrue(initialized.isInitEnd());

        // Chained in platform order, which the later check that onRestart is logged after onStop
        // relies on.
        controller.pause().stop().restart().resume();
        controller.newIntent(new Intent("com.callevik.demo.AGAIN"));
        controller.configurationChange(new Configuration());
        controller.windowFocusChanged(true);
        controller.saveInstanceState(new Bundle());
        // These two callbacks are not driven by the controller, so they are called on the activity
        // directly.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(8, new String[]{"android.permission.READ_PHONE_STATE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        for (String callback : new String[]{"生命周期：onStart", "生命周期：onResume", "生命周期：onPause",
                "生命周期：onStop", "生命周期：onRestart", "生命周期及相关：onAttachedToWindow",
                "生命周期及相关：onNewIntent", "生命周期及相关：onConfigurationChanged",
                "生命周期及相关：onWindowFocusChanged", "生命周期及相关：onSaveInstanceState",
                "生命周期及相关：onActivityResult", "生命周期及相关：onRequestPermissionsResult"}) {
            assertTrue(callback, nbLog().contains(callback));
        }
        // indexOf gives the first occurrence of each entry, so this compares the first restart
        // with the first stop.
        assertTrue(nbLog().indexOf("生命周期：onRestart") > nbLog().indexOf("生命周期：onStop"));

        activity.finish();
        assertTrue(nbLog().contains("生命周期及相关：finish"));
        // After finish, getInstance returns a different object from the one that was initialised.
        assertNotSame(initialized, NB.getInstance());  // finish drops the SDK's state
        NB finished = NB.getInstance();
        controller.pause().stop().destroy();
        // Destroy has to be the very last lifecycle entry in the log.
        assertEquals("生命周期：onDestroy", nbLog().get(nbLog().size() - 1));
        assertNotSame(finished, NB.getInstance());
        assertFalse(NB.getInstance().isInitEnd());
    }
}
