/*
 * Resets a password through a bound mobile number. The first three and last three digits are
 * shown, and the user types the five middle digits into five single fields. The full number is
 * rebuilt from the two labels and the five fields before each request. Get-code posts to sendcode;
 * on code 200 it sends a Message to mHandler, which disables the button and counts down the
 * server's delay. Submit posts the code to verify; a 200 with data passes auth_code to
 * changePassword, which posts to reset-pass and calls editPwdSuccess on success. TextWatchers move
 * the focus between the digit fields.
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

public class PassportChangePwdVerify extends BaseDialog {
    private static final String TAG = "PassportChangePwdVerify";
    private Activity sContext;
    /**
     * Set only in CheckCodeVerification, from the code field at click time.
     */
    private String mCode; //输入的验证码
    private EditText etCode;
    private Button mGetCode;
    /**
     * Only the first three and last three characters of this value are used, as label text.
     */
    private String mPhone;
    private Handler mHandler;
    /**
     * Rebuilt before every request, so each request uses the field contents at that moment.
     */
    private String inputPhone;

    private TextView tvPhoneBefore, tvPhoneAfter;
    private EditText etInputPhone1, etInputPhone2, etInputPhone3, etInputPhone4, etInputPhone5;
    private EditText etNewPassword;

    public PassportChangePwdVerify(Context context, String _phone) {
        super(context);
        sContext = (Activity) context;
        this.mPhone = _phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_change_pwd_verify"));

        View imgBack = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack"));
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginNewView();
            }
        });

        mGetCode = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_get_code"));
        mGetCode.setOnClickListener(btGetCodeClick());

        etCode = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_code"));
        tvPhoneBefore = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_phone_before"));
        // For "13812345678" the labels show "138" and "678", and the five middle digits come from
        // the fields. A null or empty value leaves both labels blank, so the rebuilt number is
        // just the five typed digits.
        tvPhoneBefore.setText(mPhone == null || "".equals(mPhone) ? "" : mPhone.substring(0, 3));

        tvPhoneAfter = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_phone_after"));
        tvPhoneAfter.setText(mPhone == null || "".equals(mPhone) ? "" : mPhone.substring(mPhone.length() - 3, mPhone.length()));

        // 取回密码
        View btnForgetPwd = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btnChangePwd"));
        btnForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckCodeVerification();
            }
        });

        etNewPassword = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_new_pwd"));

        // The handler is created in onCreate on the UI thread, so handleMessage runs there, where
        // mGetCode may be changed and the CountDownTimer started. Only what == 200 acts, and
        // btGetCodeClick sends only that value.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    //接收到Message之后，获取验证码的Button不可点击，并倒数计时
                    mGetCode.setClickable(false);
                    mGetCode.setEnabled(false);
                    int delay = msg.getData().getInt("delay");
                    // The delay is in seconds and is converted to milliseconds. With delay 60 the
                    // button shows whole seconds left by integer division, so 59,999 ms shows 59.
                    // It is re-enabled in onFinish. A delay of 0, which optInt gives when delay is
                    // missing, ends the countdown at once.
                    new CountDownTimer(delay * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            mGetCode.setText("（" + millisUntilFinished / 1000 + "）秒后重试");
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

        // Focus starts on the first digit field.
        NBUtils.editTextGetFocus(etInputPhone1);
        // Each call gives the first field a forward watcher and the second a back watcher. On
        // fields two to five, the back watcher is registered before the forward one and runs
        // first. For example, typing the first digit into an empty field 3 focuses field 2, then
        // field 4, so focus ends on 4. Deleting its only digit moves focus to field 2.
        setInputPhone(etInputPhone1, etInputPhone2);
        setInputPhone(etInputPhone2, etInputPhone3);
        setInputPhone(etInputPhone3, etInputPhone4);
        setInputPhone(etInputPhone4, etInputPhone5);
        setInputPhone(etInputPhone5, etCode);


        TextView tvAgreementMsg = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_agreement_msg"));
        Passport.getInstance().kfTextProcessing(tvAgreementMsg);
    }

    private void setInputPhone(final EditText inputPhone, final EditText getEtFocus) {
        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // start 0 with before 0 is an insertion at the start that replaces nothing, such
                // as the first character typed into an empty field. Deletions have before greater
                // than 0, so they never move focus forward.
                if (start == 0 && before == 0) {
                    NBUtils.editTextGetFocus(getEtFocus);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The code field gets no back watcher, so typing the code never pulls focus back to the
        // fifth digit field.
        if (getEtFocus == etCode) {
            return;
        }
        getEtFocus.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NBUtils.editTextGetFocus(inputPhone);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private View.OnClickListener btGetCodeClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No length or digit check is made; with labels "138" and "678" and digits
                // 1,2,3,4,5 the number sent is "13812345678".
                inputPhone = tvPhoneBefore.getText().toString()
                        + etInputPhone1.getText().toString()
                        + etInputPhone2.getText().toString()
                        + etInputPhone3.getText().toString()
                        + etInputPhone4.getText().toString()
                        + etInputPhone5.getText().toString()
                        + tvPhoneAfter.getText().toString();

                Map<String, String> map = new HashMap<>();
                // The same codetype value is sent to verify, so the code requested here is the one
                // checked there.
                map.put("codetype", "findpass");
                map.put("mobile", inputPhone);

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode",
                        NBHTTP.getCommonReqParams(map), new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                JSONObject data = json.optJSONObject("data");
                                // A response without a data object goes to onFailed, which shows
                                // msg or the fixed 999 text.
                                if (data == null) {
                                    this.onFailed(json);
                                    return;
                                }

                                int code = json.optInt("code");
                                int delay = data.optInt("delay");
                                String msg = json.optString("msg");

                                if (code != 200) {
                                    ToastUtil.showShortToastCenter(msg);
                                    return;
                                }

                                // code is 200 at this point, so what matches the handler's check;
                                // the delay travels in the Bundle.
                                Message message = new Message();
                                message.what = code;
                                Bundle bundle = new Bundle();
                                bundle.putInt("delay", delay);
                                message.setData(bundle);
                                mHandler.sendMessage(message);

                                ToastUtil.showShortToastCenter(msg);
                            }

                            @Override
                            public void onFailed(JSONObject json) {
                                String msg = json.optString("msg");

                                int code = json.optInt("code");
                                String emsg = code == 999 ? "获取验证码失败，请重试(999)" : msg;
                                ToastUtil.showShortToastCenter(emsg);
                            }
                        });
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back always goes to the new login view, and the key still reaches super.onKeyDown.
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void CheckCodeVerification() {
        mCode = etCode.getText().toString();
        inputPhone = tvPhoneBefore.getText().toString()
                + etInputPhone1.getText().toString()
                + etInputPhone2.getText().toString()
                + etInputPhone3.getText().toString()
                + etInputPhone4.getText().toString()
                + etInputPhone5.getText().toString()
                + tvPhoneAfter.getText().toString();

        Map<String, String> map = new HashMap<>();
        map.put("codetype", "findpass");
        map.put("mobile", inputPhone);
        map.put("vcode", mCode);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/verify",
                NBHTTP.getCommonReqParams(map), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        if (data == null) {
                            this.onFailed(json);
                            return;
                        }

                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        if (code != 200) {
                            NBUtils.log(TAG, "验证码校验失败 code:" + code);
                            ToastUtil.showShortToastCenter(msg);
                            return;
                        }

                        // The auth_code from verify goes to changePassword, which rebuilds the
                        // phone number and sends it along with this code.
                        String auth_code = data.optString("auth_code");
                        changePassword(auth_code);
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        String msg = json.optString("msg");

                        int code = json.optInt("code");
                        String emsg = code == 999 ? "获取验证码失败，请重试(999)" : msg;
                        ToastUtil.showShortToastCenter(emsg);
                    }
                });
    }

    private void changePassword(String auth_code) {

        // The number is rebuilt from the current fields, so any edit made after verification is
        // what reset-pass receives.
        inputPhone = tvPhoneBefore.getText().toString()
                + etInputPhone1.getText().toString()
                + etInputPhone2.getText().toString()
                + etInputPhone3.getText().toString()
                + etInputPhone4.getText().toString()
                + etInputPhone5.getText().toString()
                + tvPhoneAfter.getText().toString();

        Map<String, String> map = new HashMap<>();
        // One field fills both password and password_repeat, and it is sent without a local check.
        map.put("password", etNewPassword.getText().toString());
        map.put("password_repeat", etNewPassword.getText().toString());
        map.put("auth_code", auth_code);
        map.put("mobile", inputPhone);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/reset-pass",
                NBHTTP.getCommonReqParams(map), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        NBLoading.getInstance().hide();
                        // editPwdSuccess is called before the toast shows the server msg.
                        Passport.getInstance().editPwdSuccess();
                        ToastUtil.showShortToastCenter(json.optString("msg"));
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        NBLoading.getInstance().hide();

                        String msg = json.optString("msg");

                        int code = json.optInt("code");
                        // Only code 999 gets the fixed text; any other code shows the server msg.
                        String emsg = code == 999 ? "密码修改失败，请稍候再试(999)" : msg;
                        ToastUtil.showShortToastCenter(emsg);
                    }
                });
    }
}
