/*
 * Asks for an account, checks it with the server and routes the user onward in password recovery.
 * The confirm button posts the typed text to the is-bind endpoint. A reply with code 200 and a
 * non-empty mobile opens the verification dialog with that number, while an empty mobile opens the
 * PassportRetrievePwdToKf view. The back image and the back key both return to the login view
 * through the shared Passport instance. onCreate must run before any click, because it looks up
 * the views the listeners read.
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
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 找回密码
 */
public class PassportRetrievePwd extends BaseDialog {
    private static final String TAG = "PassportRetrievePwd";
    /**
     * Held as an Activity for resource lookups by name; every layout and view ID in onCreate comes
     * from GetResourceIDUtils with this context.
     */
    private Activity sContext;
    private EditText confirmAccount;
    private TextView tvPrompt;
    /**
     * Last account submitted; it is overwritten from the field on each confirm click.
     */
    private String mAccount = "";

    /**
     * The context must be an Activity, or the cast throws.
     */
    public PassportRetrievePwd(Context mContext) {
        super(mContext);
        sContext = (Activity) mContext;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_retrieve_pwd"));
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(retrievePwdBackClick());
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "confirmAccountBtn")).setOnClickListener(confirmAccountClick());
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "cleanAccountImageB")).setOnClickListener(cleanAccountClick());
        confirmAccount = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "confirmAccountEditT"));
        tvPrompt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tvPrompt"));
        // The text is set before kfTextProcessing so that call works on the final prompt.
        tvPrompt.setText("请输入需要重置密码的账号,若忘记账号请联系 客服");
        Passport.getInstance().kfTextProcessing(tvPrompt);
    }

    private View.OnClickListener retrievePwdBackClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginNewView();
            }
        };
    }

    private View.OnClickListener confirmAccountClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // No local check is made, so an empty field is posted as an empty condition.
                mAccount = confirmAccount.getText().toString();

                Map<String, String> reqParams = new HashMap<>();
                reqParams.put("condition", mAccount);

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/is-bind", NBHTTP.getCommonReqParams(reqParams), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A reply without a data object is handled as a failure even if its code
                        // is 200, so the toast shows the server msg or the 999 text.
                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            onFailed(response);
                            return;
                        }
                        int code = response.optInt("code");
                        String msg = response.optString("msg");

                        if (code != 200) {
                            ToastUtil.showShortToastCenter(msg);
                        } else {
                            String mobile = data.optString("mobile");
                            // An absent or empty mobile (optString gives an empty string for a
                            // missing key) sends the user to showRetrievePwdToKfView instead of
                            // the verify dialog.
                            if (!mobile.equals("")) {
                                Passport.getInstance().showRetrievePwdVerify(mobile);
                            } else {
                                Passport.getInstance().showRetrievePwdToKfView();
                            }
                        }
                    }

                    @Override
                    public void onFailed(JSONObject response) {
                        String msg = response.optString("msg");
                        int code = response.optInt("code");
                        // Code 999 gets a fixed retry message with the code appended, ending in
                        // (999). Any other code shows the server msg, which is empty if the key is
                        // missing.
                        msg = code == 999 ? "账号查询失败，请重试(" + code + ")" : msg;
                        ToastUtil.showShortToastCenter(msg);
                    }
                });

            }
        };
    }

    private View.OnClickListener cleanAccountClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAccount.setText("");
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Navigates to login, then still passes the event to the superclass for its usual key
            // handling.
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }

}
