/*
 * A quick re-login dialog for previously saved accounts. onCreate loads the layout and views by
 * resource name, shows the most recent user (masked when it is a phone number) with its last-login
 * message, and wires the login, other-login, user-list and menu handlers. The login button sends
 * that user's stored token as the password to the passport login endpoint. A successful response
 * stores the user again and hands off to Passport.loginSuccess. The saved accounts, tokens and
 * login messages live in the Passport singleton, which the dialog reads each time it builds a view
 * or a request.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportSwitchUserListData;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PassportSwitchLogin extends BaseDialog {

    private static final String TAG = "PassportSwitchLogin";
    /**
     * Activity used for every resource lookup and drawable, and for starting the guardian URL
     * activity.
     */
    private Activity sContext;
    private TextView username, times, hideUserName;
    private ImageView imgUser, imgBottom, imgMore;
    private TextView tv_agreement;
    /**
     * Rebuilt as a new LinkedList each time showUserList runs; the adapter constructor depends on
     * that, since it casts this field to LinkedList.
     */
    private List<PassportSwitchUserListData> mData = null;
    private PassportSwiftUserListAdapter mAdapter = null;
    /**
     * Replaced by a fresh popup each time the list is opened and handed to the adapter.
     */
    private PopupWindow usernameListPopWindow = null;
    private RelativeLayout rlBottom;

    public PassportSwitchLogin(Context context) {
        super(context);
        // The context must be an Activity or this cast throws.
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every layout, id, drawable and color here is resolved by name at runtime, so renaming a
        // resource breaks the lookup without any compile-time error.
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_switch_login"));

        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btnLogin")).
                setOnClickListener(loginBtnClick());

        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_other_login")).
                setOnClickListener(otherLoginClick());

        username = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_user"));
        hideUserName = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_user_hide"));
        times = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_msg"));

        // A null or empty last user means no account is saved, so the dialog shows the placeholder
        // text and points to other login methods.
        String user = Passport.getInstance().lastUser();
        if (user == null || user.equals("")) {
            username.setText("无登录记录");
            username.setVisibility(View.VISIBLE);
            hideUserName.setText("");
            hideUserName.setVisibility(View.GONE);
            times.setText("请使用其他方式登录");
        } else {
            // tv_user always gets the full account name, even when it is hidden, because
            // loginBtnClick reads the name from this view to find the token.
            username.setText(user);
            // For a phone number, the masked form from hidePhone4 is shown in tv_user_hide and the
            // full-text view is hidden.
            if (NBUtils.isPhoneNumber(user)) {
                hideUserName.setText(NBUtils.hidePhone4(user));
                username.setVisibility(View.GONE);
                hideUserName.setVisibility(View.VISIBLE);
            }
            times.setText(Passport.getInstance().getLoginIntervalTimeMsg(user));
        }

        Drawable drawable;
        imgUser = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgUser"));
        // The header icon follows the same phone-or-not test as the list rows: a phone icon for
        // numbers, a user icon otherwise.
        if (NBUtils.isPhoneNumber(user)) {
            drawable = sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_phone_yellow"));
        } else {
            drawable = sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_user_yellow"));
        }
        imgUser.setBackground(drawable);

        imgBottom = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBottom"));
        imgBottom.setOnClickListener(v -> {
            showUserList();
        });
        rlBottom = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "rlBottom"));
        // Both the arrow and the whole bottom row open the same account list.
        rlBottom.setOnClickListener(v -> {
            showUserList();
        });

        tv_agreement = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_agreement"));
        // The agreement view's current text is handed to Passport, which formats it in place.
        Passport.getInstance().processingAgreementText(tv_agreement, tv_agreement.getText().toString());

        imgMore = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgMore"));
        imgMore.setOnClickListener(v -> {
            showMenu();
        });
    }

    private void showMenu() {
        View layout = LayoutInflater.from(sContext).inflate(
                GetResourceIDUtils.getResourceId(sContext, "layout", "passport_menu_pop_item"), null, false);

        TextView tv_change_pwd = layout.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_change_pwd"));
        TextView tv_parents_guardian = layout.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_parents_guardian"));
        TextView tv_sdk_version = layout.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_sdk_version"));
        tv_sdk_version.setText("v " + ConstNB.VERSION);

        // Focusable, with a non-null background, so the menu closes on an outside touch or the
        // back key.
        final PopupWindow menuPopWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menuPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuPopWindow.setTouchable(true);
        //监听PopupWindow触摸事件Touch事件
        menuPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        tv_change_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPopWindow.dismiss();
                // The flag is set before the change-password view opens, so Passport can tell that
                // the request came from this dialog.
                Passport.getInstance().isFromSwitchLogin = true;
                Passport.getInstance().showChangePwdView();
            }
        });
        tv_parents_guardian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPopWindow.dismiss();
                // If no activity can open the guardian URL, the exception is dropped; the menu has
                // already been dismissed either way.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri url = Uri.parse(NB.getInstance().getParentUrl());
                    intent.setData(url);
                    sContext.startActivity(intent);
                } catch (Exception ex) {
                }
            }
        });

        // Offsets in pixels move the menu 200 left and 30 up from just below the more icon.
        menuPopWindow.showAsDropDown(imgMore, -200, -30);
    }

    private View.OnClickListener loginBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a saved account tv_user holds the "无登录记录" placeholder, not a name.
                if (Passport.getInstance().getUsers().size() == 0) {
                    ToastUtil.showShortToastCenter("请使用其他方式登录");
                    return;
                }
                // This reads the full name even when only the masked phone is visible, so a user
                // "13812345678" shown as a masked number still logs in as "13812345678".
                String username = PassportSwitchLogin.this.username.getText().toString();
                // The token saved for this account is sent in the password field instead of a
                // typed password.
                String password = Passport.getInstance().getUserToken(username);
                userLogin(username, password);
            }
        };
    }

    private View.OnClickListener otherLoginClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Passport.getInstance().showLoginNewView(2);
            }
        };
    }


    /**
     * 展示用户列表
     */
    private void showUserList() {

        View view = LayoutInflater.from(sContext).inflate(
                GetResourceIDUtils.getResourceId(sContext, "layout", "passport_switch_username_list_pop"), null, false);

        //参1：view,参2:宽,参3:高,参4:focusable
        usernameListPopWindow = new PopupWindow(view, NBUtils.dp2px(250f), NBUtils.dp2px(160f), true);
        //设置背景
        usernameListPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置可触摸
        usernameListPopWindow.setTouchable(true);

        //监听PopupWindow触摸事件Touch事件
        usernameListPopWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch that reaches the popup resets the arrow icon to point down; returning
                // false lets the popup still handle the touch, including an outside tap that
                // dismisses it.
                imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                return false;
            }
        });

        // Anchored below the view with id view_, not below the arrow that was tapped.
        usernameListPopWindow.showAsDropDown(findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "view_")));

        final ListView userListView = view.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userLv"));

        mData = new LinkedList<PassportSwitchUserListData>();

        // One row per saved account, in the order Passport returns them, each with its
        // login-interval message, a phone or user icon, and a close icon.
        List<String> usernameList = Passport.getInstance().getUsers();
        for (String s : usernameList) {
            PassportSwitchUserListData data = new PassportSwitchUserListData(
                    s,
                    Passport.getInstance().getLoginIntervalTimeMsg(s),
                    NBUtils.isPhoneNumber(s)
                            ? GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_phone_yellow")
                            : GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_user_yellow"),
                    GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_close")
            );
            mData.add(data);
        }

        // The adapter receives the header views and the popup along with the rows, so choices made
        // in the list can update the dialog's header and close the popup.
        mAdapter = new PassportSwiftUserListAdapter(
                (LinkedList<PassportSwitchUserListData>) mData,
                sContext,
                imgBottom,
                imgUser,
                username,
                hideUserName,
                times,
                usernameListPopWindow
        );
        userListView.setAdapter(mAdapter);
        userListView.setSelector(GetResourceIDUtils.getResourceId(sContext, "color", "nb_gray"));
        userListView.setVerticalScrollBarEnabled(true);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes key handling straight to BaseDialog; there is no special back-key behavior here.
        return super.onKeyDown(keyCode, event);
    }

    private void userLogin(String username, String password) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("username", username);
        paramsMap.put("password", password);

        // The loading overlay is hidden at the start of both callbacks, so every response path
        // clears it.
        NBLoading.getInstance().setLabel("登录中...").show();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/login", NBHTTP.getCommonReqParams(paramsMap), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                NBLoading.getInstance().hide();
                JSONObject data = result.optJSONObject("data");
                // A success response without a data object is sent to onFailed, so it is reported
                // like a server error.
                if (data == null) {
                    onFailed(result);
                    return;
                }
                String uid = data.optString("uid");
                String token = data.optString("token");
                String mobile_bind = data.optString("mobile_bind");

                // The account is stored with its new token and uid before loginSuccess runs, so
                // the next quick login uses the refreshed token.
                Passport.getInstance().addUser(username, token, uid);
                Passport.getInstance().loginSuccess(uid, token, false, mobile_bind);
            }

            @Override
            public void onFailed(JSONObject result) {
                NBLoading.getInstance().hide();
                // A missing code defaults to 999. Codes 888 and 889 end with no toast. A 999 shows
                // the fixed retry message, and any other code shows the server's msg, so
                // {"code":500,"msg":"x"} shows "x" and {} shows the 999 message.
                int code = result.optInt("code", 999);
                if (code == 888 || code == 889) {
                    return;
                }
                String msg = result.optString("msg");
                ToastUtil.showShortToastCenter(code == 999 ? "登录失败，请稍候再试(999)" : msg);
            }
        });
    }
}
