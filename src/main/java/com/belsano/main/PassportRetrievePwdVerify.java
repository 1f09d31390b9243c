/*
 * Checks that the user knows the bound phone number, sends and checks an SMS code, and then resets
 * the password. The number passed in is shown only as its first three and last three characters.
 * The middle digits are typed into five separate inputs, and every request rebuilds the full
 * number by joining the prefix, the five fields and the suffix. Get-code posts to sendcode and, on
 * code 200, hands the server's delay to mHandler, which locks the button for a countdown. The
 * change button posts to verify, and the auth_code from that reply goes straight into
 * changePassword, which posts to reset-pass.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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

/**
 * 找回密码校验
 */
public class PassportRetrievePwdVerify extends BaseDialog {
    private static final String TAG = "PassportRetrievePwdVerify";
    private Activity sContext;
    /**
     * Full number rebuilt from the screen before each request; it is never read from mPhone
     * directly.
     */
    private String inputPhone;
    private EditText etInputPhone1;
    private EditText etInputPhone2;
    private EditText etInputPhone3;
    private EditText etInputPhone4;
    private EditText etInputPhone5;
    private TextView tvPhoneBefore;
    private TextView tvPhoneAfter;
    /**
     * Number given by the caller; used only to fill the visible prefix and suffix.
     */
    private String mPhone;
    private EditText etCode;
    private String mCode;
    private EditText etNewPassword;
    private Button mGetCode;
    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the looper of the
     * thread running onCreate. The countdown therefore runs there, whatever thread the HTTP
     * callback uses.
     */
    private Handler mHandler;

    public PassportRetrievePwdVerify(Context mContext, String phone) {
        super(mContext);
        sContext = (Activity) mContext;
        mPhone = phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_retrieve_pwd_verify"));

        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Passport.getInstance().showLoginNewView();
            }
        });

        mGetCode = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_get_code"));
        mGetCode.setOnClickListener(btGetCodeClick());
        etCode = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_code"));

        //获取手机号码
        tvPhoneBefore = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_phone_before"));
        // A non-empty phone must have at least three characters, or substring throws. Null or
        // empty leaves both labels blank, so the rebuilt number is just the typed digits.
        tvPhoneBefore.setText(mPhone != null && !mPhone.equals("") ? mPhone.substring(0, 3) : "");
        tvPhoneAfter = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_phone_after"));
        // Takes the last three characters; for an 11-character number that is indices 8 to 10.
        tvPhoneAfter.setText(mPhone != null && !mPhone.equals("") ? mPhone.substring(mPhone.length() - 3, mPhone.length()) : "");
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btnChangePwd")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckCodeVerification();
            }
        });
        etNewPassword = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_new_pwd"));
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Only what == 200 is handled; the sender sets what to the response code, which is
                // 200 on that branch.
                if (msg.what == 200) {
                    int delay = msg.getData().getInt("delay");

                    mGetCode.setClickable(false);
                    mGetCode.setEnabled(false);
                    // The delay is in seconds. For delay 60 the timer runs 60000 ms with
                    // one-second ticks, and each tick shows l/1000, the whole seconds left rounded
                    // down.
                    new CountDownTimer(delay * 1000, 1000) {
                        @Override
                        public void onTick(long l) {
                            mGetCode.setText("（" + (l / 1000) + "）秒后重试");
                        }

                        @Override
                        public void onFinish() {
                            mGetCode.setClickable(true);
                            mGetCode.setText("获取验证码");
                            mGetCode.setEnabled(true);
                        }
                    }.start();

                }

            }
        };

        etInputPhone1 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_1"));
        etInputPhone2 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_2"));
        etInputPhone3 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_3"));
        etInputPhone4 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_4"));
        etInputPhone5 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_input_phone_5"));
        // Focus starts on the first digit field; the chain below then moves focus forward on
        // typing and back on deleting.
        NBUtils.editTextGetFocus(etInputPhone1);
        setInputPhone(etInputPhone1, etInputPhone2);
        setInputPhone(etInputPhone2, etInputPhone3);
        setInputPhone(etInputPhone3, etInputPhone4);
        setInputPhone(etInputPhone4, etInputPhone5);
        // The last digit field forwards to the code input, which gets no backward watcher because
        // of the early return in setInputPhone.
        setInputPhone(etInputPhone5, etCode);
        Passport.getInstance().kfTextProcessing(findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_agreement_msg")));

    }

    /**
     * Links two inputs. Text inserted at position 0 while replacing nothing, as when typing into
     * an empty field, moves focus to getEtFocus, and any change in getEtFocus pulls focus back to
     * inputPhone. A middle field gets its backward watcher in the earlier call and its forward
     * watcher in the later one, and watchers run in the order added. Typing into field 2 therefore
     * first focuses field 1 and then field 3, ending on field 3. Deleting its digit (before == 1)
     * fires only the backward move.
     */
    private void setInputPhone(final EditText inputPhone, final EditText getEtFocus) {
        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int i2) {
                if (start == 0 && before == 0) {
                    NBUtils.editTextGetFocus(getEtFocus);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // etCode gets no backward watcher, so typing the code keeps focus there.
        if (getEtFocus == etCode) {
            return;
        }
        getEtFocus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                NBUtils.editTextGetFocus(inputPhone);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private View.OnClickListener btGetCodeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // For prefix 138, digits 1, 2, 3, 4, 5 and suffix 678 this yields 13812345678.
                // Empty fields simply shorten the string, because nothing checks its length.
                inputPhone = tvPhoneBefore.getText().toString()
                        + etInputPhone1.getText().toString()
                        + etInputPhone2.getText().toString()
                        + etInputPhone3.getText().toString()
                        + etInputPhone4.getText().toString()
                        + etInputPhone5.getText().toString()
                        + tvPhoneAfter.getText().toString();

                Map<String, String> reqParams = new HashMap<>();
                reqParams.put("codetype", "findpass");
                reqParams.put("mobile", inputPhone);

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode", NBHTTP.getCommonReqParams(reqParams), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        // Missing data routes to onFailed even when the code is 200, so no
                        // countdown starts.
                        if (data == null) {
                            onFailed(response);
                            return;
                        }
                        int code = response.optInt("code");
                        // optInt yields 0 when delay is missing, which gives a zero-length
                        // countdown that re-enables the button at once.
                        int delay = data.optInt("delay");
                        String msg = response.optString("msg");

                        if (code != 200) {
                            ToastUtil.showShortToastCenter(msg);
                        } else {
                            // The countdown goes through mHandler instead of touching mGetCode
                            // here, so the button is updated on the handler's thread.
                            Message message = new Message();
                            message.what = code;
                            Bundle bundle = new Bundle();
                            bundle.putInt("delay", delay);
                            message.setData(bundle);
                            mHandler.sendMessage(message);

                            ToastUtil.showShortToastCenter(msg);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject response) {
                        String msg = response.optString("msg");
                        int code = response.optInt("code");
                        // Code 999 is replaced by a fixed get-code-failed text with the code
                        // appended; other codes show the server msg.
                        msg = code == 999 ? "获取验证码失败，请重试(" + code + ")" : msg;
                        ToastUtil.showShortToastCenter(msg);
                    }
                });
            }

        };
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to login and still passes the key to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the rebuilt number and the typed code to verify. Only a code-200 reply with a data
     * object reaches changePassword, carrying its auth_code, which is empty if the key is missing.
     */
    private void CheckCodeVerification() {
        mCode = etCode.getText().toString();
        inputPhone = tvPhoneBefore.getText().toString()
                + etInputPhone1.getText().toString()
                + etInputPhone2.getText().toString()
                + etInputPhone3.getText().toString()
                + etInputPhone4.getText().toString()
                + etInputPhone5.getText().toString()
                + tvPhoneAfter.getText().toString();

        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("codetype", "findpass");
        reqParams.put("mobile", inputPhone);
        reqParams.put("vcode", mCode);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/verify", NBHTTP.getCommonReqParams(reqParams), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (data == null) {
                    onFailed(response);
                    return;
                }

                int code = response.optInt("code");
                String msg = response.optString("msg");

                if (code != 200) {
                    NBUtils.log(TAG, "验证码校验失败 code:" + code);
                    ToastUtil.showShortToastCenter(msg);
                } else {
                    String authCode = data.optString("auth_code");
                    changePassword(authCode);
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                String msg = response.optString("msg");
                int code = response.optInt("code");
                // Uses the same 999 text as the get-code request.
                msg = code == 999 ? "获取验证码失败，请重试(" + code + ")" : msg;
                ToastUtil.showShortToastCenter(msg);
            }
        });
    }

    /**
     * Rebuilds the number again from the fields, so edits made after verification change the
     * mobile sent with the auth_code.
     */
    private void changePassword(final String authCode) {
        inputPhone = tvPhoneBefore.getText().toString()
                + etInputPhone1.getText().toString()
                + etInputPhone2.getText().toString()
                + etInputPhone3.getText().toString()
                + etInputPhone4.getText().toString()
                + etInputPhone5.getText().toString()
                + tvPhoneAfter.getText().toString();

        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("password", etNewPassword.getText().toString());
        // password_repeat is filled from the same field, so it always equals password.
        reqParams.put("password_repeat", etNewPassword.getText().toString());
        reqParams.put("auth_code", authCode);
        reqParams.put("mobile", inputPhone);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/reset-pass", NBHTTP.getCommonReqParams(reqParams), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject response) {
                // Any reply that reaches onSuccess counts as a completed reset, with no check of
                // code or data; the shared loading indicator is hidden in both outcomes.
                NBLoading.getInstance().hide();
                Passport.getInstance().editPwdSuccess();
                ToastUtil.showShortToastCenter(response.optString("msg"));
            }

            @Override
            public void onFailed(JSONObject response) {
                NBLoading.getInstance().hide();
                String msg = response.optString("msg");
                int code = response.optInt("code");
                // Code 999 shows a fixed try-later text with the code; any other code shows the
                // server msg.
                msg = code == 999 ? "密码修改失败，请稍候再试(" + code + ")" : msg;
                ToastUtil.showShortToastCenter(msg);
            }
        });
    }
}
