/*
 * Runs an Alipay payment inside a full-screen WebView dialog and turns what the page does into
 * NBResult codes. start() builds the payment page address from the order data, shows a loading
 * indicator and loads the page. The WebViewClient sends alipay-scheme links to an external
 * activity and keeps http and https links inside the WebView. It watches for the success and
 * failure marker URLs, which close the dialog and report 304 or 305. Closing by hand reports 306,
 * and failing to build the link reports 305.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.NBLoading;

import java.net.URLEncoder;

import org.json.JSONObject;

class NBPayAli {
    private Dialog mPayDialog;
    private Activity sContext;

    private final String TAG = "NBAliPay";

    protected NBPayAli(Activity context) {
        sContext = context;
    }

    protected void start(NBPayInfo payInfo, JSONObject resultJson, final NBResult nbResult) {
        NBUtils.log(TAG, getClass().getName() + "开始:" + resultJson.optString("sdk_order_id"));
        final LayoutInflater inflater = LayoutInflater.from(sContext);
        View nbpayWebView = inflater.inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_webview"), null);
        WebView webView = nbpayWebView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_webview"));
        NBUtils.webViewSet(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Alipay-scheme links are opened by another app through ACTION_VIEW. If no app can
                // handle them, the exception is swallowed and the URL still goes through the
                // checks below.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        sContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {

                    }
                }
                // The page ends a payment by navigating to a URL with one of these suffixes; the
                // dialog is dismissed before the result is reported.
                if (url.endsWith("belsano_e9jGvY8C_success")) {
                    mPayDialog.dismiss();
                    nbResult.onResult(304, NBResult.DEFAULT_RESULT);
                } else if (url.endsWith("belsano_e9jGvY8C_fail")) {
                    mPayDialog.dismiss();
                    nbResult.onResult(305, NBResult.DEFAULT_RESULT);
                } else if (url.indexOf("https://kf.example/client") != -1) {
                    NB.getInstance().JumpWechatKf(sContext);
                    // The customer-service page opens through NB instead of loading in this
                    // WebView.
                    return true;//不跳转URL
                }
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                // Always returns true, so the WebView never follows a link by itself; only http
                // and https URLs are loaded, via the loadUrl call above.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The loading indicator shown before loadUrl is hidden whether the page loads or
                // fails.
                NBLoading.getInstance().hide();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }
        });

        nbpayWebView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_webview_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPayDialog.dismiss();
                nbResult.onResult(306, NBResult.DEFAULT_RESULT); // 取消支付
            }
        });

        // The dialog is created on first use; if it already exists, its content is replaced and it
        // is shown again.
        if (mPayDialog == null) {
            DisplayMetrics fullscreen = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(fullscreen);
            mPayDialog = new Dialog(sContext, GetResourceIDUtils.getResourceId(sContext, "style", "FullScreen"));
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(nbpayWebView);
            mPayDialog.getWindow().setLayout(fullscreen.widthPixels, fullscreen.heightPixels);
            mPayDialog.show();
        } else {
            mPayDialog.setContentView(nbpayWebView);
            mPayDialog.show();
        }
        try {
            // Goods name and description are URL-encoded as UTF-8, while the order id and amount
            // are inserted as the strings found in the order JSON.
            String payLink = String.format("%s%s?sdk_order_id=%s&goods_name=%s&goods_desc=%s&order_amount=%s",
                    ConstNB.API_HOST,
                    ConstNB.API_PAY_ALIPAY_WEB,
                    resultJson.optString("sdk_order_id"),
                    URLEncoder.encode(payInfo.getGoodsName(), "UTF-8"),
                    URLEncoder.encode(payInfo.getGoodsDesc(), "UTF-8"),
                    resultJson.optString("sdk_order_amount"));
            NBLoading.getInstance().setLabel("加载中...").show();
            webView.loadUrl(payLink);
        } catch (Exception ex) {
            mPayDialog.dismiss();
            nbResult.onResult(305, NBResult.DEFAULT_RESULT);
        }

    }

}
