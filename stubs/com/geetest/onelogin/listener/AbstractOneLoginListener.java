// Stand-in for the GeeTest OneLogin (one-tap carrier login) SDK, which cannot be had here: the
// listener of the auth page. The non-abstract hooks do nothing unless overridden.
package com.geetest.onelogin.listener;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public abstract class AbstractOneLoginListener {

    /** status 200 with process_id, token, authcode; otherwise status and errorCode. */
    public abstract void onResult(JSONObject jsonObject);

    public abstract void onPrivacyClick(String clickText, String clickLink);

    public abstract void onLoginButtonClick();

    public abstract void onLoginLoading();

    public abstract void onAuthActivityCreate(Activity activity);

    public abstract void onAuthWebActivityCreate(Activity activity);

    public abstract void onPrivacyCheckBoxClick(boolean isChecked);

    public void onSwitchButtonClick() {
    }

    public void onBackButtonClick() {
    }

    public void onRequestTokenSecurityPhone(String currentPhone) {
    }

    public void onAuthActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
