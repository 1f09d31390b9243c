/*
 * Keeps one floating ball per Activity, added on top of that Activity's content view, and reports
 * clicks, show, hide and close to a single FloatListener. initShow builds the view once, and
 * display, hide and the red-dot calls do nothing until it has run. Each time the normal image is
 * shown, a task is posted on the main looper to swap in the translucent image after a delay; hide,
 * close and the next showing cancel it. close removes the view and releases the singleton, so the
 * next getInstance creates a fresh one.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belsano.helper.utils.NBUtils;
import com.nbbumptech.glide.Glide;

/**
 * 悬浮球：登录后显示在游戏界面左侧，点击打开侧边栏；右上角红点提示新消息。
 * 空闲几秒后换成半透明图片，再次显示或点击时恢复。
 */
public class NBFloatView {
    /**
     * Idle time in milliseconds before the translucent image replaces the normal one.
     */
    private static final long TRANSLUCENT_DELAY = 3000;
    /**
     * The one live instance, bound to the Activity it was created with.
     */
    private static NBFloatView sInstance;

    private final Activity mActivity;
    /**
     * Bound to the main looper, so the delayed image swap always runs on the UI thread whoever
     * schedules it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FrameLayout mBall;
    private ImageView mImage;
    private View mRedDot;
    private FloatListener mListener;
    private String mImageUrl;
    private String mTranslucentUrl;

    private final Runnable mToTranslucent = new Runnable() {
        @Override
        public void run() {
            loadImage(mTranslucentUrl);
        }
    };

    public interface FloatListener {
        void onClose();

        void onClick();

        void onHide();

        void onShow();
    }

    private NBFloatView(Context context) {
        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        mActivity = (Activity) context;
    }

    /**
     * 单例；换了 Activity 时关闭旧的悬浮球，绑定到新的 Activity
     */
    public static synchronized NBFloatView getInstance(Context context) {
        // Identity comparison: a different context closes the old instance, which removes its
        // view, calls onClose and clears sInstance, so the next check builds a new instance for
        // the new context.
        if (sInstance != null && sInstance.mActivity != context) {
            sInstance.close();
        }
        if (sInstance == null) {
            sInstance = new NBFloatView(context);
        }
        return sInstance;
    }

    /**
     * 在 Activity 内容层左侧加入悬浮球并显示
     */
    public void initShow(String imageUrl, String translucentUrl) {
        mImageUrl = imageUrl;
        mTranslucentUrl = translucentUrl;
        // The view tree is built only on the first call; later calls just replace the URLs, make
        // the ball visible and restart the idle timer.
        if (mBall == null) {
            int size = NBUtils.dp2px(48);
            int dotSize = NBUtils.dp2px(10);
            mBall = new FrameLayout(mActivity);

            mImage = new ImageView(mActivity);
            mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click restores the normal image and restarts the idle timer before the
                    // listener is told.
                    showNormalImage();
                    if (mListener != null) {
                        mListener.onClick();
                    }
                }
            });
            mBall.addView(mImage, new FrameLayout.LayoutParams(size, size));

            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            mRedDot = new View(mActivity);
            mRedDot.setBackground(dot);
            mRedDot.setVisibility(View.GONE);
            // The red dot starts hidden and sits at the top-right corner over the image;
            // showRedDot and hideRedDot toggle it.
            mBall.addView(mRedDot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.RIGHT));

            // The content view is a FrameLayout, which is why FrameLayout params with a gravity
            // place the ball at the left edge, centered vertically.
            ViewGroup content = mActivity.findViewById(android.R.id.content);
            content.addView(mBall, new FrameLayout.LayoutParams(size, size, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        }
        mBall.setVisibility(View.VISIBLE);
        showNormalImage();
    }

    public void setListener(FloatListener listener) {
        mListener = listener;
    }

    public void display() {
        // mBall is null before initShow and after close, so display does nothing then.
        if (mBall == null) {
            return;
        }
        mBall.setVisibility(View.VISIBLE);
        showNormalImage();
        if (mListener != null) {
            mListener.onShow();
        }
    }

    public void hide() {
        if (mBall == null) {
            return;
        }
        // Cancels the pending swap so no image is loaded into the ball while it is hidden.
        mHandler.removeCallbacks(mToTranslucent);
        mBall.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.onHide();
        }
    }

    /**
     * 移除悬浮球并释放单例
     */
    public void close() {
        mHandler.removeCallbacks(mToTranslucent);
        if (mBall != null && mBall.getParent() != null) {
            ((ViewGroup) mBall.getParent()).removeView(mBall);
        }
        // With mBall null, display and hide become no-ops until initShow builds a new view.
        mBall = null;
        if (mListener != null) {
            // The listener is told once and then dropped, so a second close does not call onClose
            // again.
            mListener.onClose();
            mListener = null;
        }
        // The singleton is cleared only if it still refers to this instance.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    public static void showRedDot() {
        if (sInstance != null && sInstance.mRedDot != null) {
            sInstance.mRedDot.setVisibility(View.VISIBLE);
        }
    }

    public static void hideRedDot() {
        if (sInstance != null && sInstance.mRedDot != null) {
            sInstance.mRedDot.setVisibility(View.GONE);
        }
    }

    private void showNormalImage() {
        mHandler.removeCallbacks(mToTranslucent);
        loadImage(mImageUrl);
        // Without a translucent URL, no swap is scheduled and the ball keeps its normal image.
        if (mTranslucentUrl != null && !mTranslucentUrl.equals("")) {
            mHandler.postDelayed(mToTranslucent, TRANSLUCENT_DELAY);
        }
    }

    private void loadImage(String url) {
        // A missing image view or a null or empty URL skips the load and leaves the current
        // picture; Glide.with(mActivity) ties the request to the Activity's lifecycle.
        if (mImage != null && url != null && !url.equals("")) {
            Glide.with(mActivity).load(url).into(mImage);
        }
    }
}
