/*
 * Holds the SDK's server addresses, endpoint paths, HTTP limits and game identity as static fields
 * shared across the package. The paths are relative and get joined to API_HOST or EVENT_HOST by
 * the code that uses them; NBAG, for example, builds its policy links from API_HOST,
 * REGISTER_POLICY_URL, PRIVACY_POLICY_URL and GAME_ID. The fields that are not final can be
 * reassigned at runtime, so what matters is their value at the moment each caller reads them.
 */
package com.belsano.main;

class ConstNB {

    /**
     * Not final, so it can be swapped at runtime; NBAG reads it only once, when its singleton is
     * first built, so a later change does not reach the policy links.
     */
    protected static String API_HOST = "https://sdkv3.vendor.example";  //接口host
    protected static final String API_GAME_CHECK = "/game/check";  //游戏信息校验接口
    protected static final String API_PAY_ORDER = "/pay/order";  //下单接口
    protected static final String API_SYS = "/platform/game/sys-param";  //系统参数接口
    protected static final String API_PAY_ALIPAY_WEB = "/pf/alipay-new/"; //支付宝支付地址
    protected static final String API_PAY_WEIXIN_ORDER = "/pf/weixin/order-info";//  微信下单接口
    protected static final String API_USER_LOGIN = "/user/login";  //用户登录接口
    protected static final String API_REAL_AUTH = "/user/real-auth";  //实名认证接口
    protected static final String API_BIND_PHONE_WEB = "/bonusmission/index";  //绑定手机领取积分页面
    protected static final String API_BIND_PHONE_NO_VIEW = "/bonusmission/bind-mobile";  //无界面绑定手机接口
    protected static final String API_BIND_PHONE_GET_CODE = "/bonusmission/get-auth-code";  //绑定手机获取验证码
    protected static final String API_BIND_PHONE_CHECK = "/bonusmission/check";  //绑定手机校验码
    protected static final String API_SYS_MSG_CHECK = "/redpoint/check";  //系统消息校验接口
    protected static final String API_SYS_MSG_ACK = "/redpoint/ack";  //系统消息更新标示

    /**
     * Also not final; every event path below is relative to this host.
     */
    protected static String EVENT_HOST = "https://statv3.vendor.example";  //数据统计接口host
    protected static final String EVENT_DEVICE_START_URI = "/belsano/device-start";  //数据统计设备启动接口
    protected static final String EVENT_USER_LOGIN_URI = "/belsano/user-login";  //数据统计登录接口
    protected static final String EVENT_SERVER_ROLE_URI = "/belsano/server-role";  //数据统计角色信息接口
    protected static final String EVENT_GAME_ONLINE_URI = "/belsano/game-online";  //数据统计游戏在线接口
    protected static final String EVENT_USER_LOGOUT_URI = "/belsano/user-logout";  //数据统计登出接口
    protected static final int HTTP_THREAD_POOL_SIZE = 10;  //线程池大小
    protected static final int HTTP_CONNECT_TIMEOUT = 15000;  //连接服务器的超时时间，单位毫秒
    protected static final int HTTP_READ_TIMEOUT = 30000;  //读取服务器返回数据的超时时间，单位毫秒
    protected static final boolean HTTP_DEBUG = false; //http调试总开关

    protected static final String WX_KF_URL = "https://work.weixin.qq.com/kfid/KFID_PLACEHOLDER?enc_scene=ENC_SCENE_PLACEHOLDER";  //微信客服地址

    /**
     * 用户协议地址:/html/register-policy.html?g=游戏编码
     */
    protected static final String REGISTER_POLICY_URL = "/html/register-policy.html";  //用户协议地址

    /**
     * 隐私政策地址:/html/privacy-policy.html?g=游戏编码
     */
    protected static final String PRIVACY_POLICY_URL = "/html/privacy-policy.html";  //隐私政策地址

    protected static final String VERSION = "4.1.6.1"; //版本号

    protected static final int GAME_ONLINE_DELAY = 2000;  //延迟打点时间

    protected static final int GAME_CHECK_MAX_FAILED_NUM = 3;  //游戏校验接口最大重试次数

    protected static boolean IS_DEBUG_MODEL = false;  //调试模式

    /**
     * Empty until something assigns it; NBAG appends it as the g query parameter, so if it is
     * still empty its links end in "?g=".
     */
    protected static String GAME_ID = "";  //游戏ID
    protected static String GAME_KEY = "";  //游戏key
}
