package com.belsano.helper;

import android.app.Activity;
import android.content.Context;

import com.geetest.sdk.GT3ConfigBean;
import com.geetest.sdk.GT3ErrorBean;
import com.geetest.sdk.GT3GeetestUtils;
import com.geetest.sdk.GT3Listener;
import com.belsano.helper.utils.NBUtils;

import org.json.JSONObject;

/**
 * Human verification
 */
public class HumanVerification {

    public static String TAG = "NB-HumanVerification";

    /**
     * Held statically, so one verification setup is shared by every caller in the process; init
     * replaces both fields, and is run again for a context other than the one it was built with.
     */
    public static GT3GeetestUtils gt3GeetestUtils;
    public static GT3ConfigBean gt3ConfigBean;
    private static Context initContext;

    public interface VerificationInterface {
        void onSuccess(String result);

        void onFailed(String result);
    }

    /**
     * Only one callback is kept, and each startCustomFlow call replaces it, so a flow started
     * earlier reports to the latest caller.
     */
    public static HumanVerification.VerificationInterface verificationInterface;

    /**
     * Both timeouts set below are 10 * 1000 = 10000 ms, that is 10 seconds each.
     */
    public static void init(Context context) {
        initContext = context;
        gt3GeetestUtils = new GT3GeetestUtils(context);

        // Creating an object to set the parameters of the verification code
        gt3ConfigBean = new GT3ConfigBean();
        // Set the verification pattern
        gt3ConfigBean.setPattern(1);
        // Touching outside the dialog does not cancel it
        gt3ConfigBean.setCanceledOnTouchOutside(false);
        // Set language, null:automatically identify the local language
        gt3ConfigBean.setLang(null);
        // Timeout of the whole verification process, in milliseconds
        gt3ConfigBean.setTimeout(10 * 1000);
        // Timeout of the webview loading, in milliseconds
        gt3ConfigBean.setWebviewTimeout(10 * 1000);


        // Set callback listener
        gt3ConfigBean.setListener(new GT3Listener() {
            @Override
            public void onDialogReady(String duration) {
                NBUtils.log(TAG, "onDialogReady:" + duration);
            }

            @Override
            public void onReceiveCaptchaCode(int code) {
                NBUtils.log(TAG, "onReceiveCaptchaCode:" + code);
            }

            @Override
            public void onDialogResult(String result) {
                NBUtils.log(TAG, "onDialogResult:" + result);
                // The caller's onSuccess is fired from here with the dialog result, while the
                // listener's own onSuccess below only dismisses and logs.
                if (verificationInterface != null)
                    // Customize the callback result
                    verificationInterface.onSuccess(result);

                if (gt3GeetestUtils != null)
                    // Close the verification code
                    gt3GeetestUtils.dismissGeetestDialog();
            }

            @Override
            public void onStatistics(String result) {
                NBUtils.log(TAG, "onStatistics:" + result);
            }

            @Override
            public void onClosed(int num) {
                NBUtils.log(TAG, "onClosed:" + num);
            }

            @Override
            public void onSuccess(String result) {
                // The field is assigned before this listener is registered and is never cleared in
                // this class.
                gt3GeetestUtils.dismissGeetestDialog();

                NBUtils.log(TAG, "onSuccess:" + result);
            }

            @Override
            public void onFailed(GT3ErrorBean gt3ErrorBean) {
                NBUtils.log(TAG, "onFailed:" + gt3ErrorBean);

                // Without a callback a failure is only logged.
                if (verificationInterface != null)
                    verificationInterface.onFailed(gt3ErrorBean.toString());
            }

            @Override
            public void onButtonClick() {
                NBUtils.log(TAG, "onButtonClick");
            }
        });

        gt3GeetestUtils.init(gt3ConfigBean);
    }

    /**
     * If init has not run yet for this context, the context must be an Activity or the cast throws
     * ClassCastException. The config data is set after startCustomFlow and before getGeetest.
     */
    public static void startCustomFlow(Context context, JSONObject geeTest, VerificationInterface callBack) {
        if (gt3GeetestUtils == null || initContext != context)
            init((Activity) context);

        verificationInterface = callBack;

        gt3GeetestUtils.startCustomFlow();
        gt3ConfigBean.setApi1Json(geeTest);
        gt3GeetestUtils.getGeetest();
    }

    /**
     * If init has not run yet for this context, the context must be an Activity or the cast throws
     * ClassCastException.
     */
    public static void onConfigurationChanged(Context context) {
        if (gt3GeetestUtils == null || initContext != context)
            init((Activity) context);

        // Re-layout the verification dialog after a configuration change
        gt3GeetestUtils.changeDialogLayout();
    }

}
