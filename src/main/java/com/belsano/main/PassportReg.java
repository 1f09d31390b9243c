/*
 * Registration dialog that can start with a username already filled in. The register button sends
 * the username and password to the server with a loading dialog shown. On success it stores the
 * new account and reports login success through Passport. The back button and the back key both
 * return to the login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportReg extends BaseDialog {
    private static final String TAG = "Passport";
    private Activity sContext;
    private EditText mUsername;
    private EditText mPassword;
    /**
     * Optional pre-filled username; an empty string or null leaves the input empty.
     */
    private String username = "";
    private TextView tv_agreement;

    public PassportReg(Context context) {
        super(context);
        // Both constructors cast, so the dialog needs an Activity as its context.
        sContext = (Activity) context;
    }

    //预填用户名
    public PassportReg(Context context, String username) {
        super(context);
        sContext = (Activity) context;
        this.username = username;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_reg"));

        //返回按钮
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(backBtnClick());

        //注册按钮
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_reg_login")).setOnClickListener(regBtnClick());

        //输入框
        mUsername = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_username"));
        mPassword = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_pwd"));
        if (username != null && !username.equals("")) {
            mUsername.setText(username);
        }

        //注册协议
        tv_agreement = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_agreement"));
        // The agreement text is handed to Passport together with its current string, so that
        // string must already be set in the layout.
        Passport.getInstance().processingAgreementText(tv_agreement, tv_agreement.getText().toString());

        //输入框清空按钮
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgUserClean")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsername.setText("");
            }
        });

        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgPwdClean")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPassword.setText("");
            }
        });
    }


    private View.OnClickListener backBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the login view; this listener does not call dismiss on this dialog.
                Passport.getInstance().showLoginNewView();
            }
        };
    }

    private View.OnClickListener regBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBUtils.hiddenKeyboard(sContext);
                // The username is trimmed and the password is sent as typed. The password also
                // fills password_repeat, so the server's repeat check always matches.
                final String username = mUsername.getText().toString().trim();
                final String password = mPassword.getText().toString();


                Map<String, String> map = new HashMap<>();
                map.put("username", username);
                map.put("password", password);
                map.put("password_repeat", password);
                // Hidden at the start of both callbacks, so every reply clears it.
                NBLoading.getInstance().setLabel("注册中...").show();

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/register", NBHTTP.getCommonReqParams(map), new NBHTTPResult() {


                    @Override
                    public void onSuccess(JSONObject result) {
                        NBLoading.getInstance().hide();
                        JSONObject data = result.optJSONObject("data");
                        // A reply without data is handled as a failure, which clears the loading
                        // dialog and applies the error-code rules.
                        if (data == null) {
                            onFailed(result);
                            return;
                        }
                        String _username = data.optString("username");
                        data.optString("password");
                        String uid = data.optString("uid");
                        String token = data.optString("token");
                        String mobile_bind = data.optString("mobile_bind");

                        Passport.getInstance().addUser(_username, token, uid);
                        // The flag is always true here because the account was just created with a
                        // username; mobile_bind is whatever the server returned, possibly "".
                        Passport.getInstance().loginSuccess(uid, token, true, mobile_bind);
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBLoading.getInstance().hide();
                        int code = result.optInt("code");
                        // Codes 888 and 889 show no toast, 999 shows a fixed retry message, and
                        // any other code shows the server's msg.
                        if (code != 888 && code != 889) {
                            String msg = result.optString("msg");
                            ToastUtil.showShortToastCenter(code == 999 ? "注册失败，请稍候再试(999)" : msg);
                        }
                    }
                });
            }
        };
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key shows the login view first and then still passes the key to the default
            // dialog handling.
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }

}
