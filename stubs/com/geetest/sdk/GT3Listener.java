// Stand-in for the GeeTest captcha SDK (GT3), which cannot be had here: the listener the
// verification reports to.
package com.geetest.sdk;

public abstract class GT3Listener {

    public abstract void onDialogReady(String duration);

    public abstract void onReceiveCaptchaCode(int code);

    /** The captcha result: JSON with geetest_challenge, geetest_validate and geetest_seccode. */
    public abstract void onDialogResult(String result);

    public abstract void onStatistics(String result);

    public abstract void onClosed(int num);

    public abstract void onSuccess(String result);

    public abstract void onFailed(GT3ErrorBean errorBean);

    public abstract void onButtonClick();
}
