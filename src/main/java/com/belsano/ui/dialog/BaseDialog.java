/*
 * Dialog base that, once created, clears the window background and title, turns off back-key
 * cancelling and requests fullscreen; the three constructors only forward to Dialog.
 */
package com.belsano.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.belsano.helper.utils.GetResourceIDUtils;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate on the first show or create; requestWindowFeature only takes
        // effect before content is set, so subclasses should call setContentView after this super
        // call.
        initDialog();
    }

    private void initDialog(){
        //去除dialog边框白色背景
        getWindow().setBackgroundDrawableResource(GetResourceIDUtils.getResourceId(getContext(),"color","nb_transparent"));
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置不可以用back键取消
        setCancelable(false);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
