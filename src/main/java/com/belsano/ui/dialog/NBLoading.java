/*
 * Shows and hides one shared, non-cancellable spinning progress HUD with a label and a half-dimmed
 * background. Callers use getInstance, then init with a context and message, then show; setLabel
 * changes the text in place and hide dismisses it. All state is static, so each init replaces the
 * HUD and context for the whole process.
 */
package com.belsano.ui.dialog;

import android.app.Activity;
import android.content.Context;

import com.belsano.ui.progress.kaopiz.kprogresshud.KProgressHUD;

/**
 * Process-wide holder for one KProgressHUD. init dismisses the current HUD before it replaces the
 * HUD and context, and every method returns the same instance for chaining.
 */
public class NBLoading {
    private static NBLoading sInstance;
    private static KProgressHUD sHud;
    private static Context sContext;

    private NBLoading() {
    }

    public static NBLoading getInstance() {
        synchronized (NBLoading.class) {
            if (sInstance == null) {
                synchronized (NBLoading.class) {
                    if (sInstance == null) {
                        sInstance = new NBLoading();
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * Dismisses any HUD from an earlier init first, so at most one is live; sContext is kept for
     * the UI-thread fallback in hide.
     */
    public NBLoading init(Context context, String message) {
        hide();
        sContext = context;
        sHud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(message)
                .setDimAmount(0.5f)
                .setCancellable(false);
        return sInstance;
    }

    public NBLoading setLabel(String label) {
       if (sHud != null) {
            sHud.setLabel(label);
        }
        return sInstance;
    }

    public NBLoading show() {
        // Any exception from showing is swallowed, so this never throws and a failed show simply
        // leaves nothing visible.
        try {
            if (sHud != null) {
                sHud.show();
            }
        } catch (Exception e) {
        }

        return sInstance;
    }
    public NBLoading hide() {
        try {
            if (sHud != null) {
                sHud.dismiss();
            }

        } catch (Exception e) {

            // The cast needs sContext to be an Activity; if it is not, or init was never called,
            // the second catch absorbs the error and the HUD stays up.
            try {
                // 非UI线程调用失败时切换到UI线程关闭
                ((Activity) sContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sHud != null) {
                            sHud.dismiss();
                        }
                    }
                });

            } catch (Exception e2) {
            }
        }
        return sInstance;
    }

}
