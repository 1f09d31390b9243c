// Stand-in for the GeeTest OneLogin (one-tap carrier login) SDK, which cannot be had here: there
// is no carrier gateway. requestToken shows a plain page (a Dialog over the resumed activity) with
// the title, the registered custom views, a login button, the switch button and the privacy text.
// The login button hands the listener status 200 with a random process_id, token and authcode (the
// back-end stand-in's /one-login/check takes any non-empty token); closing the page with the back
// key reports status 500 with errorCode -20301, the switch button -20303 after onSwitchButtonClick.
package com.geetest.onelogin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.geetest.onelogin.config.AuthRegisterViewConfig;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.listener.AbstractOneLoginListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class OneLoginHelper {
    private static final String TAG = "OneLogin";
    private static OneLoginHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, AuthRegisterViewConfig> registerViews = new LinkedHashMap<>();
    private boolean logEnable;
    private Activity resumedActivity;
    private String processId;
    private Dialog authPage;

    public static OneLoginHelper with() {
        if (instance == null)
            instance = new OneLoginHelper();
        return instance;
    }

    public OneLoginHelper setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
        return this;
    }

    /** Keeps the resumed activity of the app, over which the auth page is shown. */
    public OneLoginHelper init(Context context, String appId) {
        log("init appId=" + appId);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumedActivity = activity; }
            @Override public void onActivityDestroyed(Activity activity) { if (resumedActivity == activity) resumedActivity = null; }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        });
        return this;
    }

    /** Pre-gets the process id of the next requestToken; a normal device always gets one. */
    public OneLoginHelper register(String businessId, int timeout) {
        processId = UUID.randomUUID().toString().replace("-", "");
        log("register processId=" + processId + " timeout=" + timeout);
        return this;
    }

    /** Views are shown on the next auth page; a config under the same name replaces the earlier one. */
    public void addOneLoginRegisterViewConfig(String name, AuthRegisterViewConfig config) {
        registerViews.put(name, config);
    }

    public void requestToken(OneLoginThemeConfig config, AbstractOneLoginListener listener) {
        if (processId == null)
            register(null, 0);
        final Activity activity = resumedActivity;
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(40, 40, 40, 40);
        LinearLayout titleBar = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setText(config.getNavText());
        title.setTextSize(20);
        titleBar.addView(title);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        for (AuthRegisterViewConfig c : registerViews.values()) {
            View v = c.getView();
            v.setOnClickListener(view -> c.getCustomInterface().onClick(activity));
            (c.getRootViewId() == 0 ? body : titleBar).addView(v);
        }

        Button login = new Button(activity);
        login.setText(config.getLogBtnText());
        login.setOnClickListener(view -> {
            listener.onLoginButtonClick();
            listener.onLoginLoading();
            Map<String, Object> result = new HashMap<>();
            result.put("status", 200);
            result.put("process_id", processId);
            result.put("token", UUID.randomUUID().toString());
            result.put("authcode", UUID.randomUUID().toString().replace("-", ""));
            processId = null;
            log("token " + result);
            handler.post(() -> listener.onResult(new JSONObject(result)));
        });
        page.addView(titleBar);
        page.addView(login);
        if (config.getSwitchText() != null) {
            Button switchButton = new Button(activity);
            switchButton.setText(config.getSwitchText());
            switchButton.setOnClickListener(view -> {
                listener.onSwitchButtonClick();
                listener.onResult(new JSONObject(Map.of("status", 500, "errorCode", "-20303", "msg", "用户点击切换账号")));
            });
            page.addView(switchButton);
        }
        page.addView(body);
        TextView privacy = new TextView(activity);
        privacy.setText(config.getPrivacyText());
        page.addView(privacy);

        authPage = new Dialog(activity);
        authPage.setContentView(page);
        authPage.setCanceledOnTouchOutside(false);
        authPage.setOnCancelListener(d -> {
            listener.onBackButtonClick();
            Map<String, Object> result = new HashMap<>();
            result.put("status", 500);
            result.put("errorCode", "-20301");
            result.put("msg", "用户点击返回键关闭了授权页面");
            listener.onResult(new JSONObject(result));
        });
        authPage.show();
        listener.onAuthActivityCreate(activity);
    }

    public void dismissAuthActivity() {
        if (authPage != null && authPage.isShowing())
            authPage.dismiss();
        authPage = null;
    }

    private void log(String msg) {
        if (logEnable)
            Log.d(TAG, msg);
    }
}
