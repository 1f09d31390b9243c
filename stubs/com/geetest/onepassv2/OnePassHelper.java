// Stand-in for the GeeTest OnePass (carrier number check) SDK, which cannot be had here: there is
// no carrier network, so every getToken fails (onTokenFail on the main looper) and no number is
// ever cached.
package com.geetest.onepassv2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.geetest.onepassv2.listener.OnePassListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnePassHelper {
    private static final String TAG = "OnePass";
    private static OnePassHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Numbers verified by the carrier; stays empty here. */
    private final List<String> cachedNumbers = new ArrayList<>();
    private boolean cacheNumberEnable;

    public static OnePassHelper with() {
        if (instance == null)
            instance = new OnePassHelper();
        return instance;
    }

    public void init(Context context, String appId, int timeout) {
        Log.d(TAG, "init appId=" + appId + " timeout=" + timeout);
    }

    public void setCacheNumberEnable(boolean enable) {
        cacheNumberEnable = enable;
    }

    public void getToken(String bizParam, OnePassListener listener) {
        Map<String, Object> result = new HashMap<>();
        result.put("errorCode", "-40101");
        result.put("msg", "没有运营商网络，无法本机认证");
        handler.post(() -> listener.onTokenFail(new JSONObject(result)));
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public String getCachedNumber() {
        return cacheNumberEnable && !cachedNumbers.isEmpty() ? cachedNumbers.get(0) : null;
    }

    public List<String> getCachedNumbers(String activityPackageName) {
        return cacheNumberEnable ? new ArrayList<>(cachedNumbers) : new ArrayList<>();
    }
}
