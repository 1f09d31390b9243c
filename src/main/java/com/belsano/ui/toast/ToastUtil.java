/*
 * Shows a short toast centred on screen using the application context; a call from another thread
 * is re-posted to the main looper, so only the main thread ever builds and shows the toast.
 */
package com.belsano.ui.toast;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.belsano.main.BELSANOApplication;

/**
 * Toast 工具类
 */
public class ToastUtil {

    /**
     * 屏幕居中显示短 Toast；非主线程调用时转到主线程显示
     */
    public static void showShortToastCenter(final String msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showShortToastCenter(msg);
                }
            });
            // Returns so the calling thread shows nothing; the posted call repeats the check and
            // falls through.
            return;
        }
        Toast toast = Toast.makeText(BELSANOApplication.getAppContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
