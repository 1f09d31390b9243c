// Stand-in for the GeeTest OnePass (carrier number check) SDK, which cannot be had here: the
// listener of getToken.
package com.geetest.onepassv2.listener;

import org.json.JSONObject;

public abstract class OnePassListener {

    /** Whether the app runs its own algorithm; the default leaves it to the SDK. */
    public boolean onAlgorithm() {
        return false;
    }

    public abstract void onTokenSuccess(JSONObject jsonObject);

    public abstract void onTokenFail(JSONObject jsonObject);
}
