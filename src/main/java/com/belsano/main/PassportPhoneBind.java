/*
 * Dialog that binds a phone number to the account given by mUid and mToken. The get-code button
 * asks the server for an SMS code, and on success a Handler message starts a countdown that locks
 * the button. The confirm button sends the number, code and account to the bind endpoint. If the
 * server answers 300, a prompt asks the user whether to replace the existing binding and resends
 * with replace set to "1". Every dismiss, whether after a successful bind or from the close view,
 * notifies the onLister callback.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportPhoneBind extends BaseDialog {
    private Activity sContext;
    /**
     * Account credentials passed in unchanged with every bind request; this dialog never changes
     * them.
     */
    private String mUid;
    private String mToken;
    private Button btGetCode;
    private EditText etPhone;
    private EditText etCode;
    private Button determine;
    /**
     * Called from dismiss with no null check, so callers must pass a non-null listener.
     */
    private onLister lister;
    private Handler mHandler;
    /**
     * The number from the last bind attempt, trimmed; overwritten each time phoneBind runs.
     */
    private String phone = "";
    private Button cancel;

    public PassportPhoneBind(Context context, String mUid, String mToken, onLister lister) {
        super(context);
        // The cast means the dialog must be built with an Activity; any other Context throws
        // ClassCastException.
        sContext = (Activity) context;
        this.mUid = mUid;
        this.mToken = mToken;
        this.lister = lister;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_phone_bind"));
        determine = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_determine"));
        determine.setOnClickListener(BindClick());
        //隐藏关闭按钮
        cancel = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_cancel"));
        // The cancel button gets a listener but is then hidden, so go_Shutdown is the visible way
        // to close the dialog.
        cancel.setOnClickListener(closeBtnClick());
        cancel.setVisibility(View.GONE);
        etPhone = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_phone"));
        etCode = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_code"));
        btGetCode = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_get_code"));
        btGetCode.setOnClickListener(btGetCodeClick());

        View goShutdown = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "go_Shutdown"));
        goShutdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Created with the no-argument constructor, so it runs on the thread that called onCreate;
        // the HTTP callback hands the countdown to it instead of touching views itself. Only what
        // == 200 is acted on.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    int delay = msg.getData().getInt("delay");
                    // The button stays disabled until the timer's onFinish, so no second code can
                    // be requested during the countdown.
                    btGetCode.setClickable(false);
                    btGetCode.setEnabled(false);
                    etCode.requestFocus();
                    // delay is in seconds: a delay of 60 runs for 60000ms and ticks each second,
                    // and the label shows whole seconds left from integer division. A missing
                    // delay reads as 0, so the timer ends at once and the button is enabled again.
                    new CountDownTimer(delay * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            btGetCode.setText("（" + millisUntilFinished / 1000 + "）秒后重试");
                        }

                        @Override
                        public void onFinish() {
                            btGetCode.setClickable(true);
                            btGetCode.setText("获取验证码");
                            btGetCode.setEnabled(true);
                        }
                    }.start();
                }
            }
        };
    }

    private View.OnClickListener btGetCodeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is only trimmed before sending; whether it is valid is left to the
                // server.
                String mobile = etPhone.getText().toString().trim();
                Map<String, String> map = new HashMap<>();
                map.put("codetype", "bind");
                map.put("mobile", mobile);

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode", NBHTTP.getCommonReqParams(map), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        // Without a data object the reply goes to onFailed, which shows a fixed
                        // retry message for code 999 and the server's msg for any other code.
                        if (data == null) {
                            onFailed(result);
                            return;
                        }
                        int code = result.optInt("code");
                        int delay = data.optInt("delay");
                        String msg = result.optString("msg");

                        // Only 200 starts the countdown; the other listed codes do the same as
                        // default and just toast the message.
                        switch (code) {
                            case 200:
                                Message message = new Message();
                                message.what = code;
                                Bundle bundle = new Bundle();
                                bundle.putInt("delay", delay);
                                message.setData(bundle);
                                mHandler.sendMessage(message);

                                ToastUtil.showShortToastCenter(msg);
                                break;
                            case 401:
                                ToastUtil.showShortToastCenter(msg);
                                break;
                            case 402:
                                ToastUtil.showShortToastCenter(msg);
                                break;
                            case 406:
                                ToastUtil.showShortToastCenter(msg);
                                break;
                            default:
                                ToastUtil.showShortToastCenter(msg);
                                break;
                        }
                    }


                    @Override
                    public void onFailed(JSONObject result) {
                        String msg = result.optString("msg");
                        ToastUtil.showShortToastCenter(result.optInt("code") == 999 ? "获取验证码失败，请重试(999)" : msg);
                    }
                });
            }
        };
    }

    private View.OnClickListener BindClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A normal confirm always starts with replace "0"; "1" is only sent after the user
                // agrees in the replace prompt.
                phoneBind("0");
            }
        };
    }

    private void phoneBind(String replace) {
        // The SMS code is sent as typed, while the phone number is trimmed.
        String smscode = etCode.getText().toString();
        phone = etPhone.getText().toString().trim();
        // Any value other than "1" becomes "0", so the server only ever receives "0" or "1".
        if (!replace.equals("1"))
            replace = "0";
        Map<String, String> map = new HashMap<>();
        map.put("smscode", smscode);
        map.put("mobile", phone);
        map.put("uid", mUid);
        map.put("token", mToken);
        map.put("replace", replace);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/bind", NBHTTP.getCommonReqParams(map), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                if (data == null) {
                    onFailed(result);
                    return;
                }
                String msg = result.optString("msg");
                int code = result.optInt("code");

                // 200 closes the dialog and so notifies the listener, 300 asks whether to replace
                // the existing binding, and any other code only toasts.
                switch (code) {
                    case 200:
                        ToastUtil.showShortToastCenter(msg);
                        dismiss();
                        break;
                    case 300:
                        isReplacePhone(msg);
                        break;
                    case 406:
                        ToastUtil.showShortToastCenter(msg);
                        break;
                    default:
                        ToastUtil.showShortToastCenter(msg);
                        break;
                }

            }

            @Override
            public void onFailed(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // With no data object a generic bind-error toast is shown; otherwise the same code
                // switch as onSuccess runs, so a 200 or 300 that arrives here still closes the
                // dialog or prompts.
                if (data == null) {
                    ToastUtil.showShortToastCenter("手机号绑定异常");
                    return;
                }
                String msg = result.optString("msg");
                int code = result.optInt("code");
                switch (code) {
                    case 200:
                        ToastUtil.showShortToastCenter(msg);
                        dismiss();
                        break;
                    case 300:
                        isReplacePhone(msg);
                        break;
                    case 406:
                        ToastUtil.showShortToastCenter(msg);
                        break;
                    default:
                        ToastUtil.showShortToastCenter(msg);
                        break;
                }
            }
        });
    }

    /**
     * Shows the server's message with no/yes buttons. Yes resends using the current field values
     * with replace "1", and no leaves this dialog open unchanged.
     */
    private void isReplacePhone(String msg) {
        new PromptDialog(sContext)
                .setPromptText(msg)
                .setCancelText("否")
                .setDetermineText("是")
                .setViewWidth(290)
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void determineCallback() {
                        phoneBind("1");
                    }

                    @Override
                    public void cancelCallback() {

                    }
                })
                .show();
    }

    private View.OnClickListener closeBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
    }

    @Override
    public void dismiss() {
        // Every close path, including the successful bind, goes through here, so the listener
        // fires once for each dismiss call.
        super.dismiss();
        lister.dismissCallback();
    }

    public interface onLister {
        void dismissCallback();
    }
}
