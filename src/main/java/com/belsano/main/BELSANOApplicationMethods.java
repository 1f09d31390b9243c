/*
 * Loads the SDK's settings at startup into static fields of ConstNB, ConstSDK and this class,
 * taking them from one of two sources. init first looks for a META-INF resource
 * (belsano.properties, or else belsano.ini) and parses it. When either resource exists, a flag
 * makes the manifest step return at once. Otherwise the app manifest's meta-data is read: each
 * NB_SDK_ key is written by reflection to the ConstSDK field with the rest of its name, and
 * NB_IS_DEBUG_MODEL with its game ID and key fill ConstNB. Exceptions are caught and logged, so a
 * bad or missing value leaves the field as it was.
 */
package com.belsano.main;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.belsano.helper.utils.NBUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Properties;

public class BELSANOApplicationMethods {

    private static final String TAG = "BELSANOApplicationMethods";

    /**
     * Set only by the properties path, which also copies it to ConstSDK.IS_OPEN_LOG.
     */
    public static boolean IS_OPEN_LOG = false;
    /**
     * Set as soon as either META-INF resource is found, even before it is parsed.
     * getManifestParams checks it and returns, so the two sources are not mixed.
     */
    private static boolean isUseInfParams = false;

    /**
     * The order matters: getMetaInfParams must run first because it sets the flag that
     * getManifestParams reads.
     */
    protected static void init(Context context) {
        getMetaInfParams(context);
        getManifestParams(context);
    }

    /**
     * 获取简单的参数配置(belsano.properties|belsano.ini)
     *
     * @param context
     */
    private static void getMetaInfParams(Context context) {

        // Absolute resource names are looked up through the class loader of the Context's class,
        // and either lookup may return null.
        URL propertiesDir = context.getClass().getResource("/META-INF/belsano.properties");
        URL iniDir = context.getClass().getResource("/META-INF/belsano.ini");

        if (propertiesDir == null && iniDir == null) return;

        Log.d(TAG, "开始获取配置参数~");

        isUseInfParams = true;

        try {

            Properties pro = new Properties();
            // 从property中获取值
            String filePath = propertiesDir != null ? "/META-INF/belsano.properties" : "/META-INF/belsano.ini";
            // try-with-resources closes the stream even if load throws. In that case the outer
            // catch logs the error and no value is set.
            try (InputStream in = context.getClass().getResourceAsStream(filePath)) {
                pro.load(in);
            }

            // 获取必要参数
            try {
                // Each group has its own try. A missing key makes getProperty return null and trim
                // throw, which ends only that group: later keys in the group stay unset while the
                // other groups still load. Only the exact text "1", after trimming, counts as
                // true.
                ConstNB.IS_DEBUG_MODEL = pro.getProperty("IS_DEBUG_MODEL").trim().equals("1");
                ConstNB.GAME_ID = pro.getProperty("NB_GAME_ID").trim();
                ConstNB.GAME_KEY = pro.getProperty("NB_GAME_KEY").trim();
            } catch (Exception el) {
                Log.e(TAG, "获取必要参数时异常：" + el.getMessage());
            }


            // 获取非必要参数
            try {
                String API_HOST = pro.getProperty("API_HOST");
                String EVENT_HOST = pro.getProperty("EVENT_HOST");
                // An absent or empty value keeps the existing host, unlike the groups that call
                // trim and fail.
                if (API_HOST != null && !API_HOST.equals("")) ConstNB.API_HOST = API_HOST;
                if (EVENT_HOST != null && !EVENT_HOST.equals("")) ConstNB.EVENT_HOST = EVENT_HOST;
                String APP_ID_OL = pro.getProperty("APP_ID_OL");
                if (APP_ID_OL != null && !APP_ID_OL.equals("")) ConstSDK.APP_ID_OL = APP_ID_OL;
            } catch (Exception el) {
                Log.e(TAG, "获取非必要参数时异常：" + el.getMessage());
            }

            // 获取SDK配置参数
            try {
                IS_OPEN_LOG = pro.getProperty("IS_OPEN_LOG").trim().equals("1");
                ConstSDK.IS_OPEN_LOG = IS_OPEN_LOG;

                ConstSDK.IS_SAVE_ACCOUNT_IMAGE = pro.getProperty("IS_SAVE_ACCOUNT_IMAGE").trim().equals("1");
                ConstSDK.IS_OPEN_PERMISSION = pro.getProperty("IS_OPEN_PERMISSION").trim().equals("1");
                ConstSDK.IS_OPEN_POP = pro.getProperty("IS_OPEN_POP").trim().equals("1");
                ConstSDK.IS_SPLASH_SCREEN = pro.getProperty("IS_SPLASH_SCREEN").trim().equals("1");
                ConstSDK.IS_OPEN_USER_AGREEMENT = pro.getProperty("IS_OPEN_USER_AGREEMENT").trim().equals("1");

                // parseInt of an absent or non-numeric value throws NumberFormatException. Because
                // it comes last, the flags above are already set by then.
                ConstSDK.TEST_AMOUNT_CP = Integer.parseInt(pro.getProperty("TEST_AMOUNT_CP"));
            } catch (Exception el) {
                Log.e(TAG, "获取SDK配置参数时异常：" + el.getMessage());
            }

            // 获取统计SDK参数
            try {
                // PAY_REAL_AMOUNT is parsed first, so if it is absent or not a number, none of the
                // IDs below are read.
                ConstSDK.PAY_REAL_AMOUNT = Integer.parseInt(pro.getProperty("PAY_REAL_AMOUNT"));
                ConstSDK.TOUTIAO_APP_ID = pro.getProperty("TOUTIAO_APP_ID").trim();
                ConstSDK.GDT_ID = pro.getProperty("GDT_ID").trim();
                ConstSDK.GDT_KEY = pro.getProperty("GDT_KEY").trim();
                ConstSDK.KS_ID = pro.getProperty("KS_ID").trim();
                ConstSDK.KS_APP_NAME = pro.getProperty("KS_APP_NAME").trim();
            } catch (Exception el) {
                Log.e(TAG, "获取统计SDK参数时异常：" + el.getMessage());
            }

        } catch (Exception e) {
            Log.d(TAG, "获取配置参数时异常：" + e.getMessage());
        }

    }

    /**
     * 通过清单获取相关参数
     *
     * @param context
     */
    private static void getManifestParams(Context context) {

        // Manifest values apply only when no META-INF resource was found.
        if (isUseInfParams) return;

        Log.d(TAG, "开始获取清单参数~");

        try {
            // GET_META_DATA is what makes metaData get filled. With no meta-data entries it can be
            // null, and keySet then throws into the outer catch, which skips both steps.
            PackageItemInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = info.metaData;
            ConstSDK sdk = new ConstSDK();

            // 以 NB_SDK_ 开头的清单参数通过反射写入 ConstSDK 中同名的字段
            for (String key : metaData.keySet()) {
                if (!key.startsWith("NB_SDK_")) {
                    continue;
                }

                // 7 is the length of "NB_SDK_", so NB_SDK_IS_OPEN_POP becomes IS_OPEN_POP.
                String pKey = key.substring(7);
                try {
                    Field field = sdk.getClass().getDeclaredField(pKey);
                    String gf = field.getGenericType().toString();
                    Object getVal = metaData.get(key);
                    // String fields get the Bundle value through String.valueOf and trimmed, so a
                    // numeric manifest value 123 becomes "123". Other fields take the raw value.
                    // An unknown name or a type mismatch is logged by key, and the loop goes on.
                    if (gf.equals("class java.lang.String")) {
                        field.set(sdk, String.valueOf(getVal).trim());
                    } else {
                        field.set(sdk, getVal);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "NBSDK参数配置有误:" + key);
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "清单参数获取结束~");


            // 加载核心参数
            try {

                if (metaData.containsKey("NB_IS_DEBUG_MODEL")) {
                    NBUtils.log(TAG, "核心参数开始加载...");

                    // Bundle.getBoolean yields false when the value is not stored as a boolean.
                    ConstNB.IS_DEBUG_MODEL = metaData.getBoolean("NB_IS_DEBUG_MODEL");

                    if (metaData.containsKey("NB_GAME_ID")) {
                        // The ID is read as an int and turned into text. A value not stored as an
                        // int makes getInt return 0, which gives "0".
                        ConstNB.GAME_ID = String.valueOf(metaData.getInt("NB_GAME_ID")).trim();
                    }

                    if (metaData.containsKey("NB_GAME_KEY")) {
                        // getString returns null for a non-string value. trim then throws into the
                        // catch below, and GAME_KEY keeps its earlier value.
                        ConstNB.GAME_KEY = metaData.getString("NB_GAME_KEY").trim();
                    }

                    NBUtils.log(TAG, "核心参数加载结束.");

                }
            } catch (Exception e) {
                Log.e(TAG, "sdk核心参数加载异常.");
            }


        } catch (Exception e) {
            Log.d(TAG, "获取清单参数时发生异常:" + e.getMessage());
        }
    }
}
