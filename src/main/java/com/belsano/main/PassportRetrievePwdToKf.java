/*
 * Shows a recovery screen whose one button calls NB.getInstance().JumpWechatKf with the host
 * Activity, while the back image or the back key returns to the login view through Passport.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.BaseDialog;

/**
 * 找回密码跳转客服界面
 */
public class PassportRetrievePwdToKf extends BaseDialog {

    private static final String TAG = "PassportRetrievePwdToKf";
    /**
     * Kept as an Activity so that JumpWechatKf receives an Activity rather than a plain Context.
     */
    private Activity sContext;

    /**
     * The context must be an Activity, or the cast throws. It is kept for the
     * customer-service jump.
     */
    public PassportRetrievePwdToKf(Context mContext) {
        super(mContext);
        sContext = (Activity) mContext;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen by name through GetResourceIDUtils; it must contain views named
        // imgBack and btn_kf for the two listeners below.
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_retrieve_pwd_to_kf"));
        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Passport.getInstance().showLoginNewView();
            }
        });

        findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_kf")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any exception from the jump is logged, and the dialog stays open so the
                    // button can be tapped again.
                    NB.getInstance().JumpWechatKf(sContext);
                } catch (Exception e) {
                    NBUtils.log(TAG, "客服跳转失败：" + e);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns to login, then still lets the superclass handle the key.
            Passport.getInstance().showLoginNewView();
        }
        return super.onKeyDown(keyCode, event);
    }
}
