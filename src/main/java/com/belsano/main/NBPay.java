/*
 * Shows a full-screen checkout dialog for one order and reports the outcome to the caller's
 * NBResult. start() reads the order JSON, keeps only the entries whose "method" is supported, and
 * fills mPayMethods, which the adapter and every click handler share. Alipay and WeChat choices
 * are handed to their own flow classes, and their codes come back through an inner NBResult. That
 * inner result swaps the dialog's content for a success or failure screen. The failure screen can
 * call start() again, which rebuilds the list and reuses the same dialog.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class NBPay {
    /**
     * Static, so the last Activity passed to any instance is the one every instance inflates views
     * and resolves resources with.
     */
    private static Activity sContext;
    private NBPayInfo mPayInfo;
    private Dialog mPayDialog;
    private JSONObject mSdkPayInfo;
    private NBResult mBelsanoResult;

    private final String TAG = "NBPay";
    /**
     * Method names that may be shown; entries with any other "method" are skipped silently.
     */
    private Set<String> mSupportAllPayMethodNames = new HashSet<String>(Arrays.asList("pf", "alipay", "weixin"));
    /**
     * One map per shown method with keys method, name, intro, img (drawable id) and checked
     * (Boolean); at most one entry should be checked.
     */
    private List<Map<String, Object>> mPayMethods = new ArrayList<Map<String, Object>>();

    protected NBPay(Activity context, NBPayInfo payInfo, JSONObject resultJson, NBResult result) {
        sContext = context;
        mPayInfo = payInfo;
        mSdkPayInfo = resultJson;
        mBelsanoResult = result;
    }

    protected void start() {
        NBUtils.log(TAG, "NBPay开始");
        JSONArray methods = mSdkPayInfo.optJSONArray("pay");
        // Cleared first so a retry from the failure screen does not append duplicates to the list
        // left by the earlier run.
        mPayMethods.clear();
        for (int i = 0; i < methods.length(); i++) {
            try {
                JSONObject item = methods.optJSONObject(i);
                String method = item.optString("method");
                if (mSupportAllPayMethodNames.contains(method)) {
                    Map<String, Object> payMethodMap = new HashMap<String, Object>();
                    payMethodMap.put("method", method);
                    payMethodMap.put("name", item.optString("name"));
                    payMethodMap.put("intro", item.optString("intro"));
                    payMethodMap.put("img", GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_pay_icon_" + method));
                    // Only the first supported entry starts checked, so the default choice follows
                    // the server's order.
                    payMethodMap.put("checked", (mPayMethods.size() == 0));
                    mPayMethods.add(payMethodMap);
                }
            } catch (Exception e) {
                NBUtils.log(TAG, "支付配置错误，忽略此支付项:" + i);
                e.printStackTrace();
            }
        }

        final LayoutInflater inflater = LayoutInflater.from(sContext);
        View nbPayView = inflater.inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay"), null);

        TextView kfText = nbPayView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_kf"));
        NB.getInstance().processingKFText(kfText);

        ((TextView) nbPayView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_goods_name"))).setText(mPayInfo.getGoodsName());
        ((TextView) nbPayView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_amount"))).setText(String.format("%.2f元", mSdkPayInfo.optInt("sdk_order_amount") / 100.00));

        ListView payMethod = nbPayView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method"));
        final PayAdapter adapter = new PayAdapter(sContext);
        payMethod.setAdapter(adapter);

        // The list sits inside a ScrollView, so its height is set by hand to fit every row. The
        // sum is the measured row heights plus the dividers between rows; for example, 3 rows of
        // 60px with a 1px divider give 180 + 2 = 182.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rendering each row here also runs PayAdapter.getView, which records the checked row
            // in currChecked before setItemChecked reads it below.
            View listItem = adapter.getView(i, null, payMethod);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = payMethod.getLayoutParams();
        params.height = totalHeight + (payMethod.getDividerHeight() * (adapter.getCount() - 1));
        payMethod.setLayoutParams(params);

        payMethod.setItemChecked(adapter.getCurrChecked(), true);
        payMethod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears every flag before setting the tapped one, so exactly one row stays
                // checked. notifyDataSetChanged then redraws the rows, which updates the adapter's
                // currChecked.
                for (int i = 0; i < mPayMethods.size(); i++) {
                    mPayMethods.get(i).put("checked", false);
                }
                mPayMethods.get(position).put("checked", true);
                adapter.notifyDataSetChanged();
            }
        });

        nbPayView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the checkout reports code 306 with the order id, amount and goods id as
                // strings taken from the order JSON.
                mPayDialog.dismiss();
                Map<String, String> resultMap = new HashMap<String, String>();
                resultMap.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                resultMap.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                resultMap.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));
                mBelsanoResult.onResult(306, resultMap);
            }
        });

        // Receives codes from the Alipay or WeChat flow. 304 shows the success screen and 305 or
        // 306 leave the current screen as it is. Every other code shows the failure screen.
        final NBResult nbpayResult = new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> data) {
                switch (code) {
                    case 304:
                        showNBPaySuccess(data);
                        break;
                    case 305:
                    case 306:
                        break;
                    default:
                        showNBPayFailed(data);
                        break;
                }
            }
        };

        nbPayView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the row the adapter last rendered as checked, not the ListView's own
                // checked state.
                Map<String, Object> payMethodData = mPayMethods.get(adapter.getCurrChecked());
                String method = (String) payMethodData.get("method");
                NBUtils.log(TAG, "NBPay:选择支付方式：" + method);

                if (method.equals("alipay")) {
                    NBPayAli alipay = new NBPayAli(sContext);
                    alipay.start(mPayInfo, mSdkPayInfo, nbpayResult);
                } else if (method.equals("weixin")) {
                    NBPayWx wxpay = new NBPayWx(sContext);
                    wxpay.start(mPayInfo, mSdkPayInfo, nbpayResult);
                } else {
                    mPayDialog.dismiss();
                    Map<String, String> resultMap = new HashMap<String, String>();
                    resultMap.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                    resultMap.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                    resultMap.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));
                    mBelsanoResult.onResult(302, resultMap);
                }
            }
        });

        // The dialog is created only on the first start(); on a retry from the failure screen it
        // already exists and only its content is replaced.
        if (mPayDialog == null) {
            DisplayMetrics fullscreen = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(fullscreen);
            mPayDialog = new Dialog(sContext, GetResourceIDUtils.getResourceId(sContext, "style", "FullScreen"));
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(nbPayView);
            mPayDialog.getWindow().setLayout(fullscreen.widthPixels, fullscreen.heightPixels);
            // Any dismissal, from any button or screen, clears the paying flag in NB.
            mPayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    NB.getInstance().setPaying(false);
                }
            });
            mPayDialog.show();
        } else {
            mPayDialog.setContentView(nbPayView);
        }

        final ScrollView scrollView = nbPayView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_scrollview"));
        scrollView.smoothScrollTo(0, 20);

    }

    /**
     * Replaces the checkout content with the finish layout in its success form. It reports 304 to
     * the caller as soon as the screen is shown, before the user taps anything. Both buttons on
     * this screen only dismiss the dialog.
     */
    private void showNBPaySuccess(Map<String, String> data) {
        final LayoutInflater inflater = LayoutInflater.from(sContext);
        View nbPayFinishView = inflater.inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_finish"), null);

        nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPayDialog.dismiss();
            }
        });
        ImageView icon = nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_icon"));
        TextView title = nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_title"));
        title.setText("充值成功");
        title.setTextColor(Color.GREEN);
        TextView intro = nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_intro"));
        intro.setText("如超过5分钟仍未到帐，请尝试重新登录游戏");
        Button nbpay_finish_btn = nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_btn"));
        nbpay_finish_btn.setText("返回游戏");
        nbpay_finish_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPayDialog.dismiss();
            }
        });
        mPayDialog.setContentView(nbPayFinishView);

        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
        resultMap.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
        resultMap.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));
        mBelsanoResult.onResult(304, resultMap);
    }

    /**
     * Replaces the content with the finish layout in its failure form. Unlike the success screen,
     * nothing is reported until the user acts. Closing reports 305, and the button runs start()
     * again so another method can be picked.
     */
    private void showNBPayFailed(Map<String, String> data) {
        final LayoutInflater inflater = LayoutInflater.from(sContext);
        View nbPayFinishView = inflater.inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_finish"), null);

        nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPayDialog.dismiss();
                Map<String, String> resultMap = new HashMap<String, String>();
                resultMap.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                resultMap.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                resultMap.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));
                mBelsanoResult.onResult(305, resultMap);
            }
        });
        ImageView icon = nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_icon"));
        icon.setImageResource(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_icon_no"));
        TextView title = nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_title"));
        title.setText("充值失败");
        title.setTextColor(Color.RED);
        TextView intro = nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_intro"));
        intro.setText("如支付平台已扣费，请勿重复发起支付");
        TextView extra = nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_extra"));
        extra.setText("仍有问题，请联系客服");
        Button nbpay_finish_btn = nbPayFinishView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_finish_btn"));
        nbpay_finish_btn.setText("切换支付方式");
        nbpay_finish_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        mPayDialog.setContentView(nbPayFinishView);
    }

    /**
     * 支付方式列表适配器类
     */
    private class PayAdapter extends BaseAdapter {
        /**
         * Index of the checked row, updated only as a side effect of getView rendering that row.
         */
        private int currChecked;
        private LayoutInflater mInflater;

        public PayAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mPayMethods.size();
        }

        @Override
        public Object getItem(int position) {
            return mPayMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the view and its ViewHolder when the list passes a recycled row, so the child
            // lookups run once per inflated row.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_method"), null);
                holder.img = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method_img"));
                holder.name = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method_name"));
                holder.intro = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method_intro"));
                holder.radioBtn = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "pay_method_radio"));
                holder.name.setTextColor(Color.parseColor("#000000"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reading the flag here is what keeps currChecked in step with the data after each
            // redraw.
            Boolean isChecked = (Boolean) mPayMethods.get(position).get("checked");
            if (isChecked) {
                currChecked = position;
            }

            holder.img.setImageResource((Integer) mPayMethods.get(position).get("img"));
            holder.name.setText((String) mPayMethods.get(position).get("name"));
            holder.intro.setText((String) mPayMethods.get(position).get("intro"));
            holder.radioBtn.setChecked(isChecked);

            return convertView;
        }

        public int getCurrChecked() {
            return currChecked;
        }
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    private final class ViewHolder {
        public ImageView img;
        public TextView name;
        public TextView intro;
        public RadioButton radioBtn;
    }
}
