/*
 * Acts as the game-facing singleton that sequences initialization, login, payment, logout and exit
 * between the game, NB, the Passport channel SDK and three analytics libraries. The game registers
 * one NBResult, and outcomes reach it as codes 100/101 for init, 200/201 for login, 300/301 for
 * pay, 400 for logout and 500 for exit. init runs NB.initBefore and then initPFSDK, whose single
 * Passport callback routes channel init, login and pay results into initFinish, loginFinish or
 * straight to the game. Shared flags record whether init finished, whether a login is waiting for
 * it, and which analytics libraries started. Lifecycle callbacks are forwarded to NB, and pause
 * and resume also feed analytics.
 */
package com.belsano.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.nbhjq.permissions.OnPermission;
import com.nbhjq.permissions.XXPermissions;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.BELSANOInterface;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.toast.ToastUtil;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BELSANO implements BELSANOInterface {
    private static final String TAG = "BELSANO";
    /**
     * Activity given to registerListener; it is null until then, so init must run before login,
     * permission requests or any analytics call that reads it.
     */
    private static Activity sContext;
    /**
     * The game's callback; exit and the init, login and pay callbacks call it without a null
     * check, so it must be registered first.
     */
    private static NBResult sGameNBResult;

    private static BELSANO sInstance;
    private Context context;

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private BELSANO() {}

    /**
     * Creates the instance lazily; the second null check inside the class lock keeps two threads
     * that both passed the first check from building two instances.
     */
    public static BELSANO getInstance() {
        if (sInstance == null) {
            synchronized (BELSANO.class) {
                if (sInstance == null) {
                    sInstance = new BELSANO();
                }
            }
        }
        return sInstance;
    }

    /**
     * Set only when NB.initAfter reports 100; login reads it to decide between starting the
     * channel login now or deferring it.
     */
    private boolean isInit = false;
    /**
     * Marks a login requested before init finished; initFinish checks it and then runs loginPF.
     */
    private boolean isLogin = false;
    /**
     * isOpenTt and isOpenKS are set only after their library's init returned without throwing,
     * while isOpenGDT comes from configuration in registerListener; each reporting method checks
     * the matching flag before calling a library.
     */
    private boolean isOpenTt = false;
    private boolean isOpenGDT = false;
    private boolean isOpenKS = false;


    @Override
    public void registerListener(Context context, NBResult result) {
        // The cast requires an Activity; any other Context throws ClassCastException here.
        sContext = (Activity) context;
        sGameNBResult = result;
        // Uses the same condition as BELSANOApplication, where GDTAction.init runs only when both id
        // and key are non-empty. GDT events therefore fire only for an initialized GDT.
        isOpenGDT = !ConstSDK.GDT_ID.equals("") && !ConstSDK.GDT_KEY.equals("");
        this.context = context;
    }

    /**
     * 弹出用户协议
     *
     * @param activity
     * @param listener
     */
    public void showAgreement(Activity activity, NBAG.onLister listener) {
        // init asks NBAG.isAgreeEd before doing any work, so the agreement flow has to complete
        // before init can proceed.
        NBAG.getInstance().showAgreement(activity, listener);
    }


//    region 核心功能
    /**
     * 初始化
     *
     * @param context
     * @param nbResult
     */
    @Override
    public void init(Context context, NBResult nbResult) {
        Log.d(TAG, "初始化ing");
        // A repeat call answers 100 with the stored pfid through the new callback only;
        // registerListener is skipped, so later events still go to the callback stored by the
        // first init.
        if (NB.getInstance().isInitEnd()) {
            NBUtils.log(TAG, "!!!重复初始化!!!");
            Map<String, String> initMap = new HashMap<>();
            initMap.put("pfid", NB.getInstance().getPFid());
            nbResult.onResult(100, initMap);
            return;
        }
        // Registered before the agreement check so sContext is set for isAgreeEd and for the rest
        // of the flow.
        registerListener(context, nbResult);
//        用户已同意协议后才进行初始化
        if (NBAG.getInstance().isAgreeEd(sContext)) {

            // Runs only after agreement; otherwise only a toast is shown, no result reaches the
            // game, and init has to be called again once the user agrees.
            NBMsa.MsaInit(context);
            NB.getInstance().initBefore(sContext, new NBResult() {
                @Override
                public void onResult(int code, Map<String, String> data) {
                    // Only 102 continues to the channel SDK; any other code ends init with 101 and
                    // passes NB's data through.
                    if (code != 102) {
                        sGameNBResult.onResult(101, data);
                    } else {
                        initPFSDK();
                    }
                }
            });
        } else {
//            弹窗提示，首次打开没同意之前不做初始化工作
            ToastUtil.showShortToastCenter("初始化需要在用户协议同意之后调用！！！");
        }


    }

    private void initPFSDK() {
        // Analytics start before Passport.sdkInit so their flags are set before the callback can
        // deliver any login or pay event.
        Log.d(TAG, "开始初始化渠道SDK");
//        初始化统计
        statisticsInit();
        // This callback serves the channel's whole life, handling init, login and pay results;
        // codes other than 100, 101, 200, 300 and 301 are ignored.
        Passport.getInstance().sdkInit(sContext, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> params) {
                switch (code) {
                    case 100:
                        initFinish();
                        break;
                    case 101:
                        sGameNBResult.onResult(101, params);
                        break;
                    case 200:
                        // The channel's uid and token are renamed openid and token for
                        // NB.loginAfter.
                        String openID = params.get("uid");
                        String token = params.get("token");
                        Map<String, String> loginParams = new HashMap<>();
                        loginParams.put("openid", openID);
                        loginParams.put("token", token);

                        loginFinish(loginParams);
                        break;
//                    渠道支付结果透传给游戏
                    case 300:
                        sGameNBResult.onResult(300, params);
                        break;
                    case 301:
                        sGameNBResult.onResult(301, params);
                        break;
                }
            }
        });
    }

    private void initFinish() {
        // Second init stage: the game gets 100 with the pfid, and isInit becomes true, only when
        // NB.initAfter reports 100.
        NB.getInstance().initAfter(new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                if (code == 100) {
                    Map<String, String> initMap = new HashMap<>();
                    initMap.put("pfid", NB.getInstance().getPFid());
                    sGameNBResult.onResult(100, initMap);
                    Log.d(TAG, "初始化成功,版本号为：" + ConstNB.VERSION + "(" + NB.getInstance().getPFid() + ")");
                    isInit = true;
                    // Starts a login that login() deferred while init was still pending.
                    if (isLogin) {
                        loginPF();
                    }
                } else {
                    Log.d(TAG, "初始化失败，版本号为：" + ConstNB.VERSION + "(" + NB.getInstance().getPFid() + "/" + code + ")");
                    // Any other code reports 101 with the default result map.
                    sGameNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                }
            }
        });
    }


    /**
     * 登陆
     */
    @Override
    public void login() {
        // An existing session is answered with 200 at once, using the stored uid and token,
        // without going through the channel again.
        Log.d(TAG, "登录ing");

//        管控
        if (NB.getInstance().isLogined()) {
            ToastUtil.showShortToastCenter("帐号已登录");
            Map<String, String> loginMap = new HashMap<>();
            loginMap.put("pfUid", NB.getInstance().getPFUid());
            loginMap.put("pfToken", NB.getInstance().getNBToken());
            sGameNBResult.onResult(200, loginMap);
            return;

        }
        NB.getInstance().loginBefore(new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                // 202 from NB.loginBefore allows the channel login; any other code reports 201.
                if (code == 202) {
                    // Before init finishes, the request is only remembered in isLogin and replayed
                    // by initFinish.
                    if (isInit) {
                        loginPF();
                    } else {
                        NBUtils.log(TAG, "初始化未完成，等待初始化成功后再登录，等待中。。。");
                        isLogin = true;
                    }
                } else {
                    sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                }
            }
        });

    }

    private void loginPF() {
        Log.d(TAG, "渠道SDK登录ing");
        // The login result comes back later through the sdkInit callback as code 200, which leads
        // to loginFinish.
        Passport.getInstance().login();
        //登录时若未打开权限，则进行申请
        if (ConstSDK.IS_OPEN_PERMISSION) {
            // READ_PHONE_STATE is requested after the channel login has started, and only when
            // IS_OPEN_PERMISSION is set.
            requestPermission(sContext, Manifest.permission.READ_PHONE_STATE);
        }
    }

    private void loginFinish(Map<String, String> loginParams) {
        Log.d(TAG, "loginFinish 登录中...");
        // On 200 the analytics login events fire before the game hears 200 with the uid and token
        // from NB's data; any other code reports 201.
        NB.getInstance().loginAfter(loginParams, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                if (code == 200) {
                    statisticsLogin();
                    Map<String, String> loginMap = new HashMap<>();
                    loginMap.put("pfUid", data.get("uid"));
                    loginMap.put("pfToken", data.get("token"));
                    sGameNBResult.onResult(200, loginMap);
                    Log.d(TAG, "登录成功(*^▽^*)");
                } else {
                    Log.d(TAG, "loginFinish 登录失败o(╥﹏╥)o");
                    sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                }
            }
        });
    }

    /**
     * 注销
     */
    @Override
    public void logout() {
        Log.d(TAG, "注销帐号");
        // uid and token are read before NB.logout so the 400 map carries the session that is
        // ending.
        Map<String, String> logoutMap = new HashMap<>();
        logoutMap.put("pfUid", NB.getInstance().getPFUid());
        logoutMap.put("pfToken", NB.getInstance().getNBToken());
        NB.getInstance().logout();
        Passport.getInstance().logout();
        sGameNBResult.onResult(400, logoutMap);
    }

    /**
     * 切换帐号
     */
    @Override
    public void switchAccount() {
        Log.d(TAG, "切换帐号");
        // The game receives 400 from logout first; login then answers 200 at once or later through
        // the channel callback.
        logout();
        login();
    }

    /**
     * 提交服务器角色
     * 具体见 NBServerRoleSubmitTypes
     *
     * @param type 服务器角色类型
     * @param map  服务器角色数据
     */
    @Override
    public void submitServerAndRole(NBServerRoleSubmitTypes type, Map<String, String> map) {
        // A null map throws here, before anything is submitted.
        NBUtils.log(TAG, "submitServerAndRole:" + type + "," + map.toString());
//        优先提交数据到服务器
        NB.getInstance().submitServerAndRole(type, map);
//        提交数据到渠道SDK和数据采集方
        toDataChannel(type);
    }

    /**
     * 提交服务器角色
     * 具体见 NBServerRoleSubmitTypes
     *
     * @param map 服务器角色数据
     */
    public void submitServerAndRole(Map<String, String> map) {
        NBUtils.log(TAG, "submitServerAndRole:" + map.toString());
//        优先提交数据到服务器
        NB.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, map);
//        提交数据到渠道SDK和数据采集方
        toDataChannel(null);
    }

    private void toDataChannel(NBServerRoleSubmitTypes type) {
        // Role values are taken from NB's getters after the submit call, not from the caller's
        // map.
        String serverID = NB.getInstance().getServerId();
        String serverName = NB.getInstance().getServerName();
        String roleID = NB.getInstance().getRoleId();
        String roleName = NB.getInstance().getRoleName();
        String roleLevel = NB.getInstance().getRoleLevel();
        String roleCreateTime = NB.getInstance().getRoleCreateTime();


//        角色数据（这个不校验，打日志方便查bug）
        statisticsData(roleName, roleLevel, serverName);
//        渠道上报暂无实际处理
        if (type != null) {
            type.ordinal();
        } else if (!serverID.equals("") && !serverName.equals("") && !roleID.equals("") && !roleName.equals("")
                && !roleLevel.equals("")) {
            roleCreateTime.equals("");
        }

    }


    /**
     * 支付
     *
     * @param payInfo 订单信息
     */
    @Override
    public void pay(NBPayInfo payInfo) {
        Log.d(TAG, "支付ing [若无法唤出支付，请检查数据接口是否调用]");

        NBUtils.log(TAG, "支付:" + payInfo.toString());
//        管控
        if (!NB.getInstance().isLogined()) {
            // A rejected payment only shows a toast and logs; no 301 is sent, so the game gets no
            // callback for it.
            ToastUtil.showShortToastCenter("请先登录帐号");
            NBUtils.log(TAG, "!!!支付:请先登录帐号!!!");
            return;
        }

        // A nonzero TEST_AMOUNT_CP replaces the order amount before NB sees the order, and before
        // the in-progress check.
        if (ConstSDK.TEST_AMOUNT_CP != 0)
            payInfo.setOrderAmount(ConstSDK.TEST_AMOUNT_CP);

        // A second pay while one is in progress is dropped the same way, without a callback.
        if (NB.getInstance().isPaying()) {
            ToastUtil.showShortToastCenter("支付正在进行");
            NBUtils.log(TAG, "!!!支付:支付正在进行!!!");
            return;
        }


        NB.getInstance().pay(payInfo, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                // These fields come from NB's result data and are null when a key is missing; only
                // cpOrderId is returned to the game.
                String orderID = data.get("sdkOrderId");
                String goodsID = data.get("sdkGoodsId");
                String amount = data.get("sdkOrderAmount");
                Map<String, String> payMap = new HashMap<>();
                payMap.put("cpOrderId", payInfo.getCpOrderId());
                switch (code) {
                    // 302 means NB produced an order, so the channel payment opens; its outcome
                    // arrives later as 300 or 301 through the sdkInit callback.
                    case 302:
                        Passport.getInstance().pay(orderID, payInfo.getCpOrderId(), goodsID);
                        break;
                    case 303:
                        ToastUtil.showShortToastCenter("订单创建失败，请稍候再试.");
                        sGameNBResult.onResult(301, payMap);
                        break;
                    // The game gets 300 before analytics run, and statisticsPay catches its own
                    // exceptions.
                    case 304:
                        NBUtils.log(TAG, "支付成功:" + payMap.get("cpOrderId"));
                        sGameNBResult.onResult(300, payMap);
                        statisticsPay(payInfo, amount, goodsID, orderID);
                        break;
                    // Every code other than 302, 303 and 304 is treated as a failure and reported
                    // as 301.
                    default:
                        sGameNBResult.onResult(301, payMap);
                        break;
                }
            }

        });


    }

    /**
     * 退出游戏相关
     */
    @Override
    public void exit() {
        Log.d(TAG, "退出游戏");
        // Forwards to NB and then reports 500; isExitGame is not consulted.
        NB.getInstance().exit();
        sGameNBResult.onResult(500, NBResult.DEFAULT_RESULT);
    }

    /**
     * 是否退出游戏
     *
     * @return 是否可退出
     */
    @Override
    public boolean isExitGame() {
        // Returns false in every case.
        return false;
    }


    //    region 生命周期
    @Override
    public void onStart() {

        NB.getInstance().onStart();
    }


    @Override
    public void onRestart() {
        NB.getInstance().onRestart();
    }

    @Override
    public void onPause() {

        // NB is notified first, then the analytics pause runs.
        NB.getInstance().onPause();
        statisticsOnPause();

    }

    @Override
    public void onResume() {

        // NB is notified first, then the analytics resume, which may also request a permission.
        NB.getInstance().onResume();
        statisticsOnResume();

    }

    @Override
    public void onStop() {

        NB.getInstance().onStop();

    }


    @Override
    public void onDestroy() {
        NB.getInstance().onDestroy();
    }

    @Override
    public void finish() {
        NB.getInstance().finish();
    }


    @Override
    public void onNewIntent(Intent intent) {
        NB.getInstance().onNewIntent(intent);
    }

    @Override
    public void onAttachedToWindow() {
        NB.getInstance().onAttachedToWindow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NB.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        NB.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        NB.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        NB.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NB.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


//    region 常用接口（非核心，非必要）

    public String getOAID(Context context) {
        return NBMsa.getOAID(context);
    }


    /**
     * 获取用户协议链接
     *
     * @return HashMap<String=名称,String=url>
     */
    public HashMap<String, String> getAgreementUrl() {
        return NBAG.getInstance().getAgreementUrl();
    }

    /**
     * 用户主动调用同意用户协议后调用
     */
    public void setAgreeAgreement(Activity activity) {
        // Delegates to NBAG, the same object init asks through isAgreeEd.
        NBAG.getInstance().setAgreeAgreement(activity);
    }




    //    region 私有方法
    //权限检查与申请
    private void requestPermission(Activity activity, String... permissions) {
        // Nothing is requested when the permissions are already held; the result callback only
        // logs, so a denial never stops login.
        if (XXPermissions.hasPermission(activity, permissions)) {
            return;
        }
        XXPermissions.with(sContext)
                .constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                .permission(permissions)
                // 设置权限申请结果回调
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        if (isAll) {
                            Log.d(TAG, "所有权限已获取");
                        } else {
                            Log.d(TAG, "部份权限申请被永久拒绝");
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        if (quick) {
                            Log.d(TAG, "权限申请被永久拒绝，需要手动授予权限");
                        }
                    }
                });
    }


//   region 统计方面
    private void statisticsInit() {
//        头条
        try {
            // AppLog starts only for an app id that is neither empty nor "0"; isOpenTt is set
            // after init and setUserUniqueID return, so an exception leaves it false and later
            // AppLog reports are skipped.
            if (!ConstSDK.TOUTIAO_APP_ID.equals("") && !ConstSDK.TOUTIAO_APP_ID.equals("0")) {
                InitConfig config = new InitConfig(ConstSDK.TOUTIAO_APP_ID, ConstSDK.PF_KEY_TO_BELSANO);
                config.setUriConfig(0);
                config.setEnablePlay(true);
                //开启启动和退出事件的自动发送
                config.setAutoStart(true);
                //启动SDK初始化函数
                AppLog.init(sContext, config);
                //设置用户唯一标识
                AppLog.setUserUniqueID(NBUtils.getSPUuid(sContext));
                isOpenTt = true;
                Log.d(TAG, "头条初始化成功：" + ConstSDK.TOUTIAO_APP_ID);
            }

        } catch (Exception e) {
            Log.d(TAG, "头条初始化异常：" + ConstSDK.TOUTIAO_APP_ID);
        }

//        快手
        try {
            // TurboAgent needs a non-empty id that is not "0" plus an app name; its OAID is
            // supplied on demand through NBMsa.getOAID.
            if (!ConstSDK.KS_ID.equals("") && !ConstSDK.KS_ID.equals("0") && !ConstSDK.KS_APP_NAME.equals("")) {
                TurboAgent.init(TurboConfig.TurboConfigBuilder.create(sContext)
                        .setAppId(ConstSDK.KS_ID)
                        .setAppName(ConstSDK.KS_APP_NAME)
                        .setAppChannel("cm")
                        .setEnableDebug(true)         //是否开启debug模式
                        .setOAIDProxy(new OAIDProxy() {  //由本SDK提供OAID
                            @Override
                            public String getOAID() {
                                return NBMsa.getOAID(sContext);
                            }
                        })
                        .build()
                );
                isOpenKS = true;

                Log.d(TAG, "ks初始化");
            }
        } catch (Exception e) {
            Log.d(TAG, "快手初始化异常");
        }


//        gdt在application


    }

    /**
     * Sends the login event to each started library, each in its own try so one throwing does not
     * stop the others.
     */
    private void statisticsLogin() {
//        头条
        try {
            if (isOpenTt) {
                GameReportHelper.onEventRegister("cm", true);
                Log.d(TAG, "头条登录统计OK");

            }
        } catch (Exception e) {
            Log.d(TAG, "头条登录异常");

        }

//        广点通
        try {
            if (isOpenGDT) {
                ActionUtils.onLogin("cm_login", true);
                Log.d(TAG, "广点通登录统计OK");
            }
        } catch (Exception e) {
            Log.d(TAG, "广点通登录统计异常");
        }

//        快手
        try {
            if (isOpenKS) {
                TurboAgent.onRegister();
                Log.d(TAG, "快手通登录统计OK");
            }
        } catch (Exception e) {
            Log.d(TAG, "快手登录时异常");
        }
    }

    /**
     * Name and level are reported independently, and an empty string skips that part. Level must
     * parse as an int: "12" reports 12, while "Lv12" throws NumberFormatException, which is
     * swallowed and also skips the TurboAgent call in the same block.
     */
    private void statisticsData(String rolename, String rolelevel, String serverName) {
//        广点通、快手
        if (!rolename.equals("")) {
            try {
                if (isOpenGDT) {
                    ActionUtils.onCreateRole(serverName);
                }
                if (isOpenKS) {
                    TurboAgent.onGameCreateRole(rolename);
                }
            } catch (Exception e) {

            }
        }
        if (!rolelevel.equals("")) {
            try {
                if (isOpenGDT) {
                    ActionUtils.onUpdateLevel(Integer.parseInt(rolelevel));
                }
                if (isOpenKS) {
                    TurboAgent.onGameUpgradeRole(Integer.parseInt(rolelevel));
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * amount is NB's sdkOrderAmount string. With PAY_REAL_AMOUNT at 0, "650" gives AppLog 6
     * (integer division), GDT 650 unchanged and TurboAgent 6.5; a nonzero PAY_REAL_AMOUNT replaces
     * all three with the same figure. A null or non-numeric amount throws, and each library's
     * catch logs it.
     */
    private void statisticsPay(NBPayInfo payInfo, String amount, String goodsID, String orderID) {
//            单位：分
//        头条
        try {
            if (isOpenTt) {
                GameReportHelper.onEventPurchase("goods", goodsID, orderID, 1, "cm", "¥", true,
                        ConstSDK.PAY_REAL_AMOUNT == 0 ? Integer.parseInt(amount) / 100 : ConstSDK.PAY_REAL_AMOUNT);
                Log.d(TAG, "头条支付统计OK");

            }
        } catch (Exception e) {
            Log.d(TAG, "头条支付统计异常");
        }

//        广点通
        try {
            if (isOpenGDT) {
                // GDT takes the goods name and id from the game's payInfo, while AppLog above used
                // NB's sdkGoodsId and order id.
                ActionUtils.onPurchase("cm", payInfo.getGoodsName(),
                        payInfo.getGoodsId(), 1, "", "CNY", ConstSDK.PAY_REAL_AMOUNT == 0 ? Integer.parseInt(amount) : ConstSDK.PAY_REAL_AMOUNT, true);
                Log.d(TAG, "广点通支付统计OK");
            }
        } catch (Exception e) {
            Log.d(TAG, "广点通支付统计异常");
        }


        //        快手[单位元]
        try {
            if (isOpenKS) {
                TurboAgent.onPay(ConstSDK.PAY_REAL_AMOUNT == 0 ? Double.parseDouble(amount) / 100 : ConstSDK.PAY_REAL_AMOUNT);
                Log.d(TAG, "快手支付统计OK");
            }
        } catch (Exception e) {
            Log.d(TAG, "快手支付统计事件异常");
        }

    }


    /**
     * One try covers both libraries, so an AppLog failure skips the TurboAgent pause.
     */
    private void statisticsOnPause() {
        try {
            if (isOpenTt) {
                AppLog.onPause(context);
                Log.d(TAG, "头条 onPause");

            }
            if (isOpenKS) {
                TurboAgent.onPagePause(sContext);
                Log.d(TAG, "快手 onPause");
            }
        } catch (Exception e) {
            Log.d(TAG, "统计onPause异常");
        }
    }

    private void statisticsOnResume() {
        try {
            if (isOpenTt) {
                AppLog.onResume(context);
                Log.d(TAG, "头条 onResume");
            }
            if (isOpenGDT) {
                // On API 23 and later, READ_PHONE_STATE is requested at each resume while it is
                // missing, with no result callback, before START_APP is logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //权限检查与请求（gdt）
                    if (!XXPermissions.hasPermission(sContext, Manifest.permission.READ_PHONE_STATE)) {
                        XXPermissions.with(sContext)
                                .constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                                .permission(Manifest.permission.READ_PHONE_STATE)
                                .request(null);
                    }
                }
                GDTAction.logAction("START_APP");
                Log.d(TAG, "广点通onResume");
            }
            if (isOpenKS) {
                TurboAgent.onPageResume(sContext);
                Log.d(TAG, "快手onResume");
            }
        } catch (Exception e) {
            Log.d(TAG, "统计onResume异常");
        }
    }

    /**
     * 得到SDK版本号
     *
     * @return
     */
    public String getSDKVersion() {
        // Returns ConstNB.VERSION, the same value initFinish logs.
        return ConstNB.VERSION;
    }

}
