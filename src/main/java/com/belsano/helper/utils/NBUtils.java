/*
 * Static helpers used across the program: logging gated by a config flag, app and package info,
 * device identifiers and network type, data handling for requests (key-sorted maps, HmacMD5 hex,
 * JSON to Bundle), phone-number checks, and small view and intent helpers. Most device and package
 * lookups catch the system's exception and return "" or 0 instead of throwing. The only state kept
 * between calls is the cached User-Agent.
 */
package com.belsano.helper.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.belsano.main.BELSANOApplicationMethods;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 通用工具类
 */
public class NBUtils {

    /**
     * Filled by the first getUa call and reused for the rest of the process, including when it
     * ended up "".
     */
    private static String sUa;

    /**
     * 日志，仅在配置 IS_OPEN_LOG=1 时输出
     */
    public static void log(String tag, String msg) {
        if (BELSANOApplicationMethods.IS_OPEN_LOG) {
            Log.d(tag, msg);
        }
    }

    /*******************************************
     ****************应用信息****************
     ******************************************/

    /**
     * 设备唯一标识：首次生成后保存在 SharedPreferences 中
     */
    public static String getSPUuid(Context ctx) {
        // An empty stored value counts as missing, so a random UUID is generated and written with
        // commit; later calls return that same value for as long as the app's data is kept.
        SharedPreferences sp = ctx.getSharedPreferences("belsano_udid", Context.MODE_PRIVATE);
        String udid = sp.getString("udid", "");
        if (udid.equals("")) {
            udid = getUUID();
            sp.edit().putString("udid", udid).commit();
        }
        return udid;
    }

    public static String getVersion(Context ctx) {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // versionName can be null, so it is normalized to "" just like a failed lookup.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context ctx) {
        try {
            // 0 is returned when the package lookup fails.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 按点分隔逐段比较数字版本号，如 1.10 > 1.9；缺少或非数字的段按 0 计
     *
     * @return v1 较新为正数，相同为 0，较旧为负数
     */
    public static int compareVersion(String v1, String v2) {
        // split takes a regex, hence the escaped dot; String.split also drops trailing empty
        // parts, so "1.2." splits like "1.2".
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        // Walks the longer of the two arrays, e.g. "1.10" vs "1.9" compares 1 with 1, then 10 with
        // 9, and returns a positive result; "1.0" vs "1" compares 0 with a missing part, which
        // counts as 0, and returns 0.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Long.compare(versionPart(a, i), versionPart(b, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        try {
            // A part such as "2-beta" fails to parse and counts as 0, so "1.2-beta" compares equal
            // to "1.0".
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getBundleID(Context ctx) {
        return ctx.getPackageName();
    }

    /**
     * 渠道号：清单 application 下的 meta-data NB_CHID，未配置时为 ""
     */
    public static String getCHID(Context ctx) {
        try {
            // GET_META_DATA is needed, otherwise metaData is not filled in.
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("NB_CHID") != null) {
                // Uses get rather than getString, so a numeric meta-data value, which Android
                // stores as an Integer, is also accepted and turned into text by String.valueOf.
                return String.valueOf(info.metaData.get("NB_CHID")).trim();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    public static String getAppName(Context ctx) {
        return ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
    }

    public static long currentTimeStampSec() {
        // Integer division drops the milliseconds, e.g. 1234567 ms becomes 1234 s.
        return System.currentTimeMillis() / 1000;
    }

    /*******************************************
     ****************设备信息****************
     ******************************************/

    /**
     * 网络类型：wifi / 2g / 3g / 4g / 5g / mobile / other，无网络为 none，无权限为 ""
     */
    public static String getNetworkType(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // The order of checks matters: no network or not connected gives "none" first, then
            // Wi-Fi, then any other non-mobile type gives "other"; only mobile connections reach
            // the subtype switch.
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "other";
            }
            // Maps the radio subtype to a generation; a subtype not listed, including an unknown
            // one, falls to "mobile".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4g";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                default:
                    return "mobile";
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException without network-state permission, gives
            // "", which is distinct from "none".
            return "";
        }
    }

    // 以下设备标识在系统拒绝（无权限或新系统不开放）时返回 ""

    public static String getImei1(Context ctx) {
        try {
            // Slot 0 here and slot 1 in getImei2; a SecurityException, an unavailable method or a
            // null result all give "".
            return orEmpty(((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getImei(0));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImei2(Context ctx) {
        try {
            return orEmpty(((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getImei(1));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMeid(Context ctx) {
        try {
            return orEmpty(((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getMeid());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMAC(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null address from the system is normalized to ""; any exception also gives "".
            return orEmpty(wm.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId(Context ctx) {
        try {
            return orEmpty(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * User-Agent：系统 http.agent，没有时取 WebView 默认值；结果缓存，每个请求都会用到
     */
    public static String getUa(Context ctx) {
        // On the first call this tries the system http.agent property, then the WebView default;
        // if the WebView call fails, "" is cached and never retried.
        if (sUa == null) {
            String ua = System.getProperty("http.agent");
            if (ua == null || ua.equals("")) {
                try {
                    ua = WebSettings.getDefaultUserAgent(ctx);
                } catch (Exception e) {
                    ua = "";
                }
            }
            sUa = orEmpty(ua);
        }
        return sUa;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /*******************************************
     ****************数据处理****************
     ******************************************/

    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        // Returns a new TreeMap, so keys iterate in natural String order, e.g. "b", "a2", "a10"
        // come out as "a10", "a2", "b"; the input map is left as it was.
        return new TreeMap<>(map);
    }

    /**
     * HmacMD5 签名，小写十六进制；失败时返回 ""
     */
    public static String HmacMd5(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            // Key and data are both encoded as UTF-8; HmacMD5 yields 16 bytes, so the result is 32
            // hex characters, and any failure, including a null key or null data, gives "".
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * JSON 对象字符串转 Bundle，值均以字符串保存
     */
    public static Bundle parseJsonStringBundle(String json) {
        Bundle bundle = new Bundle();
        try {
            // Every value goes through optString, so a number 5 becomes "5" and a nested object
            // becomes its JSON text; invalid JSON is logged and yields an empty Bundle.
            JSONObject jo = new JSONObject(json);
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, jo.optString(key));
            }
        } catch (Exception e) {
            log("NBUtils", "parseJsonStringBundle:" + e.getMessage());
        }
        return bundle;
    }

    public static boolean isPhoneNumber(String s) {
        // Whole-string match: exactly 11 digits starting with 1, so "13812345678" passes,
        // "+8613812345678" fails, and null gives false.
        return s != null && s.matches("1\\d{10}");
    }

    /**
     * 隐藏手机号中间四位：13812345678 -> 138****5678
     */
    public static String hidePhone4(String phone) {
        // Needs at least 7 characters or substring throws; the list-item classes call it only
        // after isPhoneNumber has passed.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /*******************************************
     ****************界面处理****************
     ******************************************/

    public static int dp2px(float dp) {
        // Uses the system display density and adds 0.5 to round, e.g. 10 dp at density 2.75 is
        // 27.5, plus 0.5 gives 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static void webViewSet(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Only JavaScript and DOM storage are switched on; every other setting keeps its WebView
        // default.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * 收起软键盘
     */
    public static void hiddenKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            // With no focused view, the decor view supplies the window token the input method
            // manager needs.
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * 输入框获取焦点，光标移到末尾
     */
    public static void editTextGetFocus(EditText et) {
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        // Placing the selection at the text length puts the cursor after the last character.
        et.setSelection(et.getText().length());
    }

    /**
     * 设置外边距，单位 dp
     */
    public static void setMargins(View v, int left, int top, int right, int bottom) {
        // Views whose layout params lack margin support are left untouched; the values go through
        // dp2px, so left = 10 means 10 dp converted to pixels.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).setMargins(dp2px(left), dp2px(top), dp2px(right), dp2px(bottom));
            v.requestLayout();
        }
    }

    /**
     * 打开安装包
     */
    public static void openApk(Context ctx, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a file URI straight from the path and types it as an Android package so that the
        // system installer handles it.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets this start from a non-Activity context; the read-grant flag passes read
        // access on the URI to the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(intent);
    }

    /**
     * 用外部应用打开链接
     */
    public static void jumpUrl(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A non-Activity context has no task to launch into, so NEW_TASK is added only in that
        // case; from an Activity the viewer opens in the current task.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
