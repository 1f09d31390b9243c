package com.belsano.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Map;

/**
 * SDK exposed interface
 */
public interface BELSANOInterface {

    /**
     * Initialize SDK
     */
    void init(Context context, NBResult result);

    /**
     * Register listener
     */
    void registerListener(Context context, NBResult result);

    /**
     * Activity started
     */
    void onStart();

    /**
     * Activity destroyed
     */
    void onDestroy();

    /**
     * Activity paused
     */
    void onPause();

    /**
     * Activity stopped
     */
    void onStop();

    /**
     * Activity resumed
     */
    void onResume();

    /**
     * Activity restarted
     */
    void onRestart();

    /**
     * whether to exit the game
     */
    boolean isExitGame();

    /**
     * Exit SDK
     */
    void exit();

    /**
     * Finish
     */
    void finish();

    /**
     * Start the login page of SDK
     */
    void login();

    /**
     * Logout SDK Account
     */
    void logout();

    /**
     * Submit Server Role
     */
    void submitServerAndRole(NBServerRoleSubmitTypes types, Map<String, String> paramsMap);

    /**
     * Payment method
     */
    void pay(NBPayInfo payInfo);

    /**
     * Window attached
     */
    void onAttachedToWindow();

    /**
     * Save instance state
     */
    void onSaveInstanceState(Bundle outState);

    /**
     * SDK Login account switching method
     */
    void switchAccount();

    /**
     * Configuration change, e.g. screen rotation
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * Window focus change
     */
    void onWindowFocusChanged(boolean hasFocus);

    /**
     * Permission request result
     */
    void onRequestPermissionsResult(int requestCode,
                                    String[] permissions, int[] grantResults);

    /**
     * Activity result
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Mirrors the host activity's onNewIntent, which hands the SDK the newly delivered intent.
     */
    void onNewIntent(Intent intent);
}
