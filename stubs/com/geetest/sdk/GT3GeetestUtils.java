// Stand-in for the GeeTest captcha SDK (GT3), which cannot be had here: there is no captcha
// service to ask. startCustomFlow opens a plain "人机验证" dialog; getGeetest answers the listener
// on the main looper with the challenge it was given, geetest_validate = MD5 hex of the challenge
// and geetest_seccode = MD5 hex of the validate. Without a challenge it reports onFailed.
package com.geetest.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;

public class GT3GeetestUtils {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GT3ConfigBean config;
    private Dialog dialog;
    private TextView message;
    private long startTime;

    public GT3GeetestUtils(Context context) {
        this.context = context;
    }

    public void init(GT3ConfigBean config) {
        this.config = config;
    }

    /** Opens the verification dialog; getGeetest then runs the check. */
    public void startCustomFlow() {
        dismissGeetestDialog();
        startTime = SystemClock.elapsedRealtime();
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setPadding(40, 60, 40, 60);
        message.setText("人机验证：加载中…");
        dialog = new Dialog(context);
        dialog.setContentView(message);
        dialog.setCanceledOnTouchOutside(config.canceledOnTouchOutside);
        dialog.show();
        changeDialogLayout();
    }

    /** Answers the challenge set by GT3ConfigBean.setApi1Json. */
    public void getGeetest() {
        JSONObject api1 = config.api1Json;
        if (api1 != null && !api1.has("challenge") && api1.optJSONObject("data") != null)
            api1 = api1.optJSONObject("data");
        String challenge = api1 == null ? "" : api1.optString("challenge");
        final GT3Listener listener = config.listener;
        if (challenge.isEmpty()) {
            dismissGeetestDialog();
            handler.post(() -> listener.onFailed(new GT3ErrorBean("-1", "没有收到验证的challenge")));
            return;
        }
        message.setText("人机验证：验证中…");
        listener.onDialogReady(String.valueOf(SystemClock.elapsedRealtime() - startTime));
        String validate = md5(challenge);
        JSONObject result = new JSONObject();
        try {
            result.put("geetest_challenge", challenge);
            result.put("geetest_validate", validate);
            result.put("geetest_seccode", md5(validate));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        handler.post(() -> listener.onDialogResult(result.toString()));
    }

    public void dismissGeetestDialog() {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    /** Re-sizes the dialog for the current screen: 80% of the width, at most 320dp. */
    public void changeDialogLayout() {
        if (dialog == null || !dialog.isShowing())
            return;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = Math.min((int) (dm.widthPixels * 0.8f), (int) (320 * dm.density));
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
