/*
 * Shows a full-height side menu as a popup: a list of items on one side and a WebView that loads
 * the page of the chosen item, kept as one shared instance. initView must run first. It inflates
 * the layout, sizes the window by orientation, scans the items for the "kefu", "hidden_button" and
 * default-shown positions, then loads the default page and wires the list. A list tap either
 * counts taps toward a diagnostic dialog, calls the NB jump for the "kefu" item, or loads that
 * item's URL. The WebView client watches navigated URLs for marker substrings to refresh the
 * stored token and re-key user records in Passport.
 */
package com.belsano.main;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportLeftPopItemData;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.List;

public class PassportLeftPop extends PopupWindow {
    public boolean isLeftPopShow = false;
    private View mPopView;
    private Context context;
    private Activity activity;
    /**
     * Stays 999 when no item has keyword "kefu", so click and highlight comparisons against it
     * match no position in a shorter list; hiddenButtonPosition uses the same convention.
     */
    protected int kfPosition = 999;
    /**
     * Index of the item flagged isDefaultShow, or 0 if none; it gives the first page loaded and
     * the page reloaded after a token refresh.
     */
    private int defaultShowPosition = 0;
    protected int hiddenButtonPosition = 999;
    /**
     * Read by PassportLeftPopListAdapter through getInstance() to decide which row gets the
     * selected background.
     */
    protected int onItemClickPosition = 0;
    private leftPopListener listener;
    private WebView webView;

    /**
     * Creates the instance lazily. After close() clears it, the next call returns a new popup that
     * needs initView again.
     */
    public static PassportLeftPop getInstance() {
        if (leftPop == null) {
            synchronized (PassportLeftPop.class) {
                if (leftPop == null) {
                    leftPop = new PassportLeftPop();
                }
            }
        }
        return leftPop;
    }

    /**
     * context must be an Activity, or the cast throws. listData must be non-null, and every item's
     * keyword non-null, because the scan below calls equals on it.
     */
    public void initView(Context context, List<PassportLeftPopItemData> listData, leftPopListener listener) {
        this.context = context;
        this.activity = (Activity) context;
        this.listener = listener;
        this.listData = listData;
        mPopView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                GetResourceIDUtils.getResourceId(context, "layout", "passport_left_pop"), null);
        this.setContentView(mPopView);
        this.setAnimationStyle(GetResourceIDUtils.getResourceId(context, "style", "AnimationLeftFade"));
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//防止Edittext顶起popuwindow
        // Portrait uses the full screen width; landscape uses a fixed 350dp panel.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            this.setWidth(NBUtils.dp2px(350));
        }
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable with a background drawable set, so the popup takes key input such as back,
        // while the transparent colour leaves the layout's own look unchanged.
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        listView = mPopView.findViewById(GetResourceIDUtils.getResourceId(context, "id", "menuListView"));
        webView = mPopView.findViewById(GetResourceIDUtils.getResourceId(context, "id", "left_pop_web"));
        imgClose = mPopView.findViewById(GetResourceIDUtils.getResourceId(context, "id", "imgClose"));
        imgClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        mPopView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // listTop and y are both relative to mPopView. Lifting a finger above the
                // ll_left_pop block dismisses the popup and animates the window back to full
                // alpha. Returning true consumes every touch on the root view.
                int listTop = mPopView.findViewById(GetResourceIDUtils.getResourceId(context, "id", "ll_left_pop")).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //当popup窗口中列表上部分触摸时popup窗口消失(可根据popup高度进行调节)
                    if (y < listTop) {
                        dismiss();
                        setWindowAlpha(false);
                    }
                }
                return true;
            }
        });
        // Each condition is checked independently and later matches overwrite earlier ones, so the
        // last matching item of each kind wins.
        for (int i = 0; i < listData.size(); i++) {
            if (listData.get(i).getKeyword().equals("kefu"))
                kfPosition = i;
            if (listData.get(i).isDefaultShow())
                defaultShowPosition = i;
            if (listData.get(i).getKeyword().equals("hidden_button"))
                hiddenButtonPosition = i;
        }
        // The scan must finish first: webInit loads the default item's URL, and listViewInit seeds
        // the highlighted row from defaultShowPosition.
        webInit(webView);
        listViewInit();
    }

    /**
     * Hides the window, then clears the shown flag and notifies onHide, mirroring showAtLocation.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        this.isLeftPopShow = false;
        if (listener != null)
            listener.onHide();
    }

    /**
     * Only drops the references and the shared instance; it does not hide a window that is still
     * showing.
     */
    public void close() {
        if (listData != null)
            listData = null;
        if (listener != null)
            listener = null;
        if (leftPop != null)
            leftPop = null;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        this.isLeftPopShow = true;
        if (listener != null)
            listener.onShow();
    }

    /**
     * Flips the item's red-dot flag and re-renders the list. A bad position or a cleared list
     * throws, and the exception is swallowed, so the call does nothing then.
     */
    public void hideRed(int position) {
        try {
            listData.get(position).setRedPoint(false);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void showRed(int position) {
        try {
            listData.get(position).setRedPoint(true);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * The client checks each navigated URL against several marker substrings in independent ifs,
     * so one URL can trigger more than one branch.
     */
    private void webInit(WebView webView) {
        NBUtils.webViewSet(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from loading this URL at all.
                if (url.contains("nbsdkv4_8nsSLqpJ_onunread")) {
                    return true;
                }
                if (url.contains("belsano_oigj3nbf_fush")) {
                    //更新token传回的数据
                    Uri uri = Uri.parse(url);
                    String username = uri.getQueryParameter("username");
                    // The new token is kept for loadNewUrl to substitute into later URLs.
                    newToken = uri.getQueryParameter("token");
                    Passport.getInstance().setUserToken(username, "");
                    // oldToken is captured only on the first refresh, so it keeps the token in use
                    // before any refresh. Example: NB token "A" is refreshed to "B", so old="A"
                    // and new="B"; a second refresh to "C" leaves old="A" and sets new="C", and
                    // URLs containing "A" then load with "C".
                    if (oldToken == null || oldToken.equals("")) {
                        oldToken = NB.getInstance().mNBToken;
                    }
                    NB.getInstance().mNBToken = newToken;
                    // NB's token is replaced before the default page URL is rebuilt, so getUrl
                    // builds it from the new token; loadNewUrl then applies the old-to-new
                    // substitution as well.
                    loadNewUrl(webView, NB.getInstance().getUrl(listData.get(defaultShowPosition).getUrl(), true, null));
                }
                if (url.contains("belsano_vjqdbeb1_succ")) {
                    // 修改绑定状态 切换手机和邮箱
                    Uri uri = Uri.parse(url);
                    String username = uri.getQueryParameter("username");
                    String oldusername = uri.getQueryParameter("old_username");
                    String lastUser = Passport.getInstance().lastUser();
                    // addUser runs before removeUser so the token and uid are still readable from
                    // the old entry; they move under the new username from either the last user
                    // (when it looks like a phone number) or old_username.
                    if (NBUtils.isPhoneNumber(lastUser)) {
                        Passport.getInstance().addUser(username, Passport.getInstance().getUserToken(lastUser), Passport.getInstance().getUserUid(lastUser));
                        Passport.getInstance().removeUser(lastUser);
                    } else {
                        Passport.getInstance().addUser(username, Passport.getInstance().getUserToken(oldusername), Passport.getInstance().getUserUid(oldusername));
                        Passport.getInstance().removeUser(oldusername);
                    }
                }
                if (url.contains("belsano_g6x2hmsw_succ")) {
                    Uri uri = Uri.parse(url);
                    String uid = uri.getQueryParameter("uid");
                    String mobile = uri.getQueryParameter("mobile");
                    // Adds the mobile number as a user entry that reuses the last user's token,
                    // with the uid from the URL.
                    Passport.getInstance().addUser(mobile, Passport.getInstance().getUserToken(Passport.getInstance().lastUser()), uid);
                }
                if (url.contains("belsano_u0ippw2q_succ")) {
                    Uri uri = Uri.parse(url);
                    String uid = uri.getQueryParameter("uid");
                }
                // Every branch except the first marker falls through here, so the WebView goes on
                // to load the URL as usual.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        loadNewUrl(webView, listData.get(defaultShowPosition).getUrl());
    }

    /**
     * Null inputs are ignored. Once a refresh has set oldToken, every occurrence of it in the URL
     * is swapped for newToken before loading.
     */
    private void loadNewUrl(WebView webView, String url) {
        if (webView == null || url == null)
            return;
        if (oldToken != null && !oldToken.equals(""))
            url = url.replace(oldToken, newToken);
        webView.loadUrl(url);
    }

    private PassportLeftPopListAdapter adapter;
    private List<PassportLeftPopItemData> listData;
    private ListView listView;
    private ImageView imgClose;
    private static PassportLeftPop leftPop;
    private String oldToken = "", newToken = "";

    /**
     * The adapter shares the listData instance, so red-dot changes made through hideRed and
     * showRed show up on notifyDataSetChanged.
     */
    private void listViewInit() {
        if (listData == null) return;
        adapter = new PassportLeftPopListAdapter(context, listData);
        listView.setAdapter(adapter);
        onItemClickPosition = defaultShowPosition;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored before hideRed triggers a re-render, so the adapter draws the new
                // selection in the same pass.
                onItemClickPosition = position;
                hideRed(position);
                NBFloatView.hideRedDot();
                // The hidden-button and "kefu" rows load no page and reset the selector to the
                // plain colour, leaving the WebView on its current page.
                if (hiddenButtonPosition == position) {
                    listView.setSelector(GetResourceIDUtils.getResourceId(context, "color", "nb_left_pop_listview"));
                    hiddenClick();
                    return;
                }
                if (kfPosition == position) {
                    listView.setSelector(GetResourceIDUtils.getResourceId(context, "color", "nb_left_pop_listview"));
                    NB.getInstance().JumpWechatKf(context);
                    return;
                }
                listView.setSelector(GetResourceIDUtils.getResourceId(context, "color", "nb_left_pop_listview_item"));
                loadNewUrl(webView, listData.get(position).getUrl());
            }
        });
    }

    /**
     * Five taps within the 4000 ms window below open the diagnostic dialog.
     */
    private final int mCounts = 5;//点击次数
    private final long mDuration = 4000;//规定有效时间
    /**
     * Holds the uptime of the last mCounts taps, oldest first.
     */
    private long[] mHits = new long[mCounts];

    private void hiddenClick() {
        try {
            /**
             * 每当点击一次，就将数组向前移动一位，最后一位赋值为当前时间
             * 然后将第一位与最后一位做减法，如果小于规定时间，即连续点击mCounts次
             */
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            // Example: taps at uptime 10000, 10500, 11000, 11500 and 12000 leave mHits[0]=10000,
            // which is at least 12000-4000=8000, so the dialog opens. A fifth tap after 14000
            // would fail the test.
            if (mHits[0] >= (SystemClock.uptimeMillis() - mDuration)) {
                // Clearing the array means the next dialog needs five fresh taps rather than one
                // more.
                mHits = new long[mCounts];//重新初始化数组
                // One "key:value" line per identifier: device IDs, account IDs, app version and
                // channel data, and the configured hosts.
                String data = "udid:" + NBUtils.getSPUuid(activity) + "\nuid:" + NB.getInstance().getPFUid() + "\ncp_uid:" +
                        NB.getInstance().getCPUid() + "\noaid:" + NBMsa.getOAID(activity) + "\nimei1:" + NBUtils.getImei1(activity) + "\nimei2:" +
                        NBUtils.getImei2(activity) + "\nmeid:" + NBUtils.getMeid(activity) + "\ngame_id:" + ConstNB.GAME_ID + "\ngame_ver:" + NBUtils.getVersion(activity) +
                        "\ngame_code:" + NBUtils.getVersionCode(activity) + "\nchid:" + NBUtils.getCHID(activity) + "\nbundle_id:" + NBUtils.getBundleID(activity) + "\nAPI_HOST:" + ConstNB.API_HOST +
                        "\nEVENT_HOST:" + ConstNB.EVENT_HOST + "\nSDK_HOST:" + PassportConst.SDK_HOST + "\n";
                // The cancel button copies the text to the clipboard and the determine button
                // shares it through an ACTION_SEND chooser. Failures in either are swallowed.
                new PromptDialog(context).setPromptText(data).setCancelText("复制").setDetermineText("发送")
                        .setViewWidth(320).setViewHeight(200).
                                setDialogClickListener(new PromptDialog.onLister() {
                                    @Override
                                    public void cancelCallback() {
                                        try {
                                            ClipboardManager mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData mClipData = ClipData.newPlainText("simple text", data);
                                            mClipboardManager.setPrimaryClip(mClipData);
                                            ToastUtil.showShortToastCenter("已复制");
                                        } catch (Exception e) {
                                        }
                                    }

                                    @Override
                                    public void determineCallback() {
                                        try {
                                            Intent shareIntent = new Intent();
                                            shareIntent.setAction(Intent.ACTION_SEND);
                                            shareIntent.setType("text/plain");
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, data);
                                            context.startActivity(Intent.createChooser(shareIntent, ""));
                                        } catch (Exception e) {
                                        }
                                    }
                                }).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dims the host activity's window toward 0.5 alpha when showing and brings it back to 1.0 when
     * hiding, over 400 ms.
     */
    public void setWindowAlpha(boolean show) {//改变窗口透明度
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {//版本不支持改变窗口透明度
            return;
        }
        final Window window = activity.getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        // FLAG_DIM_BEHIND is set on every call, including when restoring full alpha.
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ValueAnimator valueAnimator;
        if (show) {
            valueAnimator = ValueAnimator.ofFloat(1.0f, 0.5f);
        } else {
            valueAnimator = ValueAnimator.ofFloat(0.5f, 1.0f);
        }
        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated alpha back through setAttributes so the window
                // redraws at that level.
                lp.alpha = (float) valueAnimator.getAnimatedValue();
                window.setAttributes(lp);
                // While showing, onShow runs on every animation frame, not once.
                if (show && listener != null) {
                    listener.onShow();
                }

            }
        });
        valueAnimator.start();
    }

    /**
     * onShow is fired from showAtLocation and from frames of setWindowAlpha(true); onHide is fired
     * from dismiss.
     */
    public interface leftPopListener {
        void onShow();

        void onHide();
    }
}
