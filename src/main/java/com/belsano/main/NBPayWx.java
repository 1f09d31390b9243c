/*
 * Runs a web payment flow. start shows a loading indicator and posts the order id, goods name and
 * amount to the pay-order endpoint; on success it passes the returned pay_url to webviewShow.
 * webviewShow puts a web view into a full-screen dialog, which the instance creates once and
 * reuses, and loads that URL. The web view client watches navigation: weixin: links go to an
 * outside app, and URLs ending in the success or fail marker close the dialog and report 304 or
 * 305 to the caller's NBResult. The close button reports 306.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class NBPayWx {
    private final String TAG = "NBAliWx";
    private Activity sContext;
    /**
     * Created on the first webviewShow call and reused after that. The navigation callbacks and
     * the close button dismiss it, so they depend on webviewShow having set it before the page can
     * load.
     */
    private Dialog mPayDialog;

    protected NBPayWx(Activity context) {
        sContext = context;
    }

    protected void start(NBPayInfo nbPayInfo, JSONObject nbOrder, final NBResult nbpayResult) {
        NBUtils.log(TAG, this.getClass().getName() + "开始:" + nbOrder.optString("sdk_order_id"));

        // The indicator shown here is hidden in both HTTP callbacks.
        NBLoading.getInstance().setLabel("加载中...").show();
        final Map<String, String> payParamsMap = new HashMap<>();
        payParamsMap.put("sdk_order_id", nbOrder.optString("sdk_order_id"));
        payParamsMap.put("goods_name", nbPayInfo.getGoodsName());
        // The amount is taken from the order's sdk_order_amount, not from the pay info.
        payParamsMap.put("order_amount", nbOrder.optString("sdk_order_amount"));
        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_PAY_WEIXIN_ORDER, NBHTTP.getCommonReqParams(payParamsMap), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                NBLoading.getInstance().hide();
                // The pay page URL is read from data.pay_url in the response.
                JSONObject data = result.optJSONObject("data");
                String url = data.optString("pay_url");
                webviewShow(url, nbpayResult);
            }

            @Override
            public void onFailed(JSONObject result) {
                NBLoading.getInstance().hide();
                // On this path only a toast is shown, and nbpayResult is not called.
                ToastUtil.showShortToastCenter("下单失败，请稍候再试");
            }
        });
    }


    private void webviewShow(final String url, final NBResult nbpayResult) {
        LayoutInflater inflater = LayoutInflater.from(sContext);
        // The layout and view ids are looked up by name at runtime, so resources with these names
        // must exist in the host app.
        View content = inflater.inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_webview"), null);

        WebView webView = content.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_webview"));
        NBUtils.webViewSet(webView);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the loading indicator shown before the page load, on failure as well as on
                // finish.
                NBLoading.getInstance().hide();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }

            // 拦截
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A web view cannot load weixin: URLs, so they go to the system as an ACTION_VIEW
                // intent. If no activity can take it, the exception is swallowed. Returning true
                // stops the web view from trying to load the URL in either case.
                if (url.startsWith("weixin:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        sContext.startActivity(intent);
                    } catch (Exception e) {
                    }
                    return true;
                } else if (url.endsWith("belsano_e9jGvY8C_success")) {
                    NBUtils.log(TAG, "belsano_e9jGvY8C_success");
                    mPayDialog.dismiss();
                    nbpayResult.onResult(304, NBResult.DEFAULT_RESULT);
                    return true;
                } else if (url.endsWith("belsano_e9jGvY8C_fail")) {
                    mPayDialog.dismiss();
                    nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
                    return true;
                } else if (url.indexOf("https://kf-service.example/client") != -1) {
                    NB.getInstance().JumpWechatKf(sContext);
                    return true;
                }
                // Any other URL gets the default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        content.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_webview_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing by hand reports 306, so the caller can tell it apart from success (304)
                // and failure (305).
                mPayDialog.dismiss();
                nbpayResult.onResult(306, NBResult.DEFAULT_RESULT);
            }
        });
        // The dialog is created once per instance, sized to the display at that moment; later
        // calls swap in the new content and show it again, as the last pay may have dismissed it.
        if (mPayDialog == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mPayDialog = new Dialog(sContext, GetResourceIDUtils.getResourceId(sContext, "style", "FullScreen"));
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mPayDialog.setContentView(content);
            mPayDialog.getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
            mPayDialog.show();
        } else {
            mPayDialog.setContentView(content);
            mPayDialog.show();
        }

        NBLoading.getInstance().setLabel("加载中...").show();
        // On Android 4.4.3 / 4.4.4 the pay page is opened through a script redirect with the API host as base URL
        String release = Build.VERSION.RELEASE;
        if ("4.4.3".equals(release) || "4.4.4".equals(release)) {
            String data = "<script>window.location.href=\"" + url + "\";</script>";
            webView.loadDataWithBaseURL(ConstNB.API_HOST, data, "text/html", "utf-8", null);
        } else {
            // Other releases load the URL directly, with the API host sent as the Referer header.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", ConstNB.API_HOST);
            webView.loadUrl(url, extraHeaders);
        }
    }
}
