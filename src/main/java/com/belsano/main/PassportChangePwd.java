/*
 * Asks for an account identifier and posts it to the is-bind endpoint to decide how the password
 * change goes on. A bound mobile leads to the SMS verify dialog; no mobile leads to the
 * old-password dialog with the typed username. The back arrow and the back key route the same way:
 * to the quick-login view when Passport.isFromSwitchLogin is set, clearing the flag afterwards,
 * and otherwise to the new login view.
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
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportChangePwd extends BaseDialog {
    private static final String TAG = "PassportChangePwd";
    private Activity sContext;

    private EditText mUsername;

    public PassportChangePwd(Context context) {
        super(context);
        // The context must be an Activity; the cast fails otherwise.
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_change_pwd"));

        View imgBack = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack"));
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Passport.getInstance().isFromSwitchLogin) {
                    Passport.getInstance().showSwiftLoginView();
                    // The flag is cleared after use, so a later back press from this dialog goes
                    // to showLoginNewView unless the flag is set again.
                    Passport.getInstance().isFromSwitchLogin = false;
                } else {
                    Passport.getInstance().showLoginNewView();
                }
            }
        });

        mUsername = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "etUser"));

        View imgClean = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgClean"));
        imgClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsername.setText("");
            }
        });

        View btnNext = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btnNext"));
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccount();
            }
        });
    }


    private void checkAccount() {
        // The typed text is sent without trimming or checks, so an empty field still posts an
        // empty condition.
        final String username = mUsername.getText().toString();

        Map<String, String> map = new HashMap<>();
        map.put("condition", username);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/is-bind",
                NBHTTP.getCommonReqParams(map), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // A response without a data object is handled as a failure. For example,
                        // {"code":999} has no data, so onFailed shows the fixed 999 text.
                        JSONObject data = json.optJSONObject("data");
                        if (data == null) {
                            this.onFailed(json);
                            return;
                        }

                        int code = json.optInt("code");
                        String msg = json.optString("msg");

                        // A response with data but a code other than 200 shows the server msg, and
                        // the dialog stays open.
                        if (code != 200) {
                            ToastUtil.showShortToastCenter(msg);
                            return;
                        }

                        String mobile = data.optString("mobile");
                        // optString returns "" for a missing mobile, so a missing key and an empty
                        // value both lead to the old-password dialog with the typed username.
                        if (!mobile.equals("")) {
                            Passport.getInstance().showChangePwdVerify(mobile);
                        } else {// 未绑定手机
                            Passport.getInstance().showChangePwdToNewView(username);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        String msg = json.optString("msg");
                        int code = json.optInt("code");
                        // Only code 999 is replaced by fixed text. A missing code reads as 0
                        // through optInt, so msg is shown, and it may be empty.
                        String emsg = code == 999 ? "账号查询失败，请重试(999)" : msg;
                        ToastUtil.showShortToastCenter(emsg);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Same routing as the back arrow; super.onKeyDown still receives the key afterwards.
            if (Passport.getInstance().isFromSwitchLogin) {
                Passport.getInstance().showSwiftLoginView();
                Passport.getInstance().isFromSwitchLogin = false;
            } else {
                Passport.getInstance().showLoginNewView();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
