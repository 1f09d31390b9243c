/*
 * Builds a fullscreen, non-cancellable confirm dialog with an optional title, a scrollable
 * message, an optional cancel button and an optional agreement checkbox that gates the confirm
 * button. Callers chain the setters on a new instance and then call show; onCreate, which runs on
 * that first show, reads those fields to inflate the layout by resource name, apply text and
 * sizes, and wire the buttons to the onLister callbacks. Setters called after that first creation
 * do not touch the built views, and the get...View accessors return null until then.
 */
package com.belsano.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;

public class PromptDialog extends Dialog {

    private Button btn_cancel;
    private Button btn_determine;
    private TextView tv_title;
    private TextView tv_prompt_content;
    private PromptDialog promptDialog;
    private String titleText;
    private String promptText;
    private String cancelText;
    private String determineText;
    private View view_dividing_line;
    private int width;
    private int height;
    private Activity activity;
    private onLister lister;
    /**
     * When false, button clicks only run the callbacks and the caller must dismiss the dialog
     * itself.
     */
    private boolean mAutoDismiss = true;
    private boolean isOpenCheckbox= false;
    private CheckBox nb_agree_checkbox;
    private LinearLayout.LayoutParams linearParams= null;
    /**
     * Taken from the system resources, not the activity, and used by dp2px to turn dp sizes into
     * pixels.
     */
    private float density = Resources.getSystem().getDisplayMetrics().density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0/3.0）

    public PromptDialog(Context context) {
        super(context);
        // The context must be an Activity or this cast throws; the activity is used for every
        // resource-name lookup.
        activity = (Activity) context;
        promptDialog=this;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();
        // initDialog runs first because requestWindowFeature only works before content is set;
        // initView then needs the inflated layout, and initData needs the views it found.
        setContentView(getResourceId(activity,"layout", "nb_prompt_dialog"));
        initView();
        initData();
    }

    private void initDialog(){
        //去除dialog边框白色背景
        getWindow().setBackgroundDrawableResource(GetResourceIDUtils.getResourceId(activity,"color","nb_transparent"));
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置不可以用back键取消
        setCancelable(false);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 设置点击按钮后是否自动关闭弹窗
     */
    public PromptDialog setAutoDismiss(boolean mAutoDismiss) {
        this.mAutoDismiss = mAutoDismiss;
        return this;
    }

    /**
     * 设置标题
     */
    public PromptDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    /**
     * 设置提示文本
     */
    public PromptDialog setPromptText(String promptText) {
        this.promptText = promptText;
        return this;
    }

    /**
     *  设置取消按钮文本
     */
    public PromptDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    /**
     * 设置确定按钮文本
     */
    public PromptDialog setDetermineText(String determineText) {
        this.determineText = determineText;
        return this;
    }

    /**
     * 设置弹窗宽度
     */
    public PromptDialog setViewWidth(int width) {
        this.width = width;
        return this;
    }

    /**
     * 设置弹窗高度
     */
    public PromptDialog setViewHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * 设置事件
     */
    public PromptDialog setDialogClickListener(onLister lister) {
        this.lister = lister;
        return this;
    }

    /**
     * 获取标题组件
     */
    public TextView getTitleView(){
        return tv_title;
    }

    /**
     * 获取消息内容组件
     */
    public TextView getPromptContentView(){
        return tv_prompt_content;
    }

    /**
     * 获取取消按钮组件
     */
    public Button getCancelBtnView(){
        return btn_cancel;
    }

    /**
     * 获取确定按钮组件
     */
    public Button getDetermineBtnView(){
        return btn_determine;
    }

    /**
     * 获取复选框按钮组件
     */
    public CheckBox getCheckboxBtnView(){
        return nb_agree_checkbox;
    }

    /**
     * 是否打开复选框
     */
    public PromptDialog setCheckboxOpen(boolean openCheckbox) {
        isOpenCheckbox = openCheckbox;
        return this;
    }

    /**
     * 初始化组件
     */
    protected void initView() {
        tv_title=findViewById(getResourceId(activity,"id", "tv_title"));
        view_dividing_line=findViewById(getResourceId(activity,"id", "view_dividing_line"));
        tv_prompt_content=findViewById(getResourceId(activity,"id", "tv_prompt_content"));
        btn_cancel=findViewById(getResourceId(activity,"id", "btn_cancel"));
        btn_determine=findViewById(getResourceId(activity,"id", "btn_determine"));
        nb_agree_checkbox=findViewById(getResourceId(activity,"id", "nb_agree_checkbox"));

        // Visibility follows isOpenCheckbox as set before creation, and the box always starts
        // unchecked.
        nb_agree_checkbox.setVisibility(isOpenCheckbox?View.VISIBLE:View.GONE);
        nb_agree_checkbox.setChecked(false);
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        linearParams = (LinearLayout.LayoutParams)  tv_prompt_content.getLayoutParams();
        tv_prompt_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_prompt_content.setLayoutParams(linearParams);
        // A height of 0, the default, leaves the message at wrap-content; otherwise the dp value
        // is converted, e.g. 200 dp at density 2.0 gives 400 px.
        if (height!=0){
            linearParams.height = dp2px(height);
        }else{
            linearParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        try {
            // The window width defaults to 320 dp, which is 640 px at density 2.0 (320*2.0+0.5
            // truncated); failures here are ignored and leave the default window size.
            promptDialog.getWindow().setLayout(width!=0?dp2px(width):dp2px(320),ViewGroup.LayoutParams.WRAP_CONTENT);
        }catch (Exception e){

        }
        // A null or empty title hides both the title and its divider line, while an empty message
        // or confirm text keeps whatever the layout already shows.
        if ((titleText !=null && !titleText .equals(""))){
            tv_title.setText(titleText);
        }else{
            tv_title.setVisibility(View.GONE);
            view_dividing_line.setVisibility(View.GONE);
        }

        if ((promptText !=null && !promptText.equals(""))){
            tv_prompt_content.setText(promptText);
        }

        if ((determineText !=null && !determineText.equals(""))){
            btn_determine.setText(determineText);
        }

        // An empty cancel text hides the cancel button, leaving a single-button dialog.
        if ((cancelText !=null && !cancelText.equals(""))){
            btn_cancel.setText(cancelText);
        }else{
            btn_cancel.setVisibility(View.GONE);
        }

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lister!=null){
                    lister.cancelCallback();
                }
                autoDismiss();

            }
        });
        btn_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpenCheckbox){ // 有check  要判断是否同意
                    // With the checkbox shown, an unchecked box blocks both the callback and the
                    // dismissal; only a toast appears and the dialog stays open.
                    if (nb_agree_checkbox!=null&&nb_agree_checkbox.isChecked()){
                        if (lister!=null){
                            lister.determineCallback();
                        }
                        autoDismiss();
                    }else{
                        Toast.makeText(getContext(),"请阅读并勾选协议",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    if (lister!=null){
                        lister.determineCallback();
                    }
                    autoDismiss();
                }

            }
        });

    }

    @Override
    public void show() {
        super.show();
        /*
         * 设置高度
         */
        if (tv_prompt_content.getText().length()>150){
            linearParams.height=dp2px(130);
            NBUtils.setMargins(findViewById(getResourceId(activity,"id", "llBtn")),10,0,10,10);
        }
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }


    /**
     * Callback pair fired by the cancel and confirm buttons, each one before the optional
     * auto-dismiss.
     */
    public interface onLister{
        void cancelCallback();
        void determineCallback();
    }
    /**
     * Called after each button callback, so the callback runs while the dialog is still showing.
     */
    public void autoDismiss() {
        if (mAutoDismiss) {
            dismiss();
        }

    }
    private int dp2px(float dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating: 1.5 dp at density 1.5 is
        // 2.25, plus 0.5 gives 2.75, which truncates to 2.
        return  (int) (dp * density + 0.5f);
    }

    private float px2dp( int px) {
        return  (px / density);
    }

    /**
     * 获取id
     */
    private int getResourceId(Context ctx, String className, String idName) {
        // Returns 0 when the resource name is not found in the app package or the lookup throws.
        int id = 0;
        try {
            id = ctx.getResources().getIdentifier(idName, className, ctx.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 判断当前是否是横屏
     */
    private boolean isLandscape(Context ctx) {
        // Starts true, so only an explicit portrait orientation yields false; any other value, or
        // a failed lookup, counts as landscape.
        boolean isLandscape = true;
        try {
            Configuration cfg = ctx.getResources().getConfiguration();
            if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
                isLandscape = false;
            }
        } catch (Exception e) {
        }
        return isLandscape;
    }
}
