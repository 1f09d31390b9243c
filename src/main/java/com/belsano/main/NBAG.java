/*
 * Shows the terms and privacy consent dialog and remembers the user's answer in SharedPreferences.
 * showAgreement checks the stored flag and either calls agreeCallback at once or opens the dialog.
 * Agreeing stores both flags and calls back. Refusing opens a second dialog that either returns to
 * the first or calls refuseCallback and ends the process. processingAgreementText turns the two
 * agreement titles in the text into links that open URLs the singleton built from ConstNB when it
 * was created.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.ui.dialog.PromptDialog;

import java.util.HashMap;

/**
 * 用户协议和隐私政策管理类
 */
public class NBAG {

    /**
     * Created lazily by getInstance and then shared for the life of the process.
     */
    private static NBAG sInstance;

    /**
     * The first call fixes both policy URLs, so ConstNB.API_HOST and ConstNB.GAME_ID must already
     * hold their final values when it runs.
     */
    public static NBAG getInstance() {
        if (sInstance == null) {                      //Double-Check Locking
            synchronized (NBAG.class) {
                if (sInstance == null) {
                    sInstance = new NBAG();
                }
            }
        }
        return sInstance;
    }

    /**
     * Field initializers run before this body, so both URLs are still "" here and get built; with
     * GAME_ID "1001" the registration link becomes API_HOST + "/html/register-policy.html?g=1001".
     */
    private NBAG() {

        if (regAGUrl != null && regAGUrl.equals("")) {
            regAGUrl = ConstNB.API_HOST + ConstNB.REGISTER_POLICY_URL + "?g=" + ConstNB.GAME_ID;
        }

        if (pyAGUrl != null && pyAGUrl.equals("")) {
            pyAGUrl = ConstNB.API_HOST + ConstNB.PRIVACY_POLICY_URL + "?g=" + ConstNB.GAME_ID;
        }
    }

    /**
     * Must contain both bracketed titles below for them to become coloured links; see
     * processingAgreementText.
     */
    private String mAgreement = "感谢您信任并使用本产品，请您务必仔细阅读并透彻理解相关条款内容，在确认充分理解并同意后使用本产品或其服务。点击同意即代表您已阅读并同意《注册协议》及《隐私协议》，如果您不同意，将可能影响使用本产品及其服务\n\n我们将按法律法规要求，采取相应安全保护措施，尽力保护您的个人信息安全可控";
    private final String regAg = "《注册协议》";
    private final String pyAg = "《隐私协议》";
    /**
     * Each of these two strings is used both as the SharedPreferences file name and as the key
     * inside that file.
     */
    private final String AG = "NBAGAgreement";
    private final String AgEd = "NBAGAgreementEd";
    private String regAGUrl = "", pyAGUrl = "";


    /**
     * 同意用户协议回调
     */
    public interface onLister {
        void agreeCallback();   //同意

        void refuseCallback();   //拒绝
    }

    /**
     * A stored consent skips the dialog and calls agreeCallback straight away, before this method
     * returns.
     */
    protected void showAgreement(Activity mActivity, onLister onLister) {
        if (isAgreeAgreement(mActivity)) {
            onLister.agreeCallback();
        } else {
            showAgreementDialog(mActivity, onLister);
        }
    }

    /**
     * 协议弹窗
     */
    protected void showAgreementDialog(final Activity context, final onLister onLister) {

        PromptDialog promptDialog = new PromptDialog(context);
        promptDialog.setTitleText("声明与条款").setPromptText(mAgreement).
                setCancelText("不同意").setDetermineText("同意并继续")
                .setViewWidth(300).setCheckboxOpen(true)
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void cancelCallback() {
                        showDisapprovalAgreement(context, onLister);
                    }

                    @Override
                    public void determineCallback() {
                        // Both flags are written before agreeCallback runs, so consent is already
                        // stored even if the callback ends the process.
                        setAgreeEd(context, true);
                        setAgreeAgreement(context, true);
                        onLister.agreeCallback();
                    }
                });
        promptDialog.show();
        // Replaces the plain prompt text with a version that has clickable titles; if
        // getPromptContentView returns null, the plain text stays.
        processingAgreementText(context, promptDialog.getPromptContentView(), mAgreement);
    }

    /**
     * 不同意协议弹窗
     */
    protected void showDisapprovalAgreement(final Activity context, final onLister onLister) {
        PromptDialog mPromptDialog = new PromptDialog(context);
        mPromptDialog.setTitleText("声明与条款").setPromptText("若您不同意，很遗憾我们将无法为您提供服务")
                .setCancelText("退出应用").setDetermineText("我再想想")
                .setViewWidth(300).setDialogClickListener(new PromptDialog.onLister() {
            @Override
            public void cancelCallback() {
                // refuseCallback runs first, so the listener is notified before the activity
                // finishes and the process is killed.
                onLister.refuseCallback();
                context.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }

            @Override
            public void determineCallback() {
                // Reopens a fresh agreement dialog with the same listener.
                showAgreementDialog(context, onLister);
            }
        }).show();
    }


    /**
     * 处理协议弹窗内容，增加对协议的点击操作
     *
     * @param context     上下文
     * @param mPromptText Dialog协议内容栏
     * @param agreement   内容
     */
    protected void processingAgreementText(final Activity context, TextView mPromptText, String agreement) {
        if (mPromptText != null && agreement != null && !agreement.equals("")) {
            String registrationAgreement = regAg;
            String privacyAgreement = pyAg;
            // If either bracketed title is missing, both titles fall back to the bare names, so
            // the two spans always use the same form.
            if (!agreement.contains(registrationAgreement) || !agreement.contains(privacyAgreement)) {
                registrationAgreement = "注册协议";
                privacyAgreement = "隐私协议";
            }

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(agreement);
            final String finalRegistrationAgreement = registrationAgreement;
            final String finalPrivacyAgreement = privacyAgreement;

            ClickableSpan registrationSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Any exception, such as no app being able to open the URL, is swallowed and
                    // the tap does nothing.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(regAGUrl);
                        intent.setData(content_url);
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    // Because both titles switch form together, the link is yellow when the
                    // bracketed titles were found and black when the bare names were used.
                    if (finalRegistrationAgreement.equals(regAg) || finalPrivacyAgreement.equals(pyAg)) {
                        ds.setColor((context.getResources().getColor(GetResourceIDUtils.getResourceId(context, "color", "nb_yellow_start"))));
                    } else {
                        ds.setColor((context.getResources().getColor(GetResourceIDUtils.getResourceId(context, "color", "nb_black_text"))));
                    }

                }
            };

            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(pyAGUrl);
                        intent.setData(content_url);
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    if (finalRegistrationAgreement.equals(regAg) || finalPrivacyAgreement.equals(pyAg)) {
                        ds.setColor(context.getResources().getColor(GetResourceIDUtils.getResourceId(context, "color", "nb_yellow_start")));
                    } else {
                        ds.setColor(context.getResources().getColor(GetResourceIDUtils.getResourceId(context, "color", "nb_black_text")));
                    }
                }
            };

            try {
                // indexOf gives -1 for an absent title, which makes setSpan throw; the exception
                // is swallowed, so if only the privacy title is missing, the registration link is
                // kept and the privacy link is lost.
                builder.setSpan(registrationSpan, agreement.indexOf(registrationAgreement),
                        agreement.indexOf(registrationAgreement) + registrationAgreement.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                builder.setSpan(privacySpan, agreement.indexOf(privacyAgreement),
                        agreement.indexOf(privacyAgreement) + privacyAgreement.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
            }
            mPromptText.setText(builder);
            // Makes the highlight shown on a tapped link white.
            mPromptText.setHighlightColor(Color.parseColor("#ffffff"));
            // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpans.
            mPromptText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * 保存用户同意协议信息
     */
    protected void setAgreeAgreement(Activity context, boolean b) {
        SharedPreferences sp = context.getSharedPreferences(AG, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the flag is stored before the caller continues.
        sp.edit().putBoolean(AG, b).commit();
    }

    /**
     * 获取用户是否点击了同意
     */
    protected boolean isAgreeAgreement(Activity context) {
        SharedPreferences sp = context.getSharedPreferences(AG, Context.MODE_PRIVATE);
        return sp.getBoolean(AG, false);
    }

    /**
     * 保存是否已显示过协议弹窗
     */
    protected void setAgreeEd(Activity context, boolean b) {
        SharedPreferences sp = context.getSharedPreferences(AgEd, Context.MODE_PRIVATE);
        sp.edit().putBoolean(AgEd, b).commit();
    }

    /**
     * 获取是否已显示过协议弹窗
     */
    protected boolean isAgreeEd(Activity context) {
        SharedPreferences sp = context.getSharedPreferences(AgEd, Context.MODE_PRIVATE);
        return sp.getBoolean(AgEd, false);
    }

    /**
     * 获取协议网址
     */
    protected HashMap<String, String> getAgreementUrl() {
        // Builds a new map on each call, keyed reg_agreement and privacy_agreement.
        HashMap<String, String> ag = new HashMap<>();
        ag.put("reg_agreement", regAGUrl);
        ag.put("privacy_agreement", pyAGUrl);
        return ag;
    }

    /**
     * 保存已显示弹框及点击了同意
     */
    protected void setAgreeAgreement(Activity context) {
        setAgreeAgreement(context, true);
        setAgreeEd(context, true);
    }
}
