/*
 * Dialog that collects a name and an ID number for identity verification and reports button taps
 * to a listener. Callers set the texts, the listener and the mandatory mode before the dialog is
 * shown. onCreate then inflates the layout by resource name, wires the three buttons, applies
 * those values, and hides skip and close when verification is mandatory. The dialog does not check
 * or send the input itself; the listener reads it back through getNames and getNumbers.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.ui.dialog.BaseDialog;

public class NBAuthentication extends BaseDialog {


    private ImageView mClose;
    private Button mCommit, mSkip;
    /**
     * The Activity this dialog was built with; every resource lookup uses it.
     */
    private Activity sContext;
    private TextView msgText;
    private String msg, commitText, skipText;
    private EditText etName,etNumber;
    private onLister lister;
    /**
     * When true, onCreate hides both skip and close, leaving the commit button as the only control
     * that reaches the listener.
     */
    private boolean isMandatory = false;//是否强制实名

    public NBAuthentication(Context context,boolean isMandatory) {
        super(context);
        // The cast throws ClassCastException unless the context passed in is an Activity.
        sContext = (Activity) context;
        this.isMandatory = isMandatory;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views exist only after this runs, so before the dialog is created the view getters
        // return null and getNames or getNumbers fail.
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "nb_authentication"));
        msgText = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "authentication_msg"));
        etName = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_name"));
        etNumber = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_number"));
        mClose = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "go_Shutdown"));
        mClose.setOnClickListener(closeClick());
        mCommit = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_determine"));
        mCommit.setOnClickListener(commitClick());
        mSkip = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_cancel"));
        mSkip.setOnClickListener(skipClick());

        // The texts are copied only once, here, so calling a setter after the dialog has been
        // created does not change the buttons.
        mSkip.setText(skipText);
        mCommit.setText(commitText);

        // A null or empty message leaves the layout's own text in place.
        if (msg != null && !msg.equals("")) {
            msgText.setText(msg);
        }
        if (isMandatory) {
            mSkip.setVisibility(View.GONE);
            mClose.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener commitClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no listener has been set, a tap on this button does nothing, as with skip and
                // close.
                if (lister != null) {
                    lister.commitCallback();
                }
            }
        };
    }

    private View.OnClickListener skipClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lister != null) {
                    lister.skipCallback();
                }
            }
        };
    }

    private View.OnClickListener closeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lister != null) {
                    lister.closeCallback();
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only delegates, so back-key handling is whatever BaseDialog does.
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 提示文本
     */
    public NBAuthentication setMsgText(String msg) {
        this.msg = msg;
        return this;
    }

    /**
     * 跳过文本
     */
    public NBAuthentication setSkipText(String skipText) {
        this.skipText = skipText;
        return this;
    }

    /**
     * 提交文本
     */
    public NBAuthentication setCommitText(String commitText) {
        this.commitText = commitText;
        return this;
    }

    /**
     * 设置实名认证回调监听
     */
    public NBAuthentication setClickListener(onLister lister) {
        this.lister = lister;
        return this;
    }

    /**
     * 获取提示文本控件
     */
    public TextView getMsgTextView() {
        return msgText;
    }

    /**
     * 获取认证按钮
     */
    public Button getCommitBtnView() {
        return mCommit;
    }

    /**
     * 获取跳过按钮
     */
    public Button getSkipBtnView() {
        return mSkip;
    }

    /**
     * 获取关闭按钮
     */
    public ImageView getCloseImgView() {
        return mClose;
    }


    public interface onLister {
        void commitCallback();  // 实名认证

        void skipCallback();  //跳过实名认证

        void closeCallback();  //关闭实名认证

    }

    /**
     * 获取姓名
     */
    public String getNames() {
        // Returns the raw field text, which may be empty; trimming and validation are left to the
        // caller.
        return etName.getText().toString();
    }

    /**
     * 获取身份证
     */
    public String getNumbers() {
        return etNumber.getText().toString();
    }
}
