/*
 * Wraps the NoHttp client in a lazily created singleton. init must run first: it stores the shared
 * Context used by the parameter builders and creates the request and download queues that every
 * call method uses. Callers build parameters with getCommonReqParams, which adds device and app
 * fields and then a sign that getSign computes over the sorted, URL-encoded pairs. getJsonRequest
 * and post queue string requests and deliver JSONObject results to NBHTTPResult. post also maps
 * special result codes to a human-verification retry, a toast or a prompt dialog, and download
 * hands files to the separate download queue.
 */
package com.belsano.main;

import android.content.Context;
import android.os.Bundle;

import com.belsano.helper.HumanVerification;
import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;
import com.nbyanzhenjie.nohttp.Logger;
import com.nbyanzhenjie.nohttp.NoHttp;
import com.nbyanzhenjie.nohttp.OkHttpNetworkExecutor;
import com.nbyanzhenjie.nohttp.RequestMethod;
import com.nbyanzhenjie.nohttp.download.DownloadListener;
import com.nbyanzhenjie.nohttp.download.DownloadQueue;
import com.nbyanzhenjie.nohttp.download.DownloadRequest;
import com.nbyanzhenjie.nohttp.rest.OnResponseListener;
import com.nbyanzhenjie.nohttp.rest.Request;
import com.nbyanzhenjie.nohttp.rest.RequestQueue;
import com.nbyanzhenjie.nohttp.rest.Response;
import com.nbyanzhenjie.nohttp.rest.StringRequest;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP功能类
 */
class NBHTTP {

    private static final String TAG = "NBHTTP";

    /**
     * Set only by init. It is read by the static parameter builders and by post's verification and
     * dialog steps, so it is null until init runs.
     */
    private static Context sContext;

    private static NBHTTP sInstance;

    /**
     * Both queues are created only in init, so getJsonRequest, post and download depend on init
     * having run first.
     */
    private RequestQueue mRequestQueue;
    private DownloadQueue mDownloadQueue;

    private NBHTTP(){}

    /**
     * Both null checks run while holding the class lock, so at most one instance is ever created.
     */
    protected static NBHTTP getInstance() {
        synchronized (NBHTTP.class) {
            if (sInstance == null) {
                synchronized (NBHTTP.class) {
                    if (sInstance == null)
                        sInstance = new NBHTTP();
                }
            }
            return sInstance;
        }
    }

    protected void init(Context context){
        // The static field is assigned through the instance, so a later init call replaces the
        // Context for every static user.
        this.sContext = context;

        Logger.setDebug(ConstNB.HTTP_DEBUG);
        Logger.setTag(TAG);
        // The network executor, connect timeout and read timeout set here apply to every request
        // sent through both queues.
        NoHttp.initialize(sContext, new NoHttp.Config()
                .setNetworkExecutor(new OkHttpNetworkExecutor())
                .setConnectTimeout(ConstNB.HTTP_CONNECT_TIMEOUT)
                .setReadTimeout(ConstNB.HTTP_READ_TIMEOUT));
        mRequestQueue = NoHttp.newRequestQueue(ConstNB.HTTP_THREAD_POOL_SIZE);
        mDownloadQueue = NoHttp.newDownloadQueue();
    }

    /**
     * 向默认参数Map中添加通用参数,并得到sign字段
     *
     * @param map 默认参数
     * @return Map<String, String> 完整请求参数
     */
    protected static Map<String, String> getCommonReqParams(Map<String,String> map){
        // Values the caller already put under any of these keys are overwritten; only the caller's
        // other keys survive unchanged.
        map.put("game_id", ConstNB.GAME_ID);
        map.put("pf_key", ConstSDK.PF_KEY_TO_BELSANO);
        map.put("sdk_ver", ConstNB.VERSION);
        map.put("game_ver", NBUtils.getVersion(sContext));
        map.put("bundle_id", NBUtils.getBundleID(sContext));
        map.put("plat", "android");
        map.put("chid", NBUtils.getCHID(sContext));
        map.put("udid", NBUtils.getSPUuid(sContext));
        // The timestamp is in seconds, so the same parameters yield a different sign in each
        // second.
        map.put("time", NBUtils.currentTimeStampSec() + "");
        map.put("imei1", NBUtils.getImei1(sContext));
        map.put("imei2", NBUtils.getImei2(sContext));
        map.put("ua", NBUtils.getUa(sContext));
        map.put("mac", NBUtils.getMAC(sContext));
        map.put("meid", NBUtils.getMeid(sContext));
        map.put("uuid", NBUtils.getUUID());
        map.put("android_id", NBUtils.getAndroidId(sContext));
        map.put("oaid", NBMsa.getOAID(sContext));
        // The debug flag is added before signing, so it is covered by the sign.
        if (ConstNB.IS_DEBUG_MODEL) {
            map.put("debug", "1");
        }
        // The sign is computed after every other field is set. Any "sign" entry already in the map
        // is part of the signed input here; the two-argument overload can remove it first.
        map.put("sign", getSign(map));

        return map;
    }

    /**
     * Adds the same fields as the one-argument form. When hasParamMap is true, the stale sign from
     * an earlier pass is dropped before re-signing, which post relies on when it re-sends a map
     * that was already signed.
     */
    protected static Map<String,String> getCommonReqParams(Map<String,String> map, boolean hasParamMap){
        map.put("game_id", ConstNB.GAME_ID);
        map.put("pf_key", ConstSDK.PF_KEY_TO_BELSANO);
        map.put("sdk_ver", ConstNB.VERSION);
        map.put("game_ver", NBUtils.getVersion(sContext));
        map.put("bundle_id", NBUtils.getBundleID(sContext));
        map.put("plat", "android");
        map.put("chid", NBUtils.getCHID(sContext));
        map.put("udid", NBUtils.getSPUuid(sContext));
        map.put("time", NBUtils.currentTimeStampSec() + "");
        map.put("imei1", NBUtils.getImei1(sContext));
        map.put("imei2", NBUtils.getImei2(sContext));
        map.put("ua", NBUtils.getUa(sContext));
        map.put("mac", NBUtils.getMAC(sContext));
        map.put("meid", NBUtils.getMeid(sContext));
        map.put("uuid", NBUtils.getUUID());
        map.put("android_id", NBUtils.getAndroidId(sContext));
        map.put("oaid", NBMsa.getOAID(sContext));
        if (ConstNB.IS_DEBUG_MODEL) {
            map.put("debug", "1");
        }

        if (hasParamMap) {
            map.remove("sign");
        }
        map.put("sign", getSign(map));

        return map;
    }

    /**
     * 从Map中构造签名字段sign
     */
    protected static String getSign(Map<String,String> map){

        // The signing key comes from ConstNB.GAME_KEY.
        String
                param = "",
                key = ConstNB.GAME_KEY,
                sign = "";
        try {
            // Sorting by key makes the sign independent of the caller's map iteration order; only
            // the local reference is reassigned.
            map = NBUtils.sortMapByKey(map);
            StringBuffer sb = new StringBuffer("");
            Set<Map.Entry<String, String>> set = map.entrySet();
            for (Map.Entry<String, String> me:set) {
                String value = me.getValue();
                // Entries with null values are left out of the signed string entirely.
                if (value == null) continue;
                // Keys and values are form-encoded. For {b=2, a="x y"}, the loop builds
                // "a=x+y&b=2&".
                sb.append(URLEncoder.encode(me.getKey(), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8") + "&");
            }
            // Removes the trailing "&". For an empty map, param stays "".
            if (sb.length() > 1) {
                param = sb.substring(0, sb.length()-1);
            }
            sign = NBUtils.HmacMd5(param, key);

            // An empty HMAC result is replaced by a fixed marker, so the returned sign is never
            // empty.
            if (sign.isEmpty()){
                sign = "SIGN-NOT-UNSUPPORTED";
            }
        } catch (Exception e){
            // Any exception during encoding or hashing yields a different fixed marker instead of
            // propagating.
            sign = "URLENCODE-NOT-UNSUPPORTED";
        }
        return sign;
    }

    /**
     * Sends a GET request. The callback receives a JSONObject only when the status is 200 and the
     * body parses as a JSON object. Every other path calls onFailed(null).
     */
    protected void getJsonRequest(String url, Map<String,String> map, final NBHTTPResult nbHTTPResult){

        Request<String> request = new StringRequest(url, RequestMethod.GET);
        request.add(map);
        // All requests use what = 0, so the listener cannot tell concurrent requests apart by that
        // value.
        mRequestQueue.add(0, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what){}
            @Override
            public void onSucceed(int what, Response<String> response) {
                Logger.i("onSucceed:what/" + what + ","
                        + "httpCode/" + response.responseCode() + ","
                        + "httpBody:" + response.get());
                if (response.responseCode() != HttpURLConnection.HTTP_OK){
                    onFailed(what, response);
                    return;
                }
                try {
                    JSONObject resultObj = new JSONObject(response.get());
                    nbHTTPResult.onSuccess(resultObj);
                } catch (Exception e){
                    onFailed(what, response);
                }
            }
            @Override
            public void onFailed(int what, Response<String> response) {
                nbHTTPResult.onFailed(null);
            }
            @Override
            public void onFinish(int what){}
        });
    }

    /**
     * Sends a POST and normalizes every reply into a {code, msg, data} object. Only code 200
     * reaches onSuccess; codes 887, 888 and 889 get extra handling first.
     */
    protected void post(final String url, final Map<String,String> map, final NBHTTPResult nbHTTPResult){

        Request<String> request = new StringRequest(url, RequestMethod.POST);
        request.add(map);
        mRequestQueue.add(0, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what){

            }
            @Override
            public void onSucceed(int what, Response<String> response) {
                Logger.i("onSucceed:what/" + what + ","
                        + "httpCode/" + response.responseCode() + ","
                        + "httpBody:" + response.get());
                // This fallback has code 999, an empty msg and an empty data object. Failed cases
                // start from it, so callers always receive code and msg.
                String defStr = "{\"code\"=999,\"msg\"=\"\",\"data\"={}}";
                JSONObject resultObj = null;
                try {
                    resultObj = new JSONObject(defStr);
                    // A non-200 status keeps code 999 and puts the status in msg, e.g.
                    // "HTTP错误码:500".
                    if (response.responseCode() != HttpURLConnection.HTTP_OK){
                        resultObj.put("msg", "HTTP错误码:" + response.responseCode());
                    } else {
                        JSONObject tempObj = new JSONObject(response.get());
                        // getInt and getString throw when the field is missing, which lands in the
                        // outer catch.
                        resultObj.put("code", tempObj.getInt("code"));
                        resultObj.put("msg", tempObj.getString("msg"));
                        // data is tried as an object first, then as an array. If it is neither,
                        // the array lookup throws into the outer catch.
                        try {
                            JSONObject tempData = tempObj.getJSONObject("data");
                            resultObj.put("data", tempData);// 没有异常说明 data 是 Object
                        } catch (Exception e) {
                            JSONArray tempData = tempObj.getJSONArray("data");
                            resultObj.put("data", tempData);// 没有异常说明 data 是 Array
                        }
                    }
                } catch (Exception e) {
                    try {
                        // The fallback is rebuilt from scratch so fields copied before the parse
                        // error don't leak through; msg carries the raw body.
                        resultObj = new JSONObject(defStr);
                        resultObj.put("msg", "JSON解析错误：" + response.get());
                    } catch (Exception me) {
                    }
                }
                final JSONObject finalResultObj = resultObj;
                int rCode = resultObj.optInt("code");
                // The outer catch also handles the fallback cases, so the code here is 999
                // whenever parsing or the HTTP status failed.
                if (rCode == 200){
                    nbHTTPResult.onSuccess(resultObj);
                } else if (rCode == 887){ // 887
                     	/*
                     	 * 人机验证流程 (极验验证)
                     	 */
                    HumanVerification.startCustomFlow(sContext, resultObj, new HumanVerification.VerificationInterface() {
                        @Override
                        public void onSuccess(String result) {
                            // The challenge fields from verification are added to the caller's
                            // original map. The map is then re-signed and posted with the same
                            // callback, so the final result comes from the retried request, which
                            // can itself return 887 again.
                            NBUtils.log(TAG, "VerificationInterface onSuccess:" + result);
                            Bundle resultBdl = NBUtils.parseJsonStringBundle(result);
                            map.put("captcha_challenge", resultBdl.getString("geetest_challenge"));
                            map.put("captcha_seccode", resultBdl.getString("geetest_seccode"));
                            map.put("captcha_validate", resultBdl.getString("geetest_validate"));
                            post(url, getCommonReqParams(map, true), nbHTTPResult);
                        }

                        @Override
                        public void onFailed(String result) {
                            // A failed verification reports the original 887 result, not the
                            // verification output.
                            nbHTTPResult.onFailed(finalResultObj);
                        }
                    });
                } else if (rCode == 888){ // 888
                    // For 888, the server message is shown as a toast and the result is reported
                    // as a failure.
                    ToastUtil.showShortToastCenter(resultObj.optString("msg"));
                    nbHTTPResult.onFailed(resultObj);
                } else if (rCode == 889) { // 889
                    // For 889, failure is reported only after the user closes the dialog; both
                    // buttons report the same result.
                    new PromptDialog(sContext)
                            .setPromptText(resultObj.optString("msg"))
                            .setDetermineText("知道了")
                            .setViewWidth(290)
                            .setDialogClickListener(new PromptDialog.onLister() {
                                @Override
                                public void cancelCallback() {
                                    nbHTTPResult.onFailed(finalResultObj);
                                }

                                @Override
                                public void determineCallback() {
                                    nbHTTPResult.onFailed(finalResultObj);
                                }
                            })
                            .show();
                } else {
                    // Every other code, including the 999 fallback, goes to onFailed with the
                    // normalized object.
                    nbHTTPResult.onFailed(resultObj);
                }
            }
            @Override
            public void onFailed(int what, Response<String> response) {
                // Here no response arrived. The caller gets code 999 with a network message; if
                // building that JSON throws, only a log line is written and the callback never
                // runs.
                try {
                    String defStr = "{\"code\"=999,\"msg\"=\"\",\"data\"={}}";
                    JSONObject resultObj = new JSONObject(defStr);
                    resultObj.put("msg", "HTTP发送失败：请检查网络");
                    nbHTTPResult.onFailed(resultObj);
                } catch (Exception e) {
                    NBUtils.log(TAG, "post:OnResponseListener:onFailed:因JSON异常失败，callback无法执行");
                }

            }
            @Override
            public void onFinish(int what){}
        });
    }

    /**
     * isRange is passed straight into NoHttp's download request. Progress and results go only to
     * downloadListener, with no normalization.
     */
    protected void download(String url, String path, String fileName, DownloadListener downloadListener, boolean isRange){
        DownloadRequest request = NoHttp.createDownloadRequest(url, path, fileName, true, isRange);
        mDownloadQueue.add(0, request, downloadListener);
    }

}
