/*
 * Runs the one-tap phone-number login built on OneLoginHelper and falls back to the regular login
 * screens when it does not finish. The static init registers the app with the SDK once, and an
 * instance wraps the Activity used for inflating and resolving resources. requestToken registers a
 * custom view on the auth page, shows the loading dialog and asks the SDK for a token. The SDK
 * reports back through oneLoginListener, which passes the token to verify for a server check.
 * Every path ends in onVerifyEnd, which hides the loading dialog, closes the auth page and picks
 * which login view to show next.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.AuthRegisterViewConfig;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.listener.AbstractOneLoginListener;
import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportOneLogin {
    private static final String TAG = "NB OneLoginUtils";
    /**
     * Activity that every GetResourceIDUtils lookup and layout inflation runs against, so it must
     * be set before initLogin or initConfig runs.
     */
    private Activity sContext;

    //初始化
    public static void init(Context context) {
        // Enables SDK logging and registers the app with the ConstSDK.APP_ID_OL id; it is static
        // and independent of any instance.
        OneLoginHelper.with()
                .setLogEnable(true)
                .init(context, ConstSDK.APP_ID_OL)
                .register(null, 8000);
    }

    public PassportOneLogin(Activity sContext) {
        this.sContext = sContext;
    }

    //一键登录初始化
    private void initLogin() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_layout_other_login"), null);
        RelativeLayout relative = layout.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "relative"));
        LinearLayout relative_all = layout.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "relative_all"));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, NBUtils.dp2px(140), 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(layoutParams);
        // Of the two blocks in the shared layout, only the one holding the other-login entries is
        // shown on the auth page.
        relative_all.setVisibility(View.GONE);
        relative.setVisibility(View.VISIBLE);
        View other_login = layout.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_other_login"));
        // Both "other login" entries take the same route: onVerifyEnd(4) closes the auth page and
        // opens the login view with argument 1.
        other_login.setOnClickListener(view -> onVerifyEnd(4));
        View other_login_top = layout.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_other_login_"));
        other_login_top.setOnClickListener(view -> onVerifyEnd(4));
        // Adds the inflated view to the auth page under the key "title_button"; the custom
        // interface callback is empty because clicks are already handled by the listeners set
        // above.
        OneLoginHelper.with()
                .addOneLoginRegisterViewConfig("title_button",
                        new AuthRegisterViewConfig.Builder().setView(layout)
                                .setRootViewId(0)
                                .setCustomInterface(context -> {
                                }
                                ).build());
    }

    /**
     * UI 配置
     */
    private OneLoginThemeConfig initConfig() {
        // Builds the auth page look each time a token is requested. Colours are resolved through
        // sContext at call time, and both agreement links are built as page host + path + "?g=" +
        // ConstNB.GAME_ID.
        return new OneLoginThemeConfig.Builder()
                .setDialogTheme(true, 320, 320, 0, 0, false, false)
                .setAuthNavTextView("用户登录", GetResourceIDUtils.getResourceId(sContext, "color", "nb_black"), 20, false, "", 0, 0)
                .setAuthBGImgPath("nb_layout_shape_white")
                .setStatusBar(0, 0, true)
                .setLogoImgView(null, 0, 0, true, 0, 0, 0)
                .setAuthNavReturnImgView(null, 40, 40, false, 8)
                .setNumberView(GetResourceIDUtils.getResourceId(sContext, "color", "nb_black"), 18, 20, 0, 0)
                .setSloganView(GetResourceIDUtils.getResourceId(sContext, "color", "nb_black_text_"), 10, 50, 0, 0)
                .setSwitchViewLayout(null, 0, 0)
                .setSwitchView("其他方式登录", Color.parseColor("#f1b600"), 14, false, 140, 0, 0)
                .setLogBtnLayout("nb_btn_shape_gradient_yellow", 290, 40, 80, 0, 0)
                .setLogBtnTextView("一键登录", GetResourceIDUtils.getResourceId(sContext, "color", "nb_black"), 15)
                .setLogBtnLoadingView("umcsdk_load_dot_white", 20, 20, 12)
                .setPrivacyLayout(280, 0, 18, 0, true)
                .setPrivacyLayout(280, 180, 0, 0, true)
                .setPrivacyClauseView(Color.parseColor("#80838A"), Color.parseColor("#f1b600"), 12)
                .setPrivacyClauseViewTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.defaultFromStyle(Typeface.NORMAL)) //使用默认字体
                .setPrivacyClauseTextStrings("我已阅读并同意", "注册协议", NB.getInstance().getPageHost() + ConstNB.REGISTER_POLICY_URL + "?g=" + ConstNB.GAME_ID, "", "和", "隐私协议", NB.getInstance().getPageHost() + ConstNB.PRIVACY_POLICY_URL + "?g=" + ConstNB.GAME_ID, "", "和", "", "", "并使用本机号码登录").setPrivacyCheckBox("nb_ic_agree_no", "nb_ic_agree", false, 16, 16).setPrivacyAddFrenchQuotes(true)
                .build();
    }

    /**
     * requestToken 拉起授权页并获取登录信息，
     * 参数1：界面配置
     * 参数2：结果回调
     */

    public void requestToken() {
        // Re-inflates and re-registers the custom view on every request, so each auth page gets a
        // fresh copy bound to this instance.
        initLogin();
        // This loading dialog is hidden either at the start of onResult or in onVerifyEnd,
        // whichever runs first.
        NBLoading.getInstance().setLabel("请稍后...").show();
        OneLoginHelper.with().requestToken(initConfig(), oneLoginListener);
    }

    /**
     * Second step of the login: sends the SDK's process_id, token and authcode, merged into the
     * common request params, to the server, which returns the account.
     */
    private void verify(String process_id, String token, String authcode) {
        Map<String, String> map = new HashMap<>();
        map.put("process_id", process_id);
        map.put("token", token);
        map.put("authcode", authcode);
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + ConstSDK.CHECK_PHONE_URL, NBHTTP.getCommonReqParams(map), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // A reply without a data object is treated as a failure: its msg is toasted and
                // the flow falls back through onVerifyEnd(3).
                if (data == null) {
                    onFailed(result);
                    return;
                }
                String msg = data.optString("msg");
                // The status code comes from the top level of the reply, while msg and the account
                // fields come from inside data.
                int code = result.optInt("code");
                String uid = data.optString("uid");
                String _token = data.optString("token");
                String mUsername = data.optString("username");
                data.optString("password");
                String mobile_bind = data.optString("phone");

                // Any code other than 200 shows the server's message and falls back to the login
                // view through onVerifyEnd(3).
                switch (code) {
                    default:
                        ToastUtil.showShortToastCenter(msg);
                        onVerifyEnd(3);
                        break;

                    case 200:
                        // On 200 the account is stored keyed by phone number and marked logged in.
                        // The third argument is true only when a username came back, so username
                        // "" gives false. onVerifyEnd(2) then just closes the auth page.
                        Passport.getInstance().addUser(mobile_bind, _token, uid);
                        Passport.getInstance().loginSuccess(uid, _token, !mUsername.equals(""), mobile_bind);
                        Passport.getInstance().setUserToken(mobile_bind, _token);
                        onVerifyEnd(2);
                        break;
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                ToastUtil.showShortToastCenter(result.optString("msg"));
                onVerifyEnd(3);
            }
        });
    }
    /**
     * SDK callbacks for one token request. Only onResult and onSwitchButtonClick change the flow;
     * the other callbacks only log or defer to the base class.
     */
    private AbstractOneLoginListener oneLoginListener = new AbstractOneLoginListener() {
        /**
         * 关键回调结果
         * @param jsonObj
         */
        @Override
        public void onResult(JSONObject jsonObj) {
            String errorCode = "";
            // Hidden first so that neither the success path nor any error path leaves the loading
            // dialog up.
            NBLoading.getInstance().hide();
            try {
                // getInt and getString throw JSONException when status, process_id, token or
                // errorCode is missing; the catch below treats that as a plain failure (code 1).
                if (jsonObj.getInt("status") == 200) {
                    String process_id = jsonObj.getString("process_id");
                    String token = jsonObj.getString("token");
                    // authcode is optional: optString gives "" when it is absent, while process_id
                    // and token are required.
                    String authcode = jsonObj.optString("authcode");
                    verify(process_id, token, authcode);
                } else {
                    errorCode = jsonObj.getString("errorCode");
                    // The log text marks these two codes as the user closing the auth page with
                    // the back key; code 0 reopens the default login view.
                    if (errorCode.equals("-20301") || errorCode.equals("-20302")) {
                        onVerifyEnd(0);
                        Log.d(TAG, "用户点击返回键关闭了授权页面");
                        return;
                    } else if (errorCode.equals("-20303")) {
                        // onSwitchButtonClick has already opened the other login.
                        Log.d(TAG, "用户点击切换账号");
                        return;
                    }
                    // Any other error code ends with code 1, which shows the same default login
                    // view as 0 and 3.
                    onVerifyEnd(1);
                }
            } catch (JSONException e) {
                onVerifyEnd(1);
            }
        }

        /**
         * 点击协议回调方法
         * @param clickText  协议名称
         * @param clickLink  协议的链接地址
         */
        @Override
        public void onPrivacyClick(String clickText, String clickLink) {
            Log.d(TAG, "当前点击了隐私条款名为：" + clickText + "---地址为:" + clickLink);
        }

        /**
         * 当前点击了登录按钮的回调
         */
        @Override
        public void onLoginButtonClick() {
            Log.d(TAG, "当前点击了登录按钮");
        }

        @Override
        public void onSwitchButtonClick() {
            super.onSwitchButtonClick();
            // Code 4 opens the login view with argument 1; onResult returns early for -20303 so
            // this is not followed by a second fallback.
            onVerifyEnd(4);
        }

        /**
         * 点击返回键回调
         */
        @Override
        public void onBackButtonClick() {
            super.onBackButtonClick();
        }

        @Override
        public void onRequestTokenSecurityPhone(String currentPhone) {
            super.onRequestTokenSecurityPhone(currentPhone);
        }

        @Override
        public void onLoginLoading() {
            Log.d(TAG, "开始加载 loading");
        }

        @Override
        public void onAuthActivityCreate(Activity activity) {
            Log.d(TAG, "当前弹起授权页面:" + activity.getClass().getSimpleName());
        }

        @Override
        public void onAuthActivityResult(int i, int i1, Intent intent) {
            super.onAuthActivityResult(i, i1, intent);
        }

        @Override
        public void onAuthWebActivityCreate(Activity activity) {
            Log.d(TAG, "当前弹起授权Web页面:" + activity.getClass().getSimpleName());
        }

        @Override
        public void onPrivacyCheckBoxClick(boolean isChecked) {
            Log.d(TAG, "当前点击了CheckBox, CheckBox 选择状态:" + isChecked);
        }
    };
    /**
     * Single exit for the flow. 0 (closed), 1 (SDK error) and 3 (server rejected) show the default
     * login view, 4 (other-login choice) shows variant 1, and 2 (success) only closes the auth
     * page. Any other value also just closes it.
     */
    private void onVerifyEnd(int code) {
        NBLoading.getInstance().hide();
        OneLoginHelper.with().dismissAuthActivity();
        switch (code) {
            case 0:
            case 1:
            case 3:
                Passport.getInstance().showLoginNewView();
                break;
            case 2:
                break;
            case 4:
                Passport.getInstance().showLoginNewView(1);
                break;
        }
    }
}
