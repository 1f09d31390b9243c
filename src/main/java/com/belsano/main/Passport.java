/*
 * Runs the SDK's account login flow as a singleton whose state sits in static fields filled by
 * sdkInit, which must run before any other method. sdkInit opens four SecurePreferences stores and
 * posts to udid-users. It adds listed accounts that have nothing stored locally, then reports 100
 * or 101 through the NBResult. login blocks re-entry and chooses among the one-login flow, the
 * new-login dialog and auto-login for the most recent user. Each show method dismisses the tracked
 * dialog before replacing it, and loginSuccess ends the flow by reporting 200. Saved accounts are
 * kept newest first as a JSON list, with a token, password, uid and last-login time per name.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResult;
import com.belsano.helper.securepreferences.SecurePreferences;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.toast.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Passport {
    private static final String TAG = "Passport";
    private static Passport sInstance;
    /**
     * Receives each outcome code sent from here: 100/101 for init, 200 for login and 301 for
     * payment.
     */
    private static NBResult sNBResult;

    /**
     * Holds the user list and the per-name uid entries. sLoginToken, sLoginTime and sPwdPref each
     * hold one kind of per-name value.
     */
    private static SecurePreferences sPref;
    private static SecurePreferences sLoginToken;
    private static SecurePreferences sLoginTime;
    private static SecurePreferences sPwdPref;

    private static Activity sContext;
    /**
     * The single dialog the show methods track. sdkInit seeds it with a plain Dialog so the first
     * isShowing check has an object to ask.
     */
    private static Dialog sCurrDialog;
    /**
     * Boxed, so reading it before sdkInit sets it throws on unboxing. It stays true from login
     * until loginSuccess, or until the one-login branch resets it.
     */
    private static Boolean isLoginIng;

    private PassportOneLogin passportOneLogin;

    protected boolean isLoginShowPhone = true;
    protected int from = 0;
    protected boolean isFromSwitchLogin = false;

    private Passport() {
    }

    public static Passport getInstance() {
        synchronized (Passport.class) {
            if (null == sInstance) {
                synchronized (Passport.class) {
                    if (null == sInstance) {
                        sInstance = new Passport();
                    }
                }
            }
            return sInstance;
        }
    }


    public void sdkInit(final Activity activity, NBResult nbResult) {
        NBUtils.log(TAG, "sdkInit");

        sContext = activity;
        sNBResult = nbResult;

        sCurrDialog = new Dialog(sContext);

        isLoginIng = false;
        sPref = new SecurePreferences(sContext, "newnbsdk.passport.xml");
        sLoginToken = new SecurePreferences(sContext, "newnbsdk.passport.token.xml");
        sLoginTime = new SecurePreferences(sContext, "newnbsdk.passport.time.xml");

        sPwdPref = new SecurePreferences(sContext, "newnbsdk.passport.pwd.xml");

        passportOneLogin = new PassportOneLogin(activity);

        // 获取登陆的用户
        Map params = new HashMap();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/udid-users", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A missing data array is treated as empty, so init still reports 100.
                JSONArray users = jsonObject.optJSONArray("data");

                if (users == null) {
                    users = new JSONArray();
                }

                JSONObject obj;
                String username, loginUid, token;

                // Walks the list backwards because addUser puts each name at the front. For a
                // server list [a, b] it adds b and then a, which leaves a first and keeps the
                // server's order.
                for (int i = users.length() - 1; i >= 0; i--) {
                    obj = users.optJSONObject(i);
                    username = obj.optString("username");
                    loginUid = obj.optString("fp", "");
                    // getUserToken falls back to the saved password, so a name is added only when
                    // neither exists locally. The fp value goes in as the token argument, and the
                    // uid is left empty.
                    token = getInstance().getUserToken(username);
                    // 本地没有该用户时保存
                    if (token.equals("")) {
                        getInstance().addUser(username, loginUid, "");
                    }
                }

                // 返回成功
                sNBResult.onResult(100, NBResult.DEFAULT_RESULT);
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                // Any failed request reports 101 and leaves the local users unchanged.
                sNBResult.onResult(101, NBResult.DEFAULT_RESULT);
            }
        });
    }

    protected void login() {
        // Calls made while a login is in progress are ignored until isLoginIng is reset.
        if (isLoginIng) {
            NBUtils.log(TAG, "正在登录中，请勿重复执行登录");
            return;
        }

        isLoginIng = true;
        loginIng();
    }

    /**
     * 正在进行用户登陆
     */
    protected void loginIng() {
        // The one-login branch clears isLoginIng right after the token request, so login can be
        // called again while that request runs. The other branches leave the flag set until
        // loginSuccess.
        if (getUsers().size() == 0) {
            if (NB.getInstance().isOpenOneLogin()) {
                startOneLogin();
                isLoginIng = false;
            } else {
                showLoginNewView();
            }
            return;
        }

        String userLast = lastUser();
        if (userLast == null || userLast.equals("")) {
            showLoginNewView();
        } else {
            // The auto-login dialog gets the stored token, or the saved password when there is no
            // token.
            showAutoLoginView(userLast, getUserToken(userLast));
        }
    }

    protected void startOneLogin() {
        passportOneLogin.requestToken();
    }

    /**
     * 用户支付，当前不支持，直接返回失败
     */
    protected void pay(String sdkOrderId, String cpOrderId, String goodsId) {
        ToastUtil.showShortToastCenter("暂不支持此支付方式，请联系客服.");
        // Reports 301 whatever IDs are passed.
        sNBResult.onResult(301, NBResult.DEFAULT_RESULT);
    }

    protected void showLoginNewView() {
        NBUtils.log(TAG, "showLoginNewView");

        // Dismissing before replacing keeps one tracked dialog on screen. Every show method here
        // follows this pattern except showSaveUserPwdView.
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportLoginNew(sContext);
        sCurrDialog.show();
    }

    protected void showLoginNewView(int inputType) {
        NBUtils.log(TAG, "showLoginNewView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportLoginNew(sContext, inputType);
        sCurrDialog.show();
    }

    protected void showLoginNewView(int inputType, String pwd) {
        NBUtils.log(TAG, "showLoginNewView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportLoginNew(sContext, inputType, pwd);
        sCurrDialog.show();
    }

    // 显示自动登录界面
    protected void showAutoLoginView(String username, String token) {
        NBUtils.log(TAG, "showAutoLoginView:" + username);
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }

        sCurrDialog = new PassportAutoLogin(sContext, username, token);
        sCurrDialog.show();
    }

    // 快速登录界面
    protected void showSwiftLoginView() {
        NBUtils.log(TAG, "showSwiftLoginView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportSwitchLogin(sContext);
        sCurrDialog.show();
    }

    protected void showRegView() {
        NBUtils.log(TAG, "showRegView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportReg(sContext);
        sCurrDialog.show();
    }

    protected void showRegView(String loginName) {
        NBUtils.log(TAG, "showRegView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportReg(sContext, loginName);
        sCurrDialog.show();
    }

    protected void showChangePwdView() {
        NBUtils.log(TAG, "showChangePwdView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportChangePwd(sContext);
        sCurrDialog.show();
    }


    protected void showChangePwdToNewView(String pwd) {
        NBUtils.log(TAG, "showChangePwdToNewView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportChangePwdToNew(sContext, pwd);
        sCurrDialog.show();
    }

    protected void showSaveUserPwdView(String nickName, String pwd, PassportSaveAccountImage.onLister listener) {
        NBUtils.log(TAG, "showSaveUserPwdView");

        // Shown on top of the tracked dialog without replacing sCurrDialog, so later show calls
        // won't dismiss it.
        new PassportSaveAccountImage(sContext, nickName, pwd, listener).show();
    }


    protected void showRetrievePwdView() {
        NBUtils.log(TAG, "showRetrievePwdView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwd(sContext);
        sCurrDialog.show();
    }

    protected void showRetrievePwdToKfView() {
        NBUtils.log(TAG, "showRetrievePwdToKfView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwdToKf(sContext);
        sCurrDialog.show();
    }

    protected void showPhoneBindView(String uid, String token, PassportPhoneBind.onLister listener) {
        NBUtils.log(TAG, "showPhoneBindView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportPhoneBind(sContext, uid, token, listener);
        sCurrDialog.show();
    }

    protected void showRetrievePwdVerify(String phoneNumber) {
        NBUtils.log(TAG, "showRetrievePwdVerify");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwdVerify(sContext, phoneNumber);
        sCurrDialog.show();
    }

    protected void showChangePwdVerify(String phoneNumber) {
        NBUtils.log(TAG, "showChangePwdVerify");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportChangePwdVerify(sContext, phoneNumber);
        sCurrDialog.show();
    }

    // 密码修改成功调用此方法
    protected void editPwdSuccess() {
        showLoginNewView();
    }

    // 登陆注册成功调用此方法
    protected void loginSuccess(final String uid, final String token, final Boolean isReg, final String needPhone) {
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        final Map result = new HashMap();
        result.put("uid", uid);
        result.put("token", token);
        // All three result values are strings. isReg becomes "1" or "0", and a null isReg throws
        // on unboxing before anything is sent.
        result.put("isReg", isReg ? "1" : "0");
        // 需要绑定手机时先显示绑定界面，关闭后再返回成功
        if (needPhone.equals("1")) {
            showPhoneBindView(uid, token, new PassportPhoneBind.onLister() {
                @Override
                public void dismissCallback() {
                    sNBResult.onResult(200, result);
                    isLoginIng = false;
                }
            });
        } else {
            sNBResult.onResult(200, result);
            isLoginIng = false;
        }
    }

    protected void logout() {

    }

    /*******************************************
     ****************参数存储****************
     ******************************************/

    /**
     * 用户列表
     *
     * @return LinkedList<String> 用户昵称列表
     */
    protected LinkedList<String> getUsers() {
        // The list is stored as one JSON array string. If parsing fails partway, the toast shows
        // and the names read so far are returned.
        LinkedList<String> arr = new LinkedList<>();

        try {
            String ac = sPref.getString("BELSANO_PASSPORT_ALL_LOGIN_USERS", "[]");
            JSONArray users = new JSONArray(ac);
            for (int i = 0; i < users.length(); i++) {
                arr.add(users.getString(i));
            }
        } catch (Exception e) {
            ToastUtil.showShortToastCenter("已登录用户获取异常");
        }

        return arr;
    }

    /**
     * 获取最后登陆的用户名
     *
     * @return String 最后登陆的用户名
     */
    protected String lastUser() {
        // Index 0 is the most recent login, because addUser puts each name first.
        if (getUsers().size() > 0) {
            return getUsers().get(0);
        } else {
            return "";
        }
    }

    /**
     * 获取用户密码
     *
     * @param nickName 用户名
     * @return String 密码
     */
    protected String getPwd(String nickName) {
        return sPwdPref.getString(nickName, "");
    }

    /**
     * 清除用户密码
     *
     * @param nickName 用户名
     * @return Boolean 是否成功
     */
    protected Boolean clearPwd(String nickName) {
        return sPwdPref.edit().remove(nickName).commit();
    }

    /**
     * 获取用户的token信息
     *
     * @param nickName 用户名
     * @return String Token或账号密码
     */
    protected String getUserToken(String nickName) {
        // A stored token wins; otherwise the saved password is returned. The result is "" only
        // when neither exists.
        return sLoginToken.getString(nickName, "").equals("") ? getPwd(nickName) : sLoginToken.getString(nickName, "");
    }

    /**
     * 设置用户token
     *
     * @param nickName 用户名
     * @param token    用户token信息
     * @return Boolean 是否成功
     */
    protected boolean setUserToken(String nickName, String token) {
        // Clearing the password first means only the token remains afterwards, so getUserToken
        // won't fall back to an old password.
        clearPwd(nickName);
        return sLoginToken.edit().putString(nickName, token).commit();
    }

    /**
     * 清除用户token
     *
     * @param nickName 用户名
     * @return Boolean 是否成功
     */
    protected boolean clearUserToken(String nickName) {
        clearPwd(nickName);
        return sLoginToken.edit().remove(nickName).commit();
    }

    //设置用户上次登陆时间
    protected boolean setUserLoginTime(String account, long time) {
        return sLoginTime.edit().putLong("BELSANO_PASSPORT_LOGIN_TIME" + account, time).commit();
    }

    //获取用户上次登陆时间
    protected long getUserLoginTime(String account) {
        // Defaults to now, so an account with no stored time has an interval of 0 and shows "刚刚".
        return sLoginTime.getLong("BELSANO_PASSPORT_LOGIN_TIME" + account, NBUtils.currentTimeStampSec());
    }

    //获取当前时间距离上次登陆时间的时间间隔
    protected long getUserLoginTimeInterval(String account) {
        // In seconds, and positive when the stored time is in the past.
        return NBUtils.currentTimeStampSec() - getUserLoginTime(account);
    }

    //清除用户上次登陆时间
    protected boolean clearUserLoginTime(String account) {
        return sLoginTime.edit().remove("BELSANO_PASSPORT_LOGIN_TIME" + account).commit();
    }

    /**
     * 新增登录用户
     *
     * @param nickName 用户名
     * @param token    用户Token
     * @return Boolean 新增成功
     */
    protected Boolean addUser(String nickName, String token, String _uid) {
        // Returns null rather than false for a null or empty name, and stores nothing.
        if (nickName == null || nickName.equals("")) return null;
        // Storing the token also removes any saved password for this name.
        setUserToken(nickName, token);

        setUserUid(nickName, _uid);
        setUserLoginTime(nickName, NBUtils.currentTimeStampSec());

        LinkedList<String> arr = getUsers();
        if (arr.size() > 0) {
            Iterator<String> iterator = arr.iterator();
            while (iterator.hasNext()) {
                String user = iterator.next();
                // Drops listed users with the same stored uid and no saved password. An empty _uid
                // (accounts from udid-users) names no account, so nothing is dropped for it.
                if (!"".equals(_uid) && getUserUid(user).equals(_uid) && getPwd(user).equals("")) {
                    iterator.remove();
                }
            }
        }

        // Remove followed by addFirst moves an existing name to the front without a duplicate:
        // adding a to [b, a, c] gives [a, b, c].
        arr.remove(nickName);
        arr.addFirst(nickName);
        return saveUsers(arr);
    }

    protected void setUserUid(String _phoneNumber, String _uid) {
        if (_phoneNumber == null || _phoneNumber.equals("")) return;
        // Keyed by the name with a prefix, in the same store as the user list.
        sPref.edit().putString("BELSANO_PASSPORT_PHONE_NUMBER_UID" + _phoneNumber, _uid).commit();
    }

    protected String getUserUid(String _phoneNumber) {
        if (_phoneNumber == null || _phoneNumber.equals("")) return "";
        return sPref.getString("BELSANO_PASSPORT_PHONE_NUMBER_UID" + _phoneNumber, "");
    }

    /**
     * 删除用户
     *
     * @param nickName 用户名
     * @return Boolean 是否删除成功
     */
    protected Boolean removeUser(String nickName) {
        // The uid stored under BELSANO_PASSPORT_PHONE_NUMBER_UID is kept.
        clearUserToken(nickName);
        clearUserLoginTime(nickName);

        LinkedList<String> arr = getUsers();
        // LinkedList.remove drops only the first equal entry. addUser keeps names unique, so that
        // entry is the only one.
        arr.remove(nickName);
        return saveUsers(arr);
    }

    /**
     * 保存用户名，用以下次登陆自动登录
     *
     * @param users 需保存的用户列表
     * @return Boolean 保存成功
     */
    protected Boolean saveUsers(LinkedList<String> users) {
        try {
            // JSONArray writes the names in list order, so the newest-first order survives a round
            // trip through getUsers. Any failure returns false.
            JSONArray array = new JSONArray(users);
            String ac = array.toString();
            return sPref.edit().putString("BELSANO_PASSPORT_ALL_LOGIN_USERS", ac).commit();
        } catch (Exception e) {
        }
        return false;
    }

    protected void processingAgreementText(TextView textView, String currView) {
        NBAG.getInstance().processingAgreementText(sContext, textView, currView);
    }

    protected void kfTextProcessing(TextView textView) {
        NB.getInstance().processingKFText(textView);
    }

    protected void openKf() {
        NB.getInstance().openKf();
    }

    /*
     * 获取登陆间隔时间描述
     * */
    protected String getLoginIntervalTimeMsg(String account) {
        // The interval is in seconds. 90 s gives 1.5 minutes, shown as "1分钟前". 0–60 s and 120 s
        // onward use whole minutes: 30 s is "刚刚" and 300 s is "5分钟前". Up to 1440 minutes it shows
        // hours, e.g. 119 minutes shows "1小时前" because wholeMinutes / 60 truncates before the
        // rounding. Up to 7 days it shows days, and after that the date.
        long userLoginTimeInterval = Passport.getInstance().getUserLoginTimeInterval(account);

        float minutes = (float) userLoginTimeInterval / 60;
        if (1.0f < minutes && minutes < 2.0f) return "上次登录 1分钟前";

        long wholeMinutes = userLoginTimeInterval / 60;
        if (0 <= wholeMinutes && wholeMinutes <= 1) return "上次登录 刚刚";

        if (1 < wholeMinutes && wholeMinutes <= 60) return "上次登录 " + wholeMinutes + "分钟前";

        if (60 < wholeMinutes && wholeMinutes <= 60 * 24)
            return "上次登录 " + Math.round(wholeMinutes / 60) + "小时前";

        if (60 * 24 < wholeMinutes && wholeMinutes <= 60 * 24 * 7)
            return "上次登录 " + wholeMinutes / 60 / 24 + "天前";

        if (60 * 24 * 7 < wholeMinutes)
            return "上次登录 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(Passport.getInstance().getUserLoginTime(account) * 1000));

        // Reached only when wholeMinutes is negative, that is, when the stored time is in the
        // future. A time 120 s ahead gives -2 and shows the date, while 30 s ahead truncates to 0
        // and had already shown "刚刚".
        return "上次登录 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(Passport.getInstance().getUserLoginTime(account) * 1000));
    }


}
