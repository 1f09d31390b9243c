/*
 * Builds, entirely in code, a Dialog whose content is a rounded vertical LinearLayout. That layout
 * holds a progress indicator at index 0, followed by a title TextView and a details TextView.
 * create returns a fresh instance, and the setters return this so calls can be chained. show and
 * dismiss check isShowing, so repeated calls are harmless. setStyle swaps the indicator, and
 * setMaxProgress and setProgress act on whichever indicator is current.
 */
package com.belsano.ui.progress.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载/进度提示框：一个 Dialog，内含转圈或横向进度条、标题和详情两行文字，全部用代码创建。
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE, BAR_DETERMINATE
    }

    private final Context mContext;
    private final float mDensity;
    private final Dialog mDialog;
    private final LinearLayout mContainer;
    private final TextView mLabel;
    private final TextView mDetailsLabel;
    private ProgressBar mProgressBar;
    /**
     * Remembered so that a bar created later by setStyle gets the maximum set earlier; defaults to
     * 100.
     */
    private int mMaxProgress = 100;

    private KProgressHUD(Context context) {
        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setGravity(Gravity.CENTER);
        // dp uses the context's density, so 20 dp of padding at density 3 is 60 px.
        int padding = dp(20);
        mContainer.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(dp(10));
        mContainer.setBackground(background);

        // Both labels start hidden and appear only once they are given non-empty text.
        mLabel = newTextView(16);
        mDetailsLabel = newTextView(12);
        mContainer.addView(mLabel);
        mContainer.addView(mDetailsLabel);
        // Runs after the labels are added and inserts the indicator at index 0, so the indicator
        // always sits above the two labels.
        setStyle(Style.SPIN_INDETERMINATE);

        mDialog = new Dialog(context);
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mContainer);
        Window window = mDialog.getWindow();
        // A transparent window background lets only the rounded container show, and a dim amount
        // of 0 leaves the screen behind undarkened until setDimAmount is called.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0f);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * 转圈（不确定进度）或横向进度条（确定进度）
     */
    public KProgressHUD setStyle(Style style) {
        // The previous indicator is removed first, so switching styles never leaves two in the
        // container.
        if (mProgressBar != null) {
            mContainer.removeView(mProgressBar);
        }
        if (style == Style.BAR_DETERMINATE) {
            mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            mProgressBar.setIndeterminate(false);
            // Applies the stored maximum, so setMaxProgress called before switching to
            // BAR_DETERMINATE still takes effect.
            mProgressBar.setMax(mMaxProgress);
            mContainer.addView(mProgressBar, 0, new LinearLayout.LayoutParams(dp(200), LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            mProgressBar = new ProgressBar(mContext);
            // The spinner is a fixed 48 dp square, while the horizontal bar is 200 dp wide and
            // wraps its height.
            mContainer.addView(mProgressBar, 0, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        return this;
    }

    public KProgressHUD setLabel(String label) {
        setText(mLabel, label);
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        setText(mDetailsLabel, detailsLabel);
        return this;
    }

    /**
     * 背景变暗程度，0 不变暗，1 全黑
     */
    public KProgressHUD setDimAmount(float dimAmount) {
        // The dim amount only shows once FLAG_DIM_BEHIND is set; 0.5, for example, darkens what
        // lies behind by half.
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mDialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        // With the default spinner this sets the maximum on an indeterminate bar, which changes
        // nothing on screen.
        mProgressBar.setMax(maxProgress);
        return this;
    }

    public void setProgress(int progress) {
        // The value is read against the current maximum, e.g. 30 with a maximum of 60 fills half
        // the bar.
        mProgressBar.setProgress(progress);
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        // Decides whether the back key can dismiss the dialog.
        mDialog.setCancelable(cancellable);
        return this;
    }

    public KProgressHUD show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private TextView newTextView(int sizeSp) {
        TextView tv = new TextView(mContext);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(sizeSp);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, dp(8), 0, 0);
        tv.setVisibility(View.GONE);
        return tv;
    }

    private void setText(TextView tv, String text) {
        tv.setText(text);
        // Null or "" hides the label so it takes no space; any other text makes it visible.
        tv.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private int dp(float dp) {
        // Adding 0.5 rounds half up, e.g. 10 dp at density 1.5 gives 15.5, truncated to 15 px.
        return (int) (dp * mDensity + 0.5f);
    }
}
