/*
 * Changes a password using the old one, for a username passed in by the caller. The change button
 * posts the username, the old password and the new password to the edit-password endpoint while
 * NBLoading is shown. Both callbacks hide the loading indicator. On success the user is recorded
 * through addUser with an empty token and the returned uid, and editPwdSuccess is called; on
 * failure a toast shows the message. The back arrow and the back key always return to the new
 * login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportChangePwdToNew extends BaseDialog {
    private static final String TAG = "PassportChangePwdToNew";
    private Activity sContext;

    private EditText etPassword, etNewPassword;
    private String username;

    public PassportChangePwdToNew(Context context, String _username) {
        super(context);
        sContext = (Activity) context;
        // The username is sent as given in the change request and in addUser.
        this.username = _username;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_change_pwd_to_new"));

        initView();
    }

    private void initView() {
        etPassword = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_pwd"));
        etNewPassword = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_new_pwd"));

        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginNewView();
            }
        });

        // 清除密码
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgClean")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPassword.setText("");
            }
        });

        // 清除密码
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgCleanNew")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etNewPassword.setText("");
            }
        });

        // 修改密码
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btnChange")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen has only one new-password field, so it fills both password and
                // password_repeat; nothing here compares them, checks the old password or rejects
                // empty input.
                String newPassword = etNewPassword.getText().toString();

                Map<String, String> map = new HashMap<>();
                map.put("username", username);
                map.put("password_old", etPassword.getText().toString());
                map.put("password", newPassword);
                map.put("password_repeat", newPassword);

                // The loading indicator is shown before the request starts; each callback hides it
                // first, so it does not stay up after either result.
                NBLoading.getInstance().setLabel("修改中...").show();

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/edit-password",
                        NBHTTP.getCommonReqParams(map), new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                NBLoading.getInstance().hide();

                                String msg = json.optString("msg");

                                ToastUtil.showShortToastCenter(msg);

                                // The uid comes from the response's data object and is stored
                                // through addUser with an empty string as the token.
                                JSONObject data = json.optJSONObject("data");
                                String uid = data.optString("uid");
                                Passport.getInstance().addUser(username, "", uid);
                                Passport.getInstance().editPwdSuccess();
                            }

                            @Override
                            public void onFailed(JSONObject json) {
                                NBLoading.getInstance().hide();

                                String msg = json.optString("msg");

                                int code = json.optInt("code");
                                // Only code 999 gets the fixed retry text; any other code shows
                                // the server msg as given.
                                String emsg = code == 999 ? "密码修改失败，请稍候再试(999)" : msg;
                                ToastUtil.showShortToastCenter(emsg);
                            }
                        });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back always goes to the new login view, whatever screen opened this one, and the key
            // still reaches super.onKeyDown.
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }
}
