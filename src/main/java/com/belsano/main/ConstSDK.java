/*
 * Holds SDK-wide switches and settings for ads, login, payment testing and support as static
 * fields. Almost none of them are final, so other code in the package may overwrite these defaults
 * at runtime. Readers get whatever value was assigned most recently.
 */
package com.belsano.main;

class ConstSDK {

    protected static boolean IS_OPEN_POP = false;  //是否开启延时预加载激励广告
    protected static boolean IS_OPEN_LOG = false;  //是否开启第三方日志系统
    protected static boolean IS_NEW_REG = false;  //是否是新注册用户
    protected static boolean IS_SAVE_ACCOUNT_IMAGE = true;  //是否保存游戏账号截图
    protected static String TOUTIAO_APP_ID = "";  //穿山甲应用的id,开启预加载专用
    protected static String KEFU_QQ = "800000000";  //客服qq
    protected static String PF_KEY_TO_BELSANO = "cm"; //平台key
    protected static boolean IS_OPEN_USER_AGREEMENT = true; //是否开启用户协议
    protected static boolean IS_OPEN_PERMISSION = true; //是否开启游戏权限申请
    protected static boolean IS_SPLASH_SCREEN = false;  //是否开启sdk启动页
    protected static final int SPLASH_DELAY_TIME = 2000;  //SDK启动页关闭时间
    protected static final boolean EXIT_GAME = false;  //游戏是否退出游戏时强制杀进程
    protected static String KS_APP_NAME = "";  //快手投放：游戏名称
    protected static String KS_ID = "";  //快手投放：应用ID
    protected static String GDT_ID = "";  //广点通投放：用户操作ID
    protected static String GDT_KEY = "";  //广点通投放：腾讯分配的密钥
    protected static String APP_ID_OL = "";  //一键登录appid
    /**
     * Has no initializer, so it starts at 0, as TEST_AMOUNT_CP below does.
     */
    protected static int PAY_REAL_AMOUNT;//是否是真金测试
    protected static int TEST_AMOUNT_CP;//真金测试
    //手机号码校验一键登录地址
    public static final String CHECK_PHONE_URL="/one-login/check";
}
