/*
 * Runs one shared singleton that drives a client session against a server: startup checks, login
 * confirmation, server and role reporting, payment order creation, real-name verification, online
 * heartbeats, unread-message polling, sidebar setup and in-app update download. Startup runs in
 * two steps. initBefore shows the splash, handles the agreement and calls gameCheck, which reports
 * 102. initAfter starts the heartbeat and runs versionCheck, then noticeCheck, then initSuccess,
 * which sets isInitEnd and reports 100. Login goes loginAfter, server confirmation, Sys and
 * realNameAuthentication, then loginInterception, which reports 200; pay ends in payInterception
 * the same way. Results reach NBResult callbacks as numeric codes, and the static Activity
 * sContext backs every dialog, preference and intent.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportLeftPopItemData;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.progress.kaopiz.kprogresshud.KProgressHUD;
import com.belsano.ui.toast.ToastUtil;
import com.nbyanzhenjie.nohttp.Headers;
import com.nbyanzhenjie.nohttp.download.DownloadListener;
import com.nbyanzhenjie.nohttp.error.NetworkError;
import com.nbyanzhenjie.nohttp.error.ServerError;
import com.nbyanzhenjie.nohttp.error.StorageReadWriteError;
import com.nbyanzhenjie.nohttp.error.StorageSpaceNotEnoughError;
import com.nbyanzhenjie.nohttp.error.TimeoutError;
import com.nbyanzhenjie.nohttp.error.URLError;
import com.nbyanzhenjie.nohttp.error.UnKnownHostError;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务逻辑处理类
 *
 */
class NB {
    private static final String TAG = "NB";
    /**
     * The one shared instance. clearSelfData(true) replaces it with a fresh, uninitialized object,
     * so later getInstance calls see default field values again.
     */
    private static NB sInstance;
    /**
     * Static, so it outlives the instance swap in clearSelfData(true). It is set only by
     * initBefore, and every dialog, intent, preference read and resource lookup in this class goes
     * through it.
     */
    private static Activity sContext;
    // 初始化完成标识
    private boolean isInitEnd = false;
    // 支付中标识
    private boolean isPaying = false;
    // 初始化返回结果参数
    private String pageHost;
    /**
     * Host for the unread-message check; checkRedMessage uses ConstNB.API_HOST while this is
     * empty. gameCheck sets it.
     */
    private String rpHost;
    /**
     * A non-empty value from gameCheck also overwrites ConstNB.EVENT_HOST, which every event post
     * in this class builds its URL from.
     */
    private String eventHost;
    /**
     * This URL and the translucent one are handed to NBFloatView.initShow. Both are filled by Sys
     * from the pop_tl_nomal and pop_tl keys.
     */
    private String popImageUrl;
    private String popImageTranslucentUrl;
    private String popGifImageUrl;
    /**
     * Sidebar URL of the item whose keyword is kefu, built with an extra close=ok pair;
     * sysKfPosition holds that item's index in popListData.
     */
    private String sysKfUrl;
    private int sysKfPosition;
    /**
     * Data object from the game-check response. versionCheck and noticeCheck read version_info and
     * notice from it, so initAfter depends on gameCheck having succeeded first.
     */
    private JSONObject mGameCheckData;
    // 用户信息参数
    private String mPFid = "";
    /**
     * Login state hangs on this field alone: isLogined is true while it is non-empty. loginAfter
     * sets it and logout clears it.
     */
    private String mPFUid = "";
    /**
     * Protected, unlike the other user fields, and sent as token with the uid on every
     * authenticated request.
     */
    protected String mNBToken = "";
    private String mParentUrl = "";
    private JSONObject mGameSysData;
    /**
     * True only when the game-check field onelogin is exactly "1".
     */
    private boolean isOpenOneLogin = false;
    // 角色信息参数
    private String mNBExtra = "";
    /**
     * The role fields below change only through submitServerAndRole, which skips empty values.
     * logout resets them all to "".
     */
    private String mCPUid = "";
    private String mServerId = "";
    private String mServerName = "";
    private String mRoleId = "";
    private String mRoleName = "";
    private String mRoleLevel = "";
    private String mRoleCreateTime = "";
    // 支付相关参数
    private String sdkOrderId = "";
    /**
     * The data object of the last order response. payInterception reads its pay array and order
     * fields, so it has to be set before that method runs.
     */
    private JSONObject sdkPayInfo = null;
    // 客服相关参数
    private String kfAppKey = "";
    private String kfUrl = "";
    private String kfRobotId = "";
    private String kfRobotTid = "";
    private String kfSessionOpt = "";
    private String kfSessionId = "";
    // 侧边栏数据
    private List<PassportLeftPopItemData> popListData = new ArrayList<>();
    // 在线事件心跳间隔
    private long onlineInterval = 120000;
    // 消息检查时间戳秒
    private long redPointCheckTime = 0;
    // 实名认证开关
    private int mLoginCertification = 0;
    /**
     * Same scale as the login level, but taken from the order response for payments.
     */
    private int mPayCertification = 0;
    /**
     * Message shown in the real-name dialog, overwritten by the ra_tips value of each login or
     * order response.
     */
    private String mRealAuthTips = "";
    // 游戏在线事件计时器
    private Timer mGameOnlineTimer = null;
    private TimerTask mGameOnlineTimerTask = null;
    // 初始化检查失败次数
    private int mGameCheckFailedCount = 0;
    // 启动闪屏Dialog
    private Dialog mSplashDialog;
    // 是否显示协议
    private boolean isShowAgreement = false;
    // 协议版本
    private int protocolVersion = 1;
    // belsano 的 result 回调参数
    private NBResult belsanoResult = null;

    /**
     * Private, so getInstance and the replacement in clearSelfData are the only places instances
     * are made.
     */
    private NB() {

    }

    /**
     * 获取单例
     *
     * @return
     */
    protected static NB getInstance() {
        // The whole check-and-create runs under the class lock, so concurrent callers cannot
        // create two instances.
        synchronized (NB.class) {
            if (sInstance == null) {
                synchronized (NB.class) {
                    if (sInstance == null) {
                        sInstance = new NB();
                    }
                }
            }
            return sInstance;
        }
    }

    /**
     * 初始化
     *
     * @param context
     * @param belsanoResult
     */
    protected void initBefore(Context context, final NBResult belsanoResult) {
        // isInitEnd is set only by initSuccess, so a second call after a full startup reports 102
        // and leaves the context and callbacks untouched. A call made while an earlier startup is
        // still running is not stopped here.
        if (isInitEnd) {
            NBUtils.log(TAG, "!!!重复初始化，什么也不做，直接返回!!!");
            belsanoResult.onResult(102, NBResult.DEFAULT_RESULT);
            return;
        }

        // The given Context must be an Activity, or this cast throws ClassCastException.
        sContext = (Activity) context;

        // Reports 101 with a reason map and returns before any splash, agreement or network work
        // when either configured game constant is empty.
        if (ConstNB.GAME_ID.equals("") || ConstNB.GAME_KEY.equals("")) {
            Map<String, String> reason = new HashMap<>();
            reason.put("reason", "AndroidManifest.xml配置有误,或未继承 BELSANOApplication 类，请检查！！！");
            belsanoResult.onResult(101, reason);
            return;
        }

        // A non-empty ID other than "0" switches ConstSDK.PF_KEY_TO_BELSANO to a fixed key.
        if (!ConstSDK.TOUTIAO_APP_ID.equals("") && !ConstSDK.TOUTIAO_APP_ID.equals("0")) {
            ConstSDK.PF_KEY_TO_BELSANO = "toutiao";
        }

        // Shown before any network call, so it covers the whole game check. A disabled splash
        // leaves mSplashDialog null.
        showSplashScreen();

        // Both shared helpers are bound to the Activity here, before gameCheck makes the first
        // post.
        NBLoading.getInstance().init(sContext, "Loading...");
        NBHTTP.getInstance().init(sContext);

        // A stored agreement goes straight to gameCheck. Otherwise the agreement dialog waits, and
        // only agreeing continues the startup.
        if (NBAG.getInstance().isAgreeAgreement(sContext)) {
            gameCheck(belsanoResult);
        } else {
            NBAG.getInstance().showAgreement(sContext, new NBAG.onLister() {
                @Override
                public void refuseCallback() {
                    // Refusing sends nothing to belsanoResult, and initialization stops here.
                    NBAG.getInstance().setAgreeAgreement(sContext, false);
                }

                @Override
                public void agreeCallback() {
                    // Agreeing starts the same game check that a stored agreement starts directly.
                    gameCheck(belsanoResult);
                }
            });
        }
    }

    /**
     * 初始化后续操作
     *
     * @param belsanoResult
     */
    protected void initAfter(final NBResult belsanoResult) {
        // Expected after gameCheck has reported 102, because the checks below read mGameCheckData.
        NBUtils.log(TAG, "initAfter开始");

        // The splash may already be gone because of the delay timer set in gameCheck, so it is
        // dismissed only if still showing.
        if (mSplashDialog != null && mSplashDialog.isShowing()) {
            NBUtils.log(TAG, "闪屏关闭");
            mSplashDialog.dismiss();
        }

        // Uses the onlineInterval that gameCheck stored. Starting again replaces any earlier
        // heartbeat rather than adding a second one.
        startGameOnlineTimer();

        // Continues to noticeCheck and then initSuccess. Some dialog paths in versionCheck never
        // continue, so 100 is not certain to follow.
        versionCheck(belsanoResult);
    }

    /**
     * 登录前
     *
     * @param belsanoResult
     */
    protected void loginBefore(NBResult belsanoResult) {
        // Only a gate: reports 201 with a toast before initSuccess has run, and 202 afterwards. It
        // does no login work itself.
        NBUtils.log(TAG, "loginBefore开始");
        if (!isInitEnd) {
            ToastUtil.showShortToastCenter("SDK未正确初始化!");
            belsanoResult.onResult(201, NBResult.DEFAULT_RESULT);
            return;
        }

        belsanoResult.onResult(202, NBResult.DEFAULT_RESULT);
    }

    /**
     * 登录后
     *
     * @param params
     * @param belsanoResult
     */
    protected void loginAfter(final Map<String, String> params, final NBResult belsanoResult) {
        // The openid entry is used only for this log line. The whole map goes to the server
        // wrapped by getCommonReqParams.
        NBUtils.log(TAG, "loginAfter开始:" + params.get("openid"));
        // Kept so that the real-name callbacks, which run later, can report the final 200 to this
        // caller.
        this.belsanoResult = belsanoResult;
        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_USER_LOGIN, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                // The loading indicator is hidden on both outcomes, before anything else happens.
                NBLoading.getInstance().hide();

                NBUtils.log(TAG, "登录确认:Success:" + data.toString());
                JSONObject loginData = data.optJSONObject("data");

                // A response without a data object is handled as a failure, which reports 201.
                if (loginData == null) {
                    onFailed(data);
                    return;
                }

                String msg = loginData.optString("msg");

                // A nonzero server flag stops the login here with a dialog, using default text
                // when msg is empty. Nothing is sent to belsanoResult on this path.
                if (loginData.optInt("server") != 0) {
                    if (msg.equals("")) {
                        msg = "服务器维护中，请稍候再试。";
                    }
                    new PromptDialog(sContext).setPromptText(msg).setDetermineText("知道了").setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void determineCallback() {
                        }

                        @Override
                        public void cancelCallback() {
                        }
                    }).show();
                    return;
                }

                // Outside the maintenance case, a non-empty message is only shown as a toast and
                // the login continues.
                if (msg.length() > 0) {
                    ToastUtil.showShortToastCenter(msg);
                }

                // Stored before they are validated, and from here isLogined reflects the received
                // uid.
                mPFUid = loginData.optString("uid");
                mNBToken = loginData.optString("token");
                mNBExtra = loginData.optString("extra");

                // Both uid and token must be non-empty. For example, a uid of "123" with an empty
                // token gives a toast and 201, and no events or real-name step follow.
                if (mPFUid == null || mPFUid.equals("") || mNBToken == null || mNBToken.equals("")) {
                    ToastUtil.showShortToastCenter("游戏登录出现异常，请稍候再试。");
                    NBUtils.log(TAG, "登录确认:Failed:" + data.toString());
                    belsanoResult.onResult(201, NBResult.DEFAULT_RESULT);
                    return;
                }

                // Reports the login event with the new uid.
                loginFinish();

                // Passing true makes Sys rebuild the sidebar and start the float view and
                // unread-message polling.
                Sys(true);

                // Tips and level are stored first because realNameAuthentication reads them
                // through the getters.
                setRealAuthTips(loginData.optString("ra_tips"));

                setLoginCertification(loginData.optInt("real_auth"));

                // 是否进行实名验证，1=实名，2=强制实名，0=不实名
                if (ConstSDK.IS_NEW_REG) {
                    if (!ConstSDK.IS_SAVE_ACCOUNT_IMAGE) {
                        realNameAuthentication(true, getLoginCertification(), null);
                    }
                } else {
                    realNameAuthentication(true, getLoginCertification(), null);
                }
            }

            @Override
            public void onFailed(JSONObject data) {
                // Transport failures and the missing-data case both end here with 201.
                NBLoading.getInstance().hide();

                NBUtils.log(TAG, "登录确认:Failed:" + data.toString());
                belsanoResult.onResult(201, NBResult.DEFAULT_RESULT);
            }
        });
    }

    /**
     * 登录后拦截
     */
    private void loginInterception(final NBResult belsanoResult) {
        // Final step of a login: hands uid, token and extra to the callback with 200. Only the
        // realNameAuthentication paths call it.
        Map<String, String> params = new HashMap<>();
        params.put("uid", mPFUid);
        params.put("token", mNBToken);
        params.put("extra", mNBExtra);
        belsanoResult.onResult(200, params);
    }

    /**
     * 请求系统配置
     */
    private void Sys(final boolean isJustLogin) {
        // Needs a login, because the request sends uid and token. Without one it only logs.
        if (!isLogined()) {
            NBUtils.log(TAG, "!!!Sys:未正确执行login事件!!!");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", mPFUid);
        params.put("token", mNBToken);
        params.put("game_id", ConstNB.GAME_ID);
        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_SYS, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                // A response without a data object goes to onFailed, which only logs, so the
                // earlier sidebar stays in place.
                mGameSysData = data.optJSONObject("data");

                if (mGameSysData == null) {
                    onFailed(data);
                    return;
                }

                // getJSONArray throws when sidebar is missing or not an array. The three image
                // URLs have already been stored by then, and only the sidebar step is skipped.
                try {
                    popImageUrl = mGameSysData.optString("pop_tl_nomal");
                    popImageTranslucentUrl = mGameSysData.optString("pop_tl");
                    popGifImageUrl = mGameSysData.optString("pop_blink");
                    sidebarDataParsing(isJustLogin, mGameSysData.getJSONArray("sidebar"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                NBUtils.log(TAG, "Sys:Success");
            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "Sys:Failed:" + data.toString());
            }
        });
    }

    /**
     * 提交区服和角色信息
     *
     * @param type
     */
    protected void submitServerAndRole(final NBServerRoleSubmitTypes type, Map<String, String> param) {
        // Without a login the role data is neither stored nor sent, and no callback reports this.
        if (!isLogined()) {
            NBUtils.log(TAG, "!!!server:未正确执行login事件!!!");
            return;
        }

        // Expects the keys cpUid, serverId, serverName, roleId, roleName, roleLevel and
        // roleCreateTime; missing keys give null.
        String cpUid = param.get("cpUid");
        String serverId = param.get("serverId");
        String serverName = param.get("serverName");
        String roleId = param.get("roleId");
        String roleName = param.get("roleName");
        String roleLevel = param.get("roleLevel");
        String roleCreateTime = param.get("roleCreateTime");

        // Only non-empty values overwrite the stored ones. For example, a map holding just
        // roleLevel "12" updates the level and keeps the earlier server and role IDs.
        if (cpUid != null && !cpUid.equals("")) {
            mCPUid = cpUid;
        }
        if (serverId != null && !serverId.equals("")) {
            mServerId = serverId;
        }
        if (serverName != null && !serverName.equals("")) {
            mServerName = serverName;
        }
        if (roleId != null && !roleId.equals("")) {
            mRoleId = roleId;
        }
        if (roleName != null && !roleName.equals("")) {
            mRoleName = roleName;
        }
        if (roleLevel != null && !roleLevel.equals("")) {
            mRoleLevel = roleLevel;
        }
        if (roleCreateTime != null && !roleCreateTime.equals("")) {
            mRoleCreateTime = roleCreateTime;
        }

        // The event always carries the merged stored values, not just the fields passed in this
        // call.
        submitServerAndRoleEvent(type);
    }

    /**
     * 角色事件
     *
     * @param type
     */
    private void submitServerAndRoleEvent(final NBServerRoleSubmitTypes type) {
        NBUtils.log(TAG, "ServerAndRole事件");

        Map<String, String> params = new HashMap();
        // The submit type is sent by its getName value, and the same name appears in both log
        // lines.
        params.put("submit_type", type.getName());
        params.put("server_id", mServerId);
        params.put("server_name", mServerName);
        params.put("role_id", mRoleId);
        params.put("role_name", mRoleName);
        params.put("role_level", mRoleLevel);
        params.put("role_time", mRoleCreateTime);
        params.put("pf_uid", mPFUid);
        params.put("cp_uid", mCPUid);

        // Posted to the event host, which gameCheck may have replaced; the outcome is only logged.
        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_SERVER_ROLE_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBUtils.log(TAG, "ServerAndRole事件:" + type.getName() + ":Success");
            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "ServerAndRole事件:" + type.getName() + ":Failed:" + data.toString());
            }
        });
    }

    /**
     * pay
     *
     * @param payInfo
     * @param belsanoResult
     */
    protected void pay(final NBPayInfo payInfo, final NBResult belsanoResult) {
        NBUtils.log(TAG, "创建订单中，请稍等...");

        // Stored before the checks, so a rejected call still replaces the callback used later by
        // the real-name paths.
        this.belsanoResult = belsanoResult;

        // These early returns send nothing to belsanoResult and leave isPaying unchanged.
        if (!isLogined() || !isServerAndRole()) {
            NBUtils.log(TAG, "!!!支付前需要先登录帐号并选择Server和Role!!!");
            return;
        }
        // Blocks a second order while one is in progress. It is cleared on order failure, on the
        // 302 path in payInterception, or through setPaying.
        if (isPaying) {
            NBUtils.log(TAG, "!!!已有支付请求正在进行，什么也不做，直接返回!!!");
            return;
        }

        isPaying = true;

        // 调试模式下订单金额固定为1
        if (ConstNB.IS_DEBUG_MODEL) {
            // The amount is changed on the caller's own payInfo object, and the sent order_amount
            // then reads 1.
            payInfo.setOrderAmount(1);
        }

        Map<String, String> params = new HashMap();
        params.put("cp_order_id", payInfo.getCpOrderId());
        // Server and role IDs come from stored state, which isServerAndRole checked above.
        params.put("order_amount", payInfo.getOrderAmount() + "");
        params.put("goods_id", payInfo.getGoodsId());
        params.put("goods_name", payInfo.getGoodsName());
        params.put("cp_extra", payInfo.getCpExtra());
        params.put("sdk_extra", payInfo.getSdkExtra());
        params.put("server_id", mServerId);
        params.put("role_id", mRoleId);
        params.put("pf_uid", mPFUid);
        params.put("cp_uid", mCPUid);

        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_PAY_ORDER, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBLoading.getInstance().hide();

                // Stored in the field because payInterception reads it after the real-name step; a
                // missing data object is handled as a failure.
                sdkPayInfo = data.optJSONObject("data");
                if (sdkPayInfo == null) {
                    onFailed(data);
                    return;
                }
                sdkOrderId = sdkPayInfo.optString("sdk_order_id");

                // An empty sdk_order_id fails the order, reports 303 and clears isPaying.
                if (sdkOrderId == null || sdkOrderId.equals("")) {
                    NBUtils.log(TAG, "创建订单出错:" + data.toString());
                    onFailed(data);
                    return;
                }

                NBUtils.log(TAG, "创建订单成功:" + data.toString());

                // The order response sets its own real-name tips and level, separate from the
                // login values.
                setRealAuthTips(sdkPayInfo.optString("ra_tips"));

                setPayCertification(sdkPayInfo.optInt("real_auth"));

                // Passing false makes every continuing real-name path call payInterception with
                // this payInfo.
                realNameAuthentication(false, getPayCertification(), payInfo);
            }

            @Override
            public void onFailed(JSONObject data) {
                // Reports 303, clears isPaying, and shows the server's msg as a toast; optString
                // gives an empty string when msg is absent.
                NBLoading.getInstance().hide();

                NBUtils.log(TAG, "创建订单失败:" + data.toString());
                belsanoResult.onResult(303, NBResult.DEFAULT_RESULT);
                isPaying = false;
                ToastUtil.showShortToastCenter(data.optString("msg"));
            }
        });
    }

    /**
     * 支付实名认证后拦截
     */
    protected void payInterception(final NBResult belsanoResult, NBPayInfo payInfo) {
        // An empty pay array means the client handles payment itself: the order ID,
        // sdk_order_amount and pf_goods_id go back with 302 and isPaying is cleared.
        if (sdkPayInfo.optJSONArray("pay").length() == 0) {
            Map<String, String> resultData = new HashMap<>();
            resultData.put("sdkOrderId", sdkOrderId);
            resultData.put("sdkOrderAmount", sdkPayInfo.optString("sdk_order_amount"));
            resultData.put("sdkGoodsId", sdkPayInfo.optString("pf_goods_id"));
            belsanoResult.onResult(302, resultData);
            isPaying = false;
            return;
        }

        // With at least one pay entry, NBPay takes over with the same callback. This method does
        // not clear isPaying on this path.
        new NBPay(sContext, payInfo, sdkPayInfo, belsanoResult).start();
    }

    /**
     * 注销事件
     */
    protected void logout() {
        // Does nothing beyond logging when no uid is stored.
        NBUtils.log(TAG, "注销帐号事件");

        if (!isLogined()) {
            NBUtils.log(TAG, "!!!logout:未正确执行login事件!!!");
            return;
        }

        // Must run before clearSelfData, because logoutEvent builds its request from mPFUid and
        // mCPUid, which are about to be reset to "".
        logoutEvent();

        // Passing false clears only user and role fields. The instance, heartbeat timer and
        // game-check settings stay as they are.
        clearSelfData(false);

        // The sidebar list is emptied and both popup views closed, so the next login's Sys(true)
        // builds them again.
        if (ConstSDK.IS_OPEN_POP) {
            if (popListData != null) {
                popListData.clear();
            }
            PassportLeftPop.getInstance().close();
            NBFloatView.getInstance(sContext).close();
        }
    }

    /**
     * 注销帐号
     */
    private void logoutEvent() {
        NBUtils.log(TAG, "注销帐号事件");

        Map<String, String> params = new HashMap();
        params.put("pf_uid", mPFUid);
        params.put("cp_uid", mCPUid);

        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_USER_LOGOUT_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBUtils.log(TAG, "注销帐号事件:Success");
            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "注销帐号事件:Failed:" + data.toString());
            }
        });
    }

    /**
     * 退出游戏事件
     */
    protected void exit() {
        // Only tears down the sidebar and float view. Login state, timers and the instance are
        // kept.
        NBUtils.log(TAG, "退出游戏事件");
        if (ConstSDK.IS_OPEN_POP) {
            if (popListData != null) {
                popListData.clear();
            }
            PassportLeftPop.getInstance().close();
            NBFloatView.getInstance(sContext).close();
        }
    }

    /**
     * 生命周期 onStart
     */
    protected void onStart() {
        // This lifecycle hook and the others that only log change no state.
        NBUtils.log(TAG, "生命周期：onStart");
    }

    /**
     * 生命周期 onRestart
     */
    protected void onRestart() {
        NBUtils.log(TAG, "生命周期：onRestart");
    }

    /**
     * 生命周期 onPause
     */
    protected void onPause() {
        // While logged in with popups enabled, the float view is hidden and the left pop's
        // animation style set to 0.
        NBUtils.log(TAG, "生命周期：onPause");
        if (ConstSDK.IS_OPEN_POP && isLogined()) {
            NBFloatView.getInstance(sContext).hide();
            PassportLeftPop.getInstance().setAnimationStyle(0);
            PassportLeftPop.getInstance().update();
        }
    }

    /**
     * 生命周期 onResume
     */
    protected void onResume() {
        NBUtils.log(TAG, "生命周期：onResume");
        // Runs only when the left pop is not open, since opening it is the thing that hides the
        // float view.
        if (ConstSDK.IS_OPEN_POP && isLogined() && !PassportLeftPop.getInstance().isLeftPopShow) {
            NBFloatView.getInstance(sContext).display();

            // The left pop's fade animation style, set to 0 in onPause, is restored 200 ms after
            // the float view is shown. This Handler uses the calling thread's Looper.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    PassportLeftPop.getInstance().setAnimationStyle(GetResourceIDUtils.getResourceId(sContext, "style", "AnimationLeftFade"));
                    PassportLeftPop.getInstance().update();
                }
            }, 200);
        }
    }

    /**
     * 生命周期 onStop
     */
    protected void onStop() {
        NBUtils.log(TAG, "生命周期：onStop");
    }

    /**
     * 生命周期 onDestroy
     */
    protected void onDestroy() {
        // Passing true stops the heartbeat and swaps in a fresh singleton, so later getInstance
        // calls need a new initBefore. The float view is then closed through the static sContext.
        NBUtils.log(TAG, "生命周期：onDestroy");
        clearSelfData(true);

        if (ConstSDK.IS_OPEN_POP) {
            NBFloatView.getInstance(sContext).close();
        }
    }

    /**
     * 生命周期 finish
     */
    protected void finish() {
        NBUtils.log(TAG, "生命周期及相关：finish");
        // Same teardown as onDestroy: heartbeat stopped, singleton replaced, float view closed.
        clearSelfData(true);

        if (ConstSDK.IS_OPEN_POP) {
            NBFloatView.getInstance(sContext).close();
        }
    }

    /**
     * 生命周期及相关 onNewIntent
     */
    protected void onNewIntent(Intent intent) {
        NBUtils.log(TAG, "生命周期及相关：onNewIntent");
    }

    /**
     * 生命周期及相关 onAttachedToWindow
     */
    protected void onAttachedToWindow() {
        NBUtils.log(TAG, "生命周期及相关：onAttachedToWindow");
    }

    /**
     * 生命周期及相关 onActivityResult
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NBUtils.log(TAG, "生命周期及相关：onActivityResult");
    }

    /**
     * 生命周期及相关 onConfigurationChanged
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        NBUtils.log(TAG, "生命周期及相关：onConfigurationChanged");
    }

    /**
     * 生命周期及相关 onWindowFocusChanged
     */
    protected void onWindowFocusChanged(boolean hasFocus) {
        NBUtils.log(TAG, "生命周期及相关：onWindowFocusChanged");
    }

    /**
     * 生命周期及相关 onSaveInstanceState
     */
    protected void onSaveInstanceState(Bundle outState) {
        NBUtils.log(TAG, "生命周期及相关：onSaveInstanceState");
    }

    /**
     * 生命周期及相关 onRequestPermissionsResult
     */
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NBUtils.log(TAG, "生命周期及相关：onRequestPermissionsResult");
    }


    /**
     * 本地变量判断
     */
    protected boolean isLogined() {
        // A non-empty mPFUid is the only test. The token is not checked here.
        if (mPFUid != null && !mPFUid.equals("")) {
            return true;
        }
        return false;
    }

    protected boolean isServerAndRole() {
        // Both the server ID and the role ID must be non-empty. pay requires this together with a
        // login.
        if (mServerId != null && !mServerId.equals("") && mRoleId != null && !mRoleId.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * 游戏启动检查(初始化)
     */
    private void gameCheck(final NBResult belsanoResult) {
        // The request body holds only the common parameters that getCommonReqParams adds.
        Map<String, String> params = new HashMap<>();
        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_GAME_CHECK, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "游戏启动检查:Failed:" + data.toString());
                // Retries at once, with no delay, until the count reaches the limit. With a limit
                // of 3, failures one and two each repost, and the third dismisses the splash,
                // reports 101 and shows a retry dialog.
                mGameCheckFailedCount++;
                if (mGameCheckFailedCount >= ConstNB.GAME_CHECK_MAX_FAILED_NUM) {
                    if (mSplashDialog != null && mSplashDialog.isShowing()) {
                        mSplashDialog.dismiss();
                    }
                    Map<String, String> reason = new HashMap<>();
                    reason.put("reason", "游戏启动检查失败：" + data.optInt("code") + "/" + data.optString("msg"));
                    // The retry button resets the count and starts over, so a caller can get 101
                    // more than once and still get 102 later from the same startup.
                    belsanoResult.onResult(101, reason);
                    new PromptDialog(sContext).setTitleText("网络问题").setPromptText("网络连接失败，请检查您的网络连接后重试").setDetermineText("重试连接").setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void determineCallback() {
                            mGameCheckFailedCount = 0;
                            gameCheck(belsanoResult);
                        }

                        @Override
                        public void cancelCallback() {
                        }
                    }).show();
                } else {
                    gameCheck(belsanoResult);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                NBUtils.log(TAG, "游戏启动检查:Success");
                mGameCheckData = data.optJSONObject("data");

                // A response without a data object counts as a failure and goes through the retry
                // logic above.
                if (mGameCheckData == null) {
                    onFailed(data);
                    return;
                }

                // 游戏配置参数
                mPFid = mGameCheckData.optString("pfid");
                // Only the exact string "1" turns this on.
                isOpenOneLogin = mGameCheckData.optString("onelogin").equals("1");
                setParentUrl(mGameCheckData.optString("parent_url"));
                JSONObject kf = mGameCheckData.optJSONObject("kefu");
                // The server sends seconds: 90 becomes 90000 ms. A missing value gives 0, which
                // the heartbeat replaces with 120000.
                onlineInterval = mGameCheckData.optLong("onln_invl") * 1000;
                eventHost = mGameCheckData.optString("stat_api_host");
                // The event host is switched before deviceStartEvent below, so that event already
                // goes to the new host.
                if (!eventHost.equals("")) {
                    ConstNB.EVENT_HOST = eventHost;
                }
                rpHost = mGameCheckData.optString("rp_host");
                pageHost = mGameCheckData.optString("pagehost");

                // With no kefu object, the kf fields and ConstSDK.KEFU_QQ keep their previous
                // values.
                if (kf != null) {
                    kfAppKey = kf.optString("appkey");
                    kfRobotId = kf.optString("robot_id");
                    kfRobotTid = kf.optString("robot_tid");
                    kfSessionOpt = kf.optString("session_opt");
                    kfSessionId = kf.optString("session_id");
                    kfUrl = kf.optString("url");
                    ConstSDK.KEFU_QQ = kf.optString("qq");
                }

                // Dismisses the splash after ConstSDK.SPLASH_DELAY_TIME ms even if initAfter has
                // not run yet. The check protects against a dialog that is already closed.
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        if (mSplashDialog != null && mSplashDialog.isShowing()) {
                            NBUtils.log(TAG, "闪屏延时自动关闭");
                            mSplashDialog.dismiss();
                        }
                    }
                }, ConstSDK.SPLASH_DELAY_TIME);

                // 协议版本检查
                isShowAgreement = mGameCheckData.optString("agreement").equals("1");
                // A missing agr_ver gives 0.
                protocolVersion = mGameCheckData.optInt("agr_ver");

                // Shows the agreement again only when the server's version is above the stored
                // one, which defaults to 1, and the agreement flag is on. For example, stored 1,
                // agr_ver 2 and agreement "1" clear the prior consent and wait for the dialog.
                // Refusing sends nothing, so 102 is never reported.
                if (protocolVersion > getProtocolVersion() && isShowAgreement) {
                    NBAG.getInstance().setAgreeAgreement(sContext, false);
                    NBAG.getInstance().showAgreement(sContext, new NBAG.onLister() {
                        @Override
                        public void agreeCallback() {
                            deviceStartEvent();
                            belsanoResult.onResult(102, NBResult.DEFAULT_RESULT);
                        }

                        @Override
                        public void refuseCallback() {

                        }
                    });
                } else {
                    // Without a new agreement, the device event is sent and 102 is reported at
                    // once.
                    deviceStartEvent();
                    belsanoResult.onResult(102, NBResult.DEFAULT_RESULT);
                }

                // Runs right after the branch, without waiting for the dialog's answer. After a
                // refusal, the cleared consent makes initBefore show the agreement on the next
                // launch.
                setProtocolVersion(protocolVersion);
            }
        });
    }

    /**
     * 版本检查
     *
     * @param belsanoResult
     */
    private void versionCheck(final NBResult belsanoResult) {
        // With no version_info the update check is skipped and the notice check runs.
        JSONObject version_info = mGameCheckData.optJSONObject("version_info");

        if (version_info == null) {
            noticeCheck(belsanoResult);
            return;
        }

        String ver = NBUtils.getVersion(sContext);
        String min_ver = version_info.optString("min_ver");
        final String version = version_info.optString("version");
        // Turns each literal backslash-n pair in the text into a real line break, and noticeCheck
        // does the same.
        String intro = version_info.optString("intro").replace("\\n", "\n");
        // 1 downloads and installs inside the app; any other value, including a missing one, opens
        // the URL in a viewer.
        final int upMethod = version_info.optInt("up_method", 0);
        final String url = version_info.optString("url");

        // Forced branch: the dialog gets no cancel text and neither callback calls noticeCheck, so
        // initSuccess and the 100 report do not follow from here.
        if (NBUtils.compareVersion(min_ver, ver) > 0) {
            new PromptDialog(sContext).setTitleText("版本更新").setPromptText(intro).setDetermineText("立即更新").setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                @Override
                public void determineCallback() {
                    if (upMethod == 1) {
                        // The download path never returns to noticeCheck; a finished download
                        // exits the process.
                        startDownloadAndUpdate(url, version);
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(url);
                            intent.setData(uri);
                            sContext.startActivity(intent);
                        } catch (Exception e) {
                            ToastUtil.showShortToastCenter("更新异常");
                        }
                    }
                }

                @Override
                public void cancelCallback() {
                }
            }).show();
        } else if (NBUtils.compareVersion(version, ver) > 0) {
            new PromptDialog(sContext).setTitleText("版本更新").setPromptText(intro).setCancelText("忽略更新").setDetermineText("立即更新").setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                @Override
                public void determineCallback() {
                    if (upMethod == 1) {
                        startDownloadAndUpdate(url, version);
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(url);
                            intent.setData(uri);
                            sContext.startActivity(intent);
                        } catch (Exception e) {
                            ToastUtil.showShortToastCenter("更新异常");
                        }
                        // Runs after the viewer intent whether or not it started.
                        noticeCheck(belsanoResult);
                    }
                }

                @Override
                public void cancelCallback() {
                    noticeCheck(belsanoResult);
                }
            }).show();
        } else {
            noticeCheck(belsanoResult);
        }
    }

    /**
     * 公告检查
     *
     * @param belsanoResult
     */
    private void noticeCheck(final NBResult belsanoResult) {
        // With no notice, initialization completes at once.
        JSONObject notice = mGameCheckData.optJSONObject("notice");

        if (notice == null) {
            initSuccess(belsanoResult);
            return;
        }

        int msgType = notice.optInt("type");
        String msgText = notice.optString("intro").replace("\\n", "\n");
        final String msgUrl = notice.optString("url");

        // Type 1 is a text notice. Both buttons complete initialization, and the cancel button
        // also opens the link. It is labelled only when the URL is non-empty.
        if (msgType == 1) {
            PromptDialog noticeDialog = new PromptDialog(sContext).setTitleText(notice.optString("title")).setPromptText(msgText).setViewWidth(290).setDetermineText("知道了").setDialogClickListener(new PromptDialog.onLister() {
                @Override
                public void determineCallback() {
                    initSuccess(belsanoResult);
                }

                @Override
                public void cancelCallback() {
                    // initSuccess runs before the link is opened, so a failing intent only adds a
                    // toast and startup still completes.
                    initSuccess(belsanoResult);
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(msgUrl);
                        intent.setData(uri);
                        sContext.startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showShortToastCenter("异常");
                    }
                }
            });
            if (msgUrl.length() > 0) {
                noticeDialog.setCancelText("打开链接");
            }
            noticeDialog.show();
        } else if (msgType == 2) {
            new PromptDialog(sContext).setTitleText(notice.optString("title")).setPromptText("请查看网页：" + msgUrl).setViewWidth(290).setCancelText("忽略").setDetermineText("打开链接").setDialogClickListener(new PromptDialog.onLister() {
                @Override
                public void determineCallback() {
                    initSuccess(belsanoResult);
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(msgUrl);
                        intent.setData(uri);
                        sContext.startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showShortToastCenter("异常");
                    }
                }

                @Override
                public void cancelCallback() {
                    initSuccess(belsanoResult);
                }
            }).show();
        } else {
            // Any other type skips the notice and completes initialization.
            initSuccess(belsanoResult);
        }
    }

    /**
     * 初始化成功
     *
     * @param belsanoResult
     */
    private void initSuccess(final NBResult belsanoResult) {
        // Sets the flag that loginBefore and a repeated initBefore check, then reports 100.
        isInitEnd = true;
        belsanoResult.onResult(100, NBResult.DEFAULT_RESULT);
    }

    /**
     * 设备启动事件
     */
    private void deviceStartEvent() {
        // Reports device model, OS release and network type to the event host; the result is only
        // logged.
        NBUtils.log(TAG, "初始化事件");

        Map<String, String> params = new HashMap();
        params.put("device_model", Build.MODEL);
        params.put("device_os", Build.VERSION.RELEASE);
        params.put("net_type", NBUtils.getNetworkType(sContext));

        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_DEVICE_START_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBUtils.log(TAG, "初始化事件:Success");
            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "初始化事件:Failed:" + data.toString());
            }
        });
    }

    /**
     * 登录完成
     */
    private void loginFinish() {
        // Login event carrying only the platform uid; the result is only logged.
        NBUtils.log(TAG, "登录完成事件");

        Map<String, String> params = new HashMap();
        params.put("pf_uid", mPFUid);

        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_USER_LOGIN_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBUtils.log(TAG, "登录完成事件:Success");
            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "登录完成事件:Failed:" + data.toString());
            }
        });
    }

    /**
     * 显示闪屏
     */
    private void showSplashScreen() {
        // A disabled splash leaves mSplashDialog null, which every dismiss site checks.
        if (!ConstSDK.IS_SPLASH_SCREEN) {
            return;
        }

        NBUtils.log(TAG, "显示闪屏");

        // The dialog window is sized to the full display metrics, so it covers the whole screen.
        DisplayMetrics dm = new DisplayMetrics();
        sContext.getWindowManager().getDefaultDisplay().getMetrics(dm);

        mSplashDialog = new Dialog(sContext, GetResourceIDUtils.getResourceId(sContext, "style", "FullScreen"));
        mSplashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSplashDialog.setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "nb_splash"));
        mSplashDialog.setCancelable(false);
        mSplashDialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);
        mSplashDialog.show();
    }

    /**
     * 游戏在线事件计时器
     */
    private void startGameOnlineTimer() {
        // Cancels any earlier timer first, so repeated starts do not stack heartbeats. A cancelled
        // TimerTask cannot be scheduled again, which is why both objects are created anew.
        stopGameOnlineTimer();

        if (mGameOnlineTimer == null) {
            // A daemon timer, so its thread does not keep the JVM alive.
            mGameOnlineTimer = new Timer(true);
        }

        if (mGameOnlineTimerTask == null) {
            mGameOnlineTimerTask = new TimerTask() {
                public void run() {
                    gameOnlineEvent();
                }
            };
        }

        // First run after ConstNB.GAME_ONLINE_DELAY ms, then every onlineInterval ms, or every
        // 120000 ms when the interval is 0.
        mGameOnlineTimer.schedule(mGameOnlineTimerTask, ConstNB.GAME_ONLINE_DELAY, onlineInterval == 0 ? 120000 : onlineInterval);
    }

    /**
     * 游戏在线事件
     */
    private void gameOnlineEvent() {
        // Runs on the Timer's thread and does not check login. Before a login or after logout it
        // sends empty IDs.
        NBUtils.log(TAG, "游戏在线事件");

        Map<String, String> params = new HashMap();
        params.put("pf_uid", mPFUid);
        params.put("cp_uid", mCPUid);
        params.put("server_id", mServerId);
        params.put("role_id", mRoleId);
        params.put("net_type", NBUtils.getNetworkType(sContext));

        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_GAME_ONLINE_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBUtils.log(TAG, "游戏在线事件:Success");
            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "游戏在线事件:Failed:" + data.toString());
            }
        });
    }

    /**
     * 停止游戏在线事件计时器
     */
    private void stopGameOnlineTimer() {
        // Both fields end up null, which startGameOnlineTimer relies on to build fresh objects.
        if (mGameOnlineTimer != null) {
            mGameOnlineTimer.cancel();
            mGameOnlineTimer = null;
        }
        if (mGameOnlineTimerTask != null) {
            mGameOnlineTimerTask.cancel();
            mGameOnlineTimerTask = null;
        }
    }

    /**
     * close 数据清理
     */
    private void clearSelfData(boolean isDestroy) {
        // true: stops the heartbeat and replaces the singleton, leaving this object's fields as
        // they were. false: resets the user and role fields and the poll interval, and keeps
        // game-check data, kf fields and the sidebar list.
        if (isDestroy) {
            stopGameOnlineTimer();
            sInstance = new NB();
        } else {
            mServerName = "";
            mServerId = "";
            mCPUid = "";
            mNBToken = "";
            mPFUid = "";
            mRoleCreateTime = "";
            mRoleLevel = "";
            mRoleName = "";
            mRoleId = "";
            // Zero makes startRedMessageCheckTimer return without scheduling, though a response
            // from a check already in flight sets it again from ts.
            redPointCheckTime = 0;
        }
    }

    /**
     * 下载和更新
     *
     * @param url
     * @param version
     */
    private void startDownloadAndUpdate(final String url, final String version) {
        // For example, version "2.1.0" saves to the belsano folder on external storage as <bundle
        // id>_v2.1.0.apk.
        final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/belsano/";
        final String fileName = NBUtils.getBundleID(sContext) + "_v" + version + ".apk";
        // A determinate bar from 0 to 100 that the user cannot cancel. It is shown in onStart and
        // dismissed on finish, error or cancel.
        final KProgressHUD kHud = KProgressHUD.create(sContext).setStyle(KProgressHUD.Style.BAR_DETERMINATE).setDimAmount(0.5f).setMaxProgress(100).setCancellable(false);

        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloadError(int what, Exception exception) {
                kHud.dismiss();
                String reason;

                // Checks the exception class by instanceof in order. The plain Exception passed
                // after a signature mismatch matches none of them and gets the last,
                // unknown-reason text.
                if (exception instanceof NetworkError) {
                    reason = "网络错误，请检查你的网络连接";
                } else if (exception instanceof ServerError) {
                    reason = "服务器错误，请联系客服";
                } else if (exception instanceof StorageReadWriteError) {
                    reason = "手机存储卡不可写，请打开存储卡读写权限";
                } else if (exception instanceof StorageSpaceNotEnoughError) {
                    reason = "手机存储空间不足，请清理空间后再试";
                } else if (exception instanceof TimeoutError) {
                    reason = "下载用时过长，请检查你的网络连接";
                } else if (exception instanceof UnKnownHostError) {
                    reason = "远程主机解析错误，请联系客服";
                } else if (exception instanceof URLError) {
                    reason = "下载地址错误，请联系客服";
                } else {
                    reason = "未知失败原因，请联系客服";
                }

                // Retry starts the whole download again with the same URL and version. The cancel
                // button finishes the Activity and exits the process.
                new PromptDialog(sContext).setTitleText("下载错误").setPromptText("下载安装包时出错，是否重试？\n(" + reason + ")").setCancelText("退出游戏").setDetermineText("重试下载").setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void determineCallback() {
                        startDownloadAndUpdate(url, version);
                    }

                    @Override
                    public void cancelCallback() {
                        sContext.finish();
                        System.exit(0);
                    }
                }).show();
            }

            @Override
            public void onStart(int what, boolean isResume, long beforeLength, Headers headers, long allCount) {
                // The label differs for a resumed download and a fresh one; isResume comes from
                // the download library.
                if (isResume) {
                    kHud.setLabel("正在恢复下载...");
                } else {
                    kHud.setLabel("正在启动下载...");
                }
                // allCount / 1024 is integer division, then / 1024f is float division. For
                // example, 5767168 bytes gives 5632, then 5.5, shown as 5.5M.
                kHud.setDetailsLabel(String.format("下载新版本中，安装包大小: %.1fM", allCount / 1024 / 1024f));
                kHud.show();
            }

            @Override
            public void onProgress(int what, int progress, long fileCount, long speed) {
                // progress is shown as a percentage and set on the bar, which has a maximum of
                // 100.
                kHud.setLabel("已下载: " + progress + "%");
                kHud.setProgress(progress);
            }

            @Override
            public void onFinish(int what, String downloadPath) {
                kHud.dismiss();
                // Checks the file at filePath + fileName, not the reported downloadPath. A
                // mismatch deletes it and goes through the error dialog with its retry or exit
                // choice.
                if (!isSameSigner(filePath + fileName)) {
                    new File(filePath + fileName).delete();
                    onDownloadError(what, new Exception());
                    return;
                }
                // After handing the APK to the installer, the Activity finishes and the process
                // exits.
                NBUtils.openApk(sContext, filePath + fileName);
                sContext.finish();
                System.exit(0);
            }

            @Override
            public void onCancel(int what) {
                kHud.dismiss();
            }
        };

        // The file is saved under the same folder and name that onFinish later checks and opens.
        NBHTTP.getInstance().download(url, filePath, fileName, downloadListener, false);
    }

    /**
     * 安装包签名与当前应用签名一致
     */
    private boolean isSameSigner(String apkPath) {
        // True only when the archive parses, has at least one signature, and its signature array
        // equals the installed app's element by element, in the same order. Any exception gives
        // false.
        try {
            PackageManager pm = sContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(sContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * URL字符串拼接
     */
    protected String getUrl(String url, boolean isSys, HashMap<String, String> params) {
        // Builds key=value& pairs, each encoded as UTF-8, and prepends each one. Keys a=1 then b=2
        // give b=2&a=1&, added directly after url, so url should already end in ? as the callers'
        // URLs do.
        String enc = "UTF-8";
        String tempUrl = "";

        try {
            // With isSys the keys come from the common parameter map, but values are still read
            // from params, and a key with no value there is skipped.
            Map<String, String> map = isSys ? NBHTTP.getCommonReqParams(params, true) : params;
            for (String key : map.keySet()) {
                String value = params.get(key);
                if (value == null) {
                    continue;
                }
                tempUrl = URLEncoder.encode(key, enc) + "=" + URLEncoder.encode(String.valueOf(value), enc) + "&" + tempUrl;
            }
        } catch (Exception e) {
        }

        // Exceptions are swallowed, so the URL keeps whatever pairs were built before the failure.
        return url + tempUrl;
    }

    /**
     * 客服处理
     *
     * @param context
     */
    protected void JumpWechatKf(Context context) {
        // Opens the kf/go page with the current uid and token added to the URL through getUrl.
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", NB.getInstance().getPFUid());
        params.put("token", NB.getInstance().getNBToken());
        NBUtils.jumpUrl(context, NB.getInstance().getUrl(ConstNB.API_HOST + "/kf/go?", true, params));
    }

    /**
     * 实名认证
     */
    protected void realNameAuthentication(final boolean isLoginAuthentication, final int certificationTypes, final NBPayInfo payInfo) {
        // Only levels 1 and 2 show the dialog, and only 2 is created as mandatory. Any other level
        // continues at once to loginInterception or payInterception.
        if (certificationTypes == 1 || certificationTypes == 2) {
            final NBAuthentication authentication = new NBAuthentication(sContext, certificationTypes == 2);
            authentication.setMsgText(getRealAuthTips()).setSkipText("跳过").setCommitText("确定").setClickListener(new NBAuthentication.onLister() {
                @Override
                public void commitCallback() {
                    // Sends the typed name and ID number with the platform uid. Success closes the
                    // dialog and continues the login or payment; failure only shows the server
                    // message and leaves the dialog open.
                    Map<String, String> params = new HashMap<>();
                    params.put("rn_name", authentication.getNames());
                    params.put("rn_id", authentication.getNumbers());
                    params.put("pf_uid", mPFUid);
                    NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_REAL_AUTH, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            authentication.dismiss();
                            if (isLoginAuthentication) {
                                loginInterception(belsanoResult);
                            } else {
                                payInterception(belsanoResult, payInfo);
                            }

                            ToastUtil.showShortToastCenter(data.optString("msg"));
                        }

                        @Override
                        public void onFailed(JSONObject data) {
                            ToastUtil.showShortToastCenter(data.optString("msg"));
                        }
                    });
                }

                @Override
                public void skipCallback() {
                    // At level 2, skipping only opens a notice: its determine callback is empty,
                    // and its cancel button finishes the Activity, kills the process and exits.
                    if (certificationTypes == 2) {
                        new PromptDialog(sContext).setPromptText("根据国家规定，未实名认证的账号将无法进入游戏！").setCancelText("退出应用").setDetermineText("去实名").setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                            @Override
                            public void determineCallback() {

                            }

                            @Override
                            public void cancelCallback() {
                                sContext.finish();
                                Process.killProcess(Process.myPid());
                                System.exit(0);
                            }
                        }).show();
                        return;
                    }

                    // At level 1, skipping continues at once only when both inputs are empty. If
                    // either has text, a confirm dialog asks first, and only its cancel button
                    // continues.
                    if (authentication.getNames() != null && authentication.getNames().equals("") && authentication.getNumbers() != null && authentication.getNumbers().equals("")) {
                        if (isLoginAuthentication) {
                            loginInterception(belsanoResult);
                        } else {
                            payInterception(belsanoResult, payInfo);
                        }
                        authentication.dismiss();
                    } else {
                        new PromptDialog(sContext).setPromptText("查询到您有输入姓名或身份证信息，是否错点了跳过").setCancelText("稍后实名").setDetermineText("错点").setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                            @Override
                            public void determineCallback() {

                            }

                            @Override
                            public void cancelCallback() {
                                if (isLoginAuthentication) {
                                    loginInterception(belsanoResult);
                                } else {
                                    payInterception(belsanoResult, payInfo);
                                }
                                authentication.dismiss();
                            }
                        }).show();
                    }
                }

                @Override
                public void closeCallback() {
                    // Closing at level 1 continues like a skip with empty fields. At level 2 it
                    // opens the same exit-or-stay notice as skipping.
                    if (certificationTypes == 1) {
                        if (isLoginAuthentication) {
                            loginInterception(belsanoResult);
                        } else {
                            payInterception(belsanoResult, payInfo);
                        }
                        authentication.dismiss();
                        return;
                    }

                    new PromptDialog(sContext).setPromptText("根据国家规定，未实名认证的账号将无法进入游戏！").setCancelText("退出应用").setDetermineText("去实名").setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void determineCallback() {

                        }

                        @Override
                        public void cancelCallback() {
                            sContext.finish();
                            Process.killProcess(Process.myPid());
                            System.exit(0);
                        }
                    }).show();
                }
            });
            authentication.show();
        } else {
            if (isLoginAuthentication) {
                loginInterception(belsanoResult);
            } else {
                payInterception(belsanoResult, payInfo);
            }
        }
    }

    /**
     * Opens the kefu url from the game check in a viewer. Any exception, such as an empty URL or
     * no handler, is silently ignored.
     */
    protected void openKf() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(getKfUrl());
            intent.setData(uri);
            sContext.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * The text must contain 客服: indexOf gives -1 otherwise, and setSpan rejects a negative start.
     * For example, 联系客服 makes characters 2 to 4 clickable.
     */
    protected void processingKFText(TextView mServiceMessage) {
        if (mServiceMessage == null) {
            return;
        }
        String start = mServiceMessage.getText().toString();
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(start);

        ClickableSpan kFService = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                try {
                    // A click opens the kefu page built by JumpWechatKf. A failure is only logged.
                    JumpWechatKf(sContext);
                } catch (Exception e) {
                    NBUtils.log(TAG, "客服跳转失败：" + e);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // No underline, and the color comes from the nb_black resource looked up by name.
                ds.setUnderlineText(false);
                ds.setColor(sContext.getResources().getColor(GetResourceIDUtils.getResourceId(sContext, "color", "nb_black")));
            }
        };
        stringBuilder.setSpan(kFService, start.indexOf("客服"), start.indexOf("客服") + 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        mServiceMessage.setText(stringBuilder);
        // A white highlight color is set for the pressed span.
        mServiceMessage.setHighlightColor(Color.parseColor("#ffffff"));
        // LinkMovementMethod is what routes touches to the ClickableSpan; without it the span
        // never receives clicks.
        mServiceMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 侧边栏数据处理
     *
     * @param ja
     */
    private void sidebarDataParsing(boolean isJustLogin, JSONArray ja) {
        // Does nothing when the array is null or popups are disabled.
        if (ja != null && ConstSDK.IS_OPEN_POP) {
            // Refresh mode, used on float view clicks: only items whose red_point is "1" get a red
            // mark, by their index.
            if (!isJustLogin) {
                for (int i = 0; i < ja.length(); i++) {
                    try {
                        JSONObject jo = ja.getJSONObject(i);
                        if (jo.optString("red_point").equals("1")) {
                            PassportLeftPop.getInstance().showRed(i);
                        }
                    } catch (Exception e) {

                    }
                }
            } else {
                try {
                    if (popListData != null) {
                        popListData.clear();
                    }

                    // uid, token and sdk_ver are added to every item URL through getUrl.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("uid", NB.getInstance().getPFUid());
                    params.put("token", NB.getInstance().getNBToken());
                    params.put("sdk_ver", getSDKVersion());

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        String keyword = jo.optString("keyword");

                        // The red flag is true unless red_point is exactly "0", so a missing value
                        // ("") shows red. default is true only for "1".
                        popListData.add(new PassportLeftPopItemData(keyword, getUrl(jo.optString("url"), true, params), jo.optString("icon"), jo.optString("target"), !jo.optString("red_point").equals("0"), jo.optString("desc"), jo.optString("default").equals("1")));

                        // The token is read again on each pass, so every URL uses the current
                        // value.
                        params.put("token", NB.getInstance().getNBToken());
                        // Only the kefu URL gets close=ok. The pair is removed right away so later
                        // items do not carry it, and the item's index is kept.
                        if (keyword.equals("kefu")) {
                            params.put("close", "ok");
                            sysKfUrl = getUrl(jo.optString("url"), true, params);
                            params.remove("close");
                            sysKfPosition = i;
                        }
                    }

                    // Always the last entry. An exception earlier in the loop skips it, and the
                    // items already added are kept.
                    popListData.add(new PassportLeftPopItemData("hidden_button", "", "", "", false, "", false));
                } catch (Exception e) {

                }

                // With at least one item, the left pop and float view are built and unread-message
                // polling begins.
                if (popListData != null && popListData.size() > 0) {
                    initLeftPop(popListData);
                    initFloatView();
                    checkRedMessage();
                }
            }
        }
    }

    /**
     * 左弹窗初始化
     */
    private void initLeftPop(List<PassportLeftPopItemData> popListData) {
        // The two views take turns: opening the left pop hides the float view, and closing it
        // shows the float view again, while logged in with popups enabled.
        PassportLeftPop.getInstance().initView(sContext, popListData, new PassportLeftPop.leftPopListener() {
            @Override
            public void onShow() {
                if (ConstSDK.IS_OPEN_POP && isLogined()) {
                    NBFloatView.getInstance(sContext).hide();
                }
            }

            @Override
            public void onHide() {
                if (ConstSDK.IS_OPEN_POP && isLogined()) {
                    NBFloatView.getInstance(sContext).display();
                }
            }
        });
    }

    /**
     * 悬浮窗初始化显示
     */
    private void initFloatView() {
        // Needs popups enabled and a login. Without them no float view or click listener is set
        // up.
        if (ConstSDK.IS_OPEN_POP && isLogined()) {
            NBFloatView.getInstance(sContext).initShow(getPopImageUrl(), getPopImageTranslucentUrl());
            NBFloatView.getInstance(sContext).setListener(new NBFloatView.FloatListener() {
                @Override
                public void onClose() {
                }

                @Override
                public void onClick() {
                    // A click opens the left pop at the left edge, acknowledges messages to the
                    // server, refreshes red marks with Sys(false) and hides the dot.
                    PassportLeftPop.getInstance().showAtLocation(sContext.getWindow().getDecorView(), Gravity.LEFT, 0, 0);
                    redMessageClear();
                    Sys(false);
                    NBFloatView.hideRedDot();
                }

                @Override
                public void onHide() {
                }

                @Override
                public void onShow() {
                }
            });
        }
    }

    /**
     * 红点消息下次检测时间
     */
    private void startRedMessageCheckTimer() {
        // The chain ends when redPointCheckTime is 0 or less.
        NBUtils.log(TAG, "##### 进入计时 ,redPointCheckTime：" + redPointCheckTime);
        if (redPointCheckTime <= 0) {
            NBUtils.log(TAG, "##### 终止计时");
            return;
        }
        // Each check schedules at most one follow-up, on a new daemon Timer whose thread ends
        // once the follow-up has run.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                // The delay is redPointCheckTime seconds times 1000, so ts 30 waits 30000 ms
                // before the next check.
                checkRedMessage();
            }
        }, redPointCheckTime * 1000);
    }

    /**
     * 红点更新查询
     */
    private void checkRedMessage() {
        // Polls rpHost, or ConstNB.API_HOST while rpHost is empty. Each response can show or hide
        // the dot and schedule the next poll.
        Map<String, String> params = new HashMap();
        params.put("uid", mPFUid);
        params.put("token", mNBToken);

        NBHTTP.getInstance().post((rpHost.equals("") ? ConstNB.API_HOST : rpHost) + ConstNB.API_SYS_MSG_CHECK, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject checkData = data.optJSONObject("data");

                if (checkData == null) {
                    onFailed(data);
                    return;
                }

                // The dot is shown only when new is exactly "1"; any other value hides it.
                if (checkData.optString("new").equals("1")) {
                    NBFloatView.showRedDot();
                } else {
                    NBFloatView.hideRedDot();
                }

                // A missing ts gives 0, and the polling stops after this response.
                redPointCheckTime = checkData.optInt("ts");

                NBUtils.log(TAG, "##### 悬浮球红点消息检查:Success/redPointCheckTime：" + redPointCheckTime);

                if (redPointCheckTime > 0) {
                    startRedMessageCheckTimer();
                }
            }

            @Override
            public void onFailed(JSONObject data) {
                // A failure, including a response without a data object, reschedules with the last
                // known interval, so polling continues through errors.
                if (redPointCheckTime > 0) {
                    startRedMessageCheckTimer();
                }

                NBUtils.log(TAG, "##### 悬浮球红点消息检查:Failed:" + data.toString() + "/redPointCheckTime：" + redPointCheckTime);
            }
        });
    }

    /**
     * 红点更新清理
     */
    private void redMessageClear() {
        // Tells the server that the user opened the float view; the result is only logged.
        Map<String, String> params = new HashMap();
        params.put("uid", mPFUid);
        params.put("token", mNBToken);

        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_SYS_MSG_ACK, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBUtils.log(TAG, "点击悬浮球通知服务端:Success");
            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "点击悬浮球通知服务端:Failed:" + data.toString());
            }
        });
    }

    /**
     * get和set方法
     */
    protected Context getContext() {
        return sContext;
    }

    protected String getPFid() {
        return mPFid;
    }

    protected String getPFUid() {
        return mPFUid;
    }

    protected String getNBToken() {
        return mNBToken;
    }

    protected String getCPUid() {
        return mCPUid;
    }

    protected String getServerId() {
        return mServerId;
    }

    protected String getServerName() {
        return mServerName;
    }

    protected String getRoleId() {
        return mRoleId;
    }

    protected String getRoleName() {
        return mRoleName;
    }

    protected String getRoleLevel() {
        return mRoleLevel;
    }

    protected String getRoleCreateTime() {
        return mRoleCreateTime;
    }

    protected boolean isInitEnd() {
        return isInitEnd;
    }

    protected boolean isPaying() {
        return isPaying;
    }

    /**
     * Lets other code clear the paying flag, since the NBPay path does not clear it here.
     */
    protected void setPaying(boolean isPaying) {
        this.isPaying = isPaying;
    }

    protected String getKfAppKey() {
        return kfAppKey;
    }

    protected String getPageHost() {
        // Stores ConstNB.API_HOST in the field the first time it is empty, so later calls return
        // it directly.
        if (pageHost == null || pageHost.equals("")) {
            pageHost = ConstNB.API_HOST;
        }
        return pageHost;
    }

    protected String getKfUrl() {
        return kfUrl;
    }

    protected String getKfRobotId() {
        return kfRobotId;
    }

    protected String getKfRobotTid() {
        return kfRobotTid;
    }

    protected String getKfSessionOpt() {
        return kfSessionOpt;
    }

    protected String getKfSessionId() {
        return kfSessionId;
    }

    protected String getPopImageUrl() {
        return popImageUrl;
    }

    protected String getPopImageTranslucentUrl() {
        return popImageTranslucentUrl;
    }

    protected String getPopGifImageUrl() {
        return popGifImageUrl;
    }

    protected String getParentUrl() {
        return mParentUrl;
    }

    protected void setParentUrl(String url) {
        mParentUrl = url;
    }

    protected boolean isOpenOneLogin() {
        return isOpenOneLogin;
    }

    protected String getRealAuthTips() {
        return mRealAuthTips;
    }

    protected void setRealAuthTips(String mRealAuthTips) {
        this.mRealAuthTips = mRealAuthTips;
    }

    protected int getLoginCertification() {
        return mLoginCertification;
    }

    protected void setLoginCertification(int loginCertification) {
        mLoginCertification = loginCertification;
    }

    protected int getPayCertification() {
        return mPayCertification;
    }

    protected void setPayCertification(int payCertification) {
        this.mPayCertification = payCertification;
    }

    protected String getSysKfUrl() {
        return sysKfUrl;
    }

    protected int getSysKfPosition() {
        return sysKfPosition;
    }

    protected void setProtocolVersion(int protocolVersion) {
        // commit writes synchronously, so the new version is stored before gameCheck goes on.
        sContext.getSharedPreferences("protocolVersion", Context.MODE_PRIVATE).edit().putInt("protocolVersion", protocolVersion).commit();
    }

    protected int getProtocolVersion() {
        // Defaults to 1 when nothing is stored, so an agr_ver of 1 or less never shows the
        // agreement again.
        return sContext.getSharedPreferences("protocolVersion", Context.MODE_PRIVATE).getInt("protocolVersion", 1);
    }

    protected String getSDKVersion() {
        // Sent as sdk_ver in the sidebar item URLs.
        return ConstNB.VERSION;
    }
}
