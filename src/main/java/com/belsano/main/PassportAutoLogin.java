/*
 * Greets the returning user and, two seconds after the dialog is shown, posts the stored username
 * and password to the login endpoint. The delay runs on a daemon Timer. Its task moves to the
 * activity's UI thread before sending the request. Both the success and the failure callback pass
 * the response to loginResult, which picks a login view, a toast or Passport.loginSuccess from the
 * response code. The switch-account listener shares mTimer with show, so a click before the delay
 * ends cancels the pending login and opens the quick-login view instead.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PassportAutoLogin extends BaseDialog {
    private static final String TAG = "PassportAutoLogin";
    /**
     * The constructor casts the context to Activity, so any other context fails there;
     * runOnUiThread in show needs the Activity.
     */
    private Activity sContext;

    private String mLastUsername;
    private String mLastPassword;

    private TextView username;

    private Timer mTimer;

    public PassportAutoLogin(Context context, String last_username, String last_password) {
        super(context);
        sContext = (Activity) context;
        this.mLastUsername = last_username;
        this.mLastPassword = last_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_auto_login"));

        username = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "username"));
        // Usernames that NBUtils.isPhoneNumber accepts are shown through NBUtils.hidePhone4; any
        // other username is shown as stored.
        String un = NBUtils.isPhoneNumber(mLastUsername) ? NBUtils.hidePhone4(mLastUsername) : mLastUsername;
        username.setText("欢迎回来," + un);

        View switchUsername = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "switchUsername"));
        switchUsername.setOnClickListener(switchUsername());
    }

    @Override
    public void show() {
        NBUtils.log(TAG, "PassportAutoLogin.show");
        super.show();
        // Daemon timer, so it does not keep the process alive. It is kept in a field so
        // switchUsername can cancel it before the delayed login fires; a timer from an earlier
        // show is cancelled, and the timer ends its thread once its one task runs.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer(true);
        // The task captures this local copy, so it cancels the timer it belongs to even if
        // switchUsername has set mTimer to null meanwhile.
        final Timer timer = mTimer;
        mTimer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                // The timer thread is not the UI thread, so the request is started through
                // runOnUiThread.
                sContext.runOnUiThread(new Runnable() {
                    public void run() {
                        Map<String, String> map = new HashMap<>();
                        map.put("username", mLastUsername);
                        map.put("password", mLastPassword);

                        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/login",
                                NBHTTP.getCommonReqParams(map), new NBHTTPResult() {
                                    @Override
                                    public void onSuccess(JSONObject json) {
                                        loginResult(json);
                                    }

                                    @Override
                                    public void onFailed(JSONObject json) {
                                        loginResult(json);
                                    }
                                });
                    }
                });
            }
        }, 2000);
    }

    private void loginResult(JSONObject object) {
        // A null response changes nothing: no toast and no other view, and this dialog stays as it
        // is.
        if (object == null) {
            return;
        }

        // A missing or non-numeric code defaults to 999 and falls to the last branch. For example,
        // {"msg":"x"} gives code 999, so the toast shows the fixed 999 text instead of msg and the
        // plain login view opens.
        int code = object.optInt("code", 999);
        String msg = object.optString("msg");

        // Codes 888 and 889 open login view mode 2 with the last username and no toast; 406 does
        // the same after showing the server msg.
        if (code == 888 || code == 889) {
            Passport.getInstance().showLoginNewView(2, this.mLastUsername);
        } else if (code == 406) {
            ToastUtil.showShortToastCenter(msg);
            Passport.getInstance().showLoginNewView(2, this.mLastUsername);
        } else if (code == 200 && object.optJSONObject("data") != null) {
            // 登录成功
            JSONObject data = object.optJSONObject("data");
            // optString gives "" for a missing key, so a 200 response with a data object always
            // reaches loginSuccess, even with an empty uid or token; false is passed as the third
            // argument.
            String uid = data.optString("uid");
            String token = data.optString("token");
            String mobile_bind = data.optString("mobile_bind");

            Passport.getInstance().loginSuccess(uid, token, false, mobile_bind);

        } else {
            String emsg = code == 999 ? "自动登录失败(999)" : msg;
            ToastUtil.showShortToastCenter(emsg);
            Passport.getInstance().showLoginNewView();
        }
    }

    private View.OnClickListener switchUsername() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消定时器
                if (mTimer != null) {
                    // The field is set to null so a later show starts a fresh timer rather than
                    // cancelling this one twice.
                    mTimer.cancel();
                    mTimer = null;
                }

                String last_username = Passport.getInstance().lastUser();
                // The last user is passed to addUser again with its stored token and uid before
                // the quick-login view opens.
                Passport.getInstance().addUser(last_username, Passport.getInstance().getUserToken(last_username), Passport.getInstance().getUserUid(last_username));
                Passport.getInstance().showSwiftLoginView();
            }
        };
    }
}
