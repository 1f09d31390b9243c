/*
 * Runs a login dialog with two tabs: phone plus SMS code, and account plus password. It also
 * offers quick registration, normal registration, a button that either contacts service or opens
 * password recovery, a "more" menu and a dropdown of saved accounts. Which tab is active is read
 * from underline_1's visibility and mirrored in isPhoneLoginShow and Passport.isLoginShowPhone, so
 * the next dialog opens on the same tab. realUser holds the unmasked account name that is actually
 * sent, while the field may show a masked phone. Every request is posted through NBHTTP to
 * PassportConst.SDK_HOST, and successful replies hand uid and token to Passport.addUser and then
 * loginSuccess.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportUserListData;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnItemClickListener only for the saved-account ListView that showUserList builds.
 */
public class PassportLoginNew extends BaseDialog implements AdapterView.OnItemClickListener {

    private static final String TAG = "PassportLoginNew";

    /**
     * The cast throws ClassCastException if a non-Activity Context is passed.
     */
    private Activity sContext = null;

    private ImageView imgBack;
    private ImageView imgBottom;
    private  Button btLogin;
    private EditText etUsername;
    private EditText etPassword;
    private TextView tv_reg;
    private TextView tv_q_reg;
    private TextView title1, title2;
    private View underline_1, underline_2;
    private View userView;
    private TextView tv_agreement;

    private LinearLayout ll_title1, ll_title2;
    private TextView tv_kf_or_more;
    private ImageView imgMore;

    //是否显示手机登录页
    private boolean isPhoneLoginShow = true;
    //当前选中 - 手机验证码登录控制变量
    private ImageView imgShow;
    /**
     * Used only by the phone-code tab: etPhone feeds both sendcode and smslogin, and etCode
     * receives focus when the countdown starts.
     */
    private EditText etPhone, etCode;
    private Button btGetCode;

    /**
     * Created in onCreate after initView; it receives only the what=200 message that a successful
     * sendcode reply posts, carrying "delay".
     */
    private Handler mHandler;

    //当前选中 - 账号密码登录控制变量
    private boolean isPasswordShow;
    /**
     * Flipped by imgBottom clicks and reset to false by the popup's touch interceptor and by
     * onItemClick.
     */
    private boolean isUsernameListShow;
    /**
     * Rebuilt from Passport.getUsers() on every showUserList call; it is always a LinkedList so
     * the adapter cast holds.
     */
    private List<PassportUserListData> mData = null;
    private PassportLoginUserListAdapter mAdapter = null;
    /**
     * Replaced with a new window each time showUserList runs; the adapter callbacks dismiss
     * whichever one was built last.
     */
    private PopupWindow usernameListPopWindow = null;

    //登录初始化触发来源，0：普通，1：一键登录，2：快速登录，
    private int from = 0;
    /**
     * When non-empty, initView prefills this name, stores it in realUser and forces the password
     * tab.
     */
    private String fromUser = "";

    /**
     * The name userLogin sends. The field may show NBUtils.hidePhone4's masked form, so this keeps
     * the real value. The username watcher overwrites it with the field text on every edit, and
     * code that sets the field must assign realUser afterwards.
     */
    private String realUser = "";
    

    /**
     * Takes the trigger source from the Passport singleton, which dismiss writes back on close.
     */
    public PassportLoginNew(Context context) {
        super(context);
        sContext = (Activity)context;
        this.from = Passport.getInstance().from;
    }

    /**
     * Uses an explicit trigger source and leaves fromUser empty, so the saved last user is
     * prefilled.
     */
    public PassportLoginNew(Context context, int from) {
        super(context);
        sContext = (Activity)context;
        this.from = from;
    }

    /**
     * Used when a specific account should be prefilled; a non-empty fromUser also selects the
     * password tab.
     */
    public PassportLoginNew(Context context, int from, String fromUser) {
        super(context);
        sContext = (Activity)context;
        this.from = from;
        this.fromUser = fromUser;
    }


    /**
     * setContentView must come before initView, because initView binds every widget with
     * findViewById against this layout, which is resolved by name through GetResourceIDUtils.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_login_new"));

        initView();

        // The no-argument Handler binds to the looper of the thread running onCreate. The HTTP
        // callback therefore only posts a Message here, and the button and timer work happens on
        // that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 200) {
                    int delay = message.getData().getInt("delay");

                    // The button is blocked for the length of the countdown so a second request
                    // can't be sent until onFinish restores it.
                    btGetCode.setClickable(false);
                    btGetCode.setEnabled(false);
                    etCode.requestFocus();

                    // The server's delay is in seconds and the timer works in milliseconds: a
                    // delay of 60 gives a 60000 ms timer that ticks once per second.
                    CountDownTimer timer = new CountDownTimer(delay * 1000, 1000) {
                        @Override
                        public void onTick(long l) {
                            // Remaining milliseconds are divided by 1000 with integer division, so
                            // 42600 ms left shows 42.
                            btGetCode.setText( "（"+ l / 1000 + "）秒后重试");
                        }

                        @Override
                        public void onFinish() {
                            // Restores clickability, label and enabled state together, undoing the
                            // three changes made when the countdown started.
                            btGetCode.setClickable(true);
                            btGetCode.setText("获取验证码");
                            btGetCode.setEnabled(true);
                        }
                    };
                    timer.start();
                }
            }
        };
    }

    /**
     * Binds the widgets, picks the starting tab and wires every click handler. The tab is set up
     * to three times, and only the last decision, at the isLoginShowPhone check, takes effect. The
     * username watcher is attached last, so the prefill above it leaves realUser unmasked.
     */
    private void initView() {
        tv_q_reg = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_q_reg"));
        tv_reg = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_reg"));
        tv_kf_or_more = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_kf_or_more"));

        ll_title1 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "ll_title1"));
        ll_title2 =  findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "ll_title2"));

        underline_1 =  findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "underline_1"));
        underline_2 =  findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "underline_2"));
        userView =  findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userView"));

        // Starting defaults only; both the fromUser branch and the isLoginShowPhone check below
        // overwrite these visibilities.
        ll_title2.setVisibility(View.GONE);

        underline_1.setVisibility(View.VISIBLE);

        etUsername = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_username"));
        etPassword = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_pwd"));

        // A phone-shaped name is shown masked by hidePhone4 while realUser keeps the full value,
        // for example a full number displayed with hidden digits but submitted in full.
        if (fromUser != null && !fromUser.equals("")){
            realUser = fromUser;
            etUsername.setText(NBUtils.isPhoneNumber(fromUser)? NBUtils.hidePhone4(fromUser): fromUser);
            ll_title1.setVisibility(View.GONE);
            ll_title2.setVisibility(View.VISIBLE);

            underline_1.setVisibility(View.GONE);
            underline_2.setVisibility(View.VISIBLE);
        }else {
            // With no fromUser, the most recent saved account from Passport is prefilled, masked
            // the same way if it is a phone number.
            String lastUser = Passport.getInstance().lastUser();
            realUser = lastUser;
            etUsername.setText(NBUtils.isPhoneNumber(lastUser)? NBUtils.hidePhone4(lastUser): lastUser);
            ll_title1.setVisibility(View.VISIBLE);
            ll_title2.setVisibility(View.GONE);

            underline_1.setVisibility(View.VISIBLE);
            underline_2.setVisibility(View.GONE);
        }

        tv_agreement =  findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_agreement"));
        // Passes the agreement view with its current layout text to Passport, which processes it
        // in place.
        Passport.getInstance().processingAgreementText(tv_agreement, tv_agreement.getText().toString());

        // This is the decision that sticks: the phone tab only when Passport last recorded it and
        // no fromUser was given. For example, fromUser "abc" always lands on the password tab.
        if (Passport.getInstance().isLoginShowPhone && (fromUser == null || fromUser.equals(""))){
            tv_kf_or_more.setText("联系客服");
            ll_title1.setVisibility(View.VISIBLE);
            ll_title2.setVisibility(View.GONE);

            underline_1.setVisibility(View.VISIBLE);
            underline_2.setVisibility(View.GONE);
        }else {
            tv_kf_or_more.setText("忘记密码");
            ll_title1.setVisibility(View.GONE);
            ll_title2.setVisibility(View.VISIBLE);

            underline_1.setVisibility(View.GONE);
            underline_2.setVisibility(View.VISIBLE);
        }
        // Reads the chosen tab back from underline_1 and stores it in both places, so
        // isPhoneLoginShow and Passport.isLoginShowPhone agree from the start.
        boolean visible = this.underline_1.getVisibility() == View.VISIBLE;
        isPhoneLoginShow = visible;
        Passport.getInstance().isLoginShowPhone = visible;

        //手机验证码登录 - 切换Tab
        title1 =  findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_title_1"));
        // Switches to the phone tab and relabels the shared button to contact service; the
        // button's handler reads isPhoneLoginShow at click time.
        title1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { //切换到手机验证码登录界面
                Passport.getInstance().isLoginShowPhone = true;
                isPhoneLoginShow = true;

                tv_kf_or_more.setText("联系客服");
                ll_title1.setVisibility(View.VISIBLE);
                ll_title2.setVisibility(View.GONE);

                underline_1.setVisibility(View.VISIBLE);
                underline_2.setVisibility(View.GONE);
            }
        });
        //账号密码登录 - 切换Tab
        title2 = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_title_2"));
        // Switches to the password tab and relabels the shared button to forgot password,
        // mirroring the phone-tab handler.
        title2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { //切换到账号密码登录界面
                Passport.getInstance().isLoginShowPhone = false;
                isPhoneLoginShow = false;

                tv_kf_or_more.setText("忘记密码");
                ll_title1.setVisibility(View.GONE);
                ll_title2.setVisibility(View.VISIBLE);

                underline_2.setVisibility(View.VISIBLE);
                underline_1.setVisibility(View.GONE);
            }
        });

        //一键注册
        tv_q_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//一键注册处理逻辑
                // When any account is already saved, quick registration asks for confirmation
                // first and qReg runs only on the confirm button; with none saved it runs at once.
                if (Passport.getInstance().getUsers().size() > 0){
                    PromptDialog promptDialog = new PromptDialog(sContext);
                    promptDialog.setPromptText("您已经有账号了，快速注册新的账号需要新创建角色，您确定要注册新账号吗？")
                            .setCancelText("取消")
                            .setDetermineText("确定")
                            .setViewWidth(290)
                            .setDialogClickListener(new PromptDialog.onLister() {
                                @Override
                                public void determineCallback() {
                                    qReg();
                                }
                                @Override
                                public void cancelCallback() {
                                }
                            }).show();

                }else {
                    qReg();
                }
            }
        }); // 一键注册

        //普通注册
        tv_reg.setOnClickListener(view -> Passport.getInstance().showRegView()); // 普通注册

        //联系客服 or 忘记密码
        tv_kf_or_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//联系客服 or 忘记密码处理逻辑
                // The same view acts as "contact service" on the phone tab and "forgot password"
                // on the password tab. Any exception from the service jump is logged.
                if (isPhoneLoginShow){ //客服处理逻辑
                    try {
                        NB.getInstance().JumpWechatKf(sContext);
                    } catch (Exception e) {
                        NBUtils.log(TAG, "客服跳转失败：" + e);
                    }
                }else { //忘记密码处理逻辑
                    Passport.getInstance().showRetrievePwdView();
                }
            }
        });

        //登录or验证码登录
        btLogin = findViewById(
                GetResourceIDUtils.getResourceId(sContext, "id", "btn_determine"));
        // A single button serves both tabs; loginClick decides at click time from
        // isPhoneLoginShow.
        btLogin.setOnClickListener(loginClick());

        //手机号登录
        etPhone = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_phone"));
        etCode = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_code"));
        btGetCode =  findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_get_code"));
        // Requests the SMS code for the phone field; the countdown starts only after the server
        // answers with code 200.
        btGetCode.setOnClickListener(btGetCodeClick());

        //返回图标
        imgBack = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack"));

        // Saved accounts, used here to decide whether the back and dropdown icons are shown.
        LinkedList<String> linkedList = Passport.getInstance().getUsers();

        // The back icon is hidden for source 0, and for source 2 when the saved list is empty. A
        // null list with source 2 leaves it visible.
        if (from == 0 || (from==2 && (linkedList != null && linkedList.size() == 0))){
            imgBack.setVisibility(View.INVISIBLE);
        }

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Source 1 returns to one-tap login and closes this dialog. Source 2 shows the
                // quick-login view without dismissing here. Other sources do nothing.
                if (from == 1){
                    Passport.getInstance().startOneLogin();
                    dismiss();
                }else if (from == 2){
                    Passport.getInstance().showSwiftLoginView();
                }
            }
        });
        //更多菜单点击事件
        imgMore = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgMore"));
        imgMore.setOnClickListener((v)->{
            showMenu();
        });


        //展开账号列表图标
        imgBottom = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBottom"));
        imgBottom.setOnClickListener(new View.OnClickListener() {
            @ Override
            public void onClick(View view) {
                // The flag and the arrow icon flip on each click, but showUserList runs in both
                // branches, so a new popup is built every time.
                if (isUsernameListShow) {
                    isUsernameListShow = false;
                    imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                } else {
                    isUsernameListShow = true;
                    imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_top")));
                }
                showUserList();
            }
        });

        // Hidden only for a non-null empty list; a null list leaves the dropdown icon visible.
        imgBottom.setVisibility( linkedList != null && linkedList.size() == 0 ? View.INVISIBLE : View.VISIBLE);

        //显示密码点击事件
        imgShow = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgShow"));
        imgShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between masked and plain password display, with the icon tracking
                // isPasswordShow.
                if (isPasswordShow) {
                    isPasswordShow = false;
                    imgShow.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_pwd_hide")));
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isPasswordShow = true;
                    imgShow.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_pwd_show")));
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after the display change; the
                // ternary yields length() in both cases, and 0 for an empty field.
                etPassword.setSelection(etPassword.length() > 0 ? etPassword.length() : 0);
            }
        });

        // Only afterTextChanged does work; it makes realUser equal to whatever the field now
        // shows, including a cleared field.
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                NBUtils.log("","etUsername beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                NBUtils.log("","etUsername onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                NBUtils.log("","etUsername afterTextChanged");
                realUser = etUsername.getText().toString();
            }
        });

    }

    /* 获取验证码 事件处理 */
    private View.OnClickListener btGetCodeClick() {
        // Each click sends one sendcode request with codetype "login". The phone text is trimmed
        // and not checked locally, so validation is left to the server reply.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = etPhone.getText().toString().trim();

                Map<String, String> params = new HashMap<>();
                params.put("codetype", "login");
                params.put("mobile", phone);
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                JSONObject data = response.optJSONObject("data");
                                // A reply without a "data" object is handled as a failure, so the
                                // user sees its msg or the 999 text.
                                if (data == null) {
                                    onFailed(response);
                                    return;
                                }
                                // code and msg come from the top level of the reply and delay from
                                // "data". A code other than 200 only shows msg and starts no
                                // countdown.
                                int code = response.optInt("code");
                                int delay = data.optInt("delay");
                                String msg = response.optString("msg");
                                if (code != 200) {
                                    ToastUtil.showShortToastCenter(msg);
                                } else {
                                    // message.what is the reply code, which is always 200 in this
                                    // branch, matching the only case the handler acts on.
                                    Message message = new Message();
                                    message.what = code;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("delay", delay);
                                    message.setData(bundle);
                                    mHandler.sendMessage(message);

                                    ToastUtil.showShortToastCenter(msg);
                                }
                            }

                            @Override
                            public void onFailed(JSONObject response) {
                                String msg = response.optString("msg");
                                // Code 999 gets a fixed retry text instead of the server msg; any
                                // other code shows msg as given.
                                msg = ( response.optInt("code") == 999 )?"获取验证码失败，请重试(999)":msg;
                                ToastUtil.showShortToastCenter(msg);
                            }
                        });
            }
        };
    }

    //登录处理
    private View.OnClickListener loginClick() {
        // Phone login reads its own fields. Password login sends realUser, not the field text,
        // together with the untrimmed password.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPhoneLoginShow){ //手机验证码登录
                    phoneLogin();
                }else {// 账号密码登录
                    String realPassword = etPassword.getText().toString();

                    userLogin(realUser, realPassword);
                }
            }
        };
    }

    /**
     * Shows the loading overlay and hides it in both callbacks before anything else. On success
     * the account is saved and the session started; code 404 leads to the register prompt.
     */
    private void userLogin(final String username, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        NBLoading.getInstance().setLabel("登录中...").show();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/login",
                NBHTTP.getCommonReqParams(params),
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        NBLoading.getInstance().hide();
                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            onFailed(response);
                            return;
                        }

                        //账号不存在，提示是否注册此账号
                        int c = response.optInt("code",999);
                        if (c == 404){
                            regNewUserPrompt(username);
                            return;
                        }

                        String uid = data.optString("uid");
                        String token = data.optString("token");
                        String mobile = data.optString("mobile_bind");

                        // The account is saved under the name that was submitted, which is
                        // realUser, before loginSuccess starts the session.
                        Passport.getInstance().addUser(username, token, uid);

                        Passport.getInstance().loginSuccess(uid, token, false, mobile);
                    }

                    @Override
                    public void onFailed(JSONObject data) {
                        NBLoading.getInstance().hide();

                        // onFailed checks 404 too, so the register prompt appears whether the
                        // server signals a missing account with or without a data object.
                        int code = data.optInt("code", 999);
                        String msg = data.optString("msg");

                        if (code == 404) {
                            regNewUserPrompt(username);
                            return;
                        }
                        // Same mapping as the code request: 999, or a missing code, gets the fixed
                        // retry text; otherwise the server msg is shown.
                        msg = ( code == 999)?"登录失败，请稍候再试(999)":msg;
                        ToastUtil.showShortToastCenter(msg);
                    }
                });
    }

    /**
     * Shows a two-button prompt naming the account the server reported missing; cancel does
     * nothing and leaves this dialog open.
     */
    private void regNewUserPrompt(String username){
        PromptDialog promptDialog = new PromptDialog(sContext);
        promptDialog.setPromptText("未找到“"+username+"”账号，是否要注册此账号")
                .setCancelText("取消")
                .setDetermineText("确定")
                .setViewWidth(290)
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void determineCallback() {
                        // The register view is prefilled with the name the prompt shows, not the
                        // field text, which may be a masked phone.
                        Passport.getInstance().showRegView(username);
                    }
                    @Override
                    public void cancelCallback() {
                    }
                }).show();
    }

    /**
     * Sends the phone number and SMS code as typed, without trimming, and turns the reply into a
     * saved account plus loginSuccess.
     */
    private void phoneLogin() {
        String phoneNumber = etPhone.getText().toString();
        String smsCode = etCode.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        params.put("smscode", smsCode);
        NBLoading.getInstance().setLabel("登录中...").show();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/smslogin",
                NBHTTP.getCommonReqParams(params),
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        NBLoading.getInstance().hide();

                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            onFailed(response);
                            return;
                        }

                        // Here msg is read from "data", while code comes from the top level of the
                        // reply.
                        String msg = data.optString("msg");
                        int code = response.optInt("code");
                        String uid = data.optString("uid");
                        String token = data.optString("token");
                        data.optString("password");
                        String username = data.optString("username");
                        String mobile = data.optString("mobile_bind");

                        // A code other than 200 ends the flow: only 406 shows its message, and
                        // other codes return with no feedback beyond the hidden overlay.
                        if (code != 200) {
                            if ( code == 406 ) ToastUtil.showShortToastCenter(msg);
                            return;
                        }
                        // An empty username saves the phone number itself as the account and then
                        // calls setUserToken for that number after loginSuccess. A non-empty
                        // username is saved as the account, and loginSuccess gets true as its
                        // third argument instead of false.
                        if ( username.equals("")){//手机验证码登录流程
                            Passport.getInstance().addUser(phoneNumber, token, uid);

                            Passport.getInstance().loginSuccess(uid, token, false, mobile);
                            Passport.getInstance().setUserToken(phoneNumber, token);
                            return;
                        }
                        //需要保存的账号数据
                        Passport.getInstance().addUser(username, token, uid);

                        Passport.getInstance().loginSuccess(uid, token, true, mobile);
                        return;
                    }

                    @Override
                    public void onFailed(JSONObject data) {
                        NBLoading.getInstance().hide();
                        String msg = data.optString("msg");
                        ToastUtil.showShortToastCenter(msg);
                    }
                });
    }

    //一键注册
    private void qReg(){

        NBLoading.getInstance().setLabel("快速注册中...").show();
        HashMap<String, String> params = new HashMap<>();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/register-quick",
                NBHTTP.getCommonReqParams(params),
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        NBLoading.getInstance().hide();
                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            onFailed(response);
                            return;
                        }

                        //需要保存的账号数据
                        String username = data.optString("username");
                        String password = data.optString("password");
                        String uid = data.optString("uid");
                        String token = data.optString("token");

                        // The generated account is saved before the optional save-account view, so
                        // it is stored even if that view is closed.
                        Passport.getInstance().addUser(username, token, uid);

                        NBUtils.log(TAG, "快速注册成功："+ uid);
                        String mobile = data.optString("mobile_bind");

                        // With IS_SAVE_ACCOUNT_IMAGE set, loginSuccess waits for the save-account
                        // view's dismissCallback and IS_NEW_REG stays true until then. Otherwise
                        // the session starts at once and the flag is cleared immediately.
                        if (ConstSDK.IS_SAVE_ACCOUNT_IMAGE){
                            ConstSDK.IS_NEW_REG = true;
                            Passport.getInstance().showSaveUserPwdView(username, password, new PassportSaveAccountImage.onLister() {
                                @Override
                                public void dismissCallback() {
                                    Passport.getInstance().loginSuccess(uid, token, true, mobile);//mobile可能为""
                                    ConstSDK.IS_NEW_REG = false;
                                }
                            });
                        }else {
                            Passport.getInstance().loginSuccess(uid, token, true, mobile);//mobile可能为""
                            ConstSDK.IS_NEW_REG = false;
                        }
                        // Runs in both branches right after the save view is requested, without
                        // waiting for its dismissCallback.
                        dismiss();
                    }

                    @Override
                    public void onFailed(JSONObject data) {
                        NBLoading.getInstance().hide();

                        int code = data.optInt("code");
                        // Codes 888 and 889 end silently, apart from the overlay already hidden.
                        if (code == 888 || code == 889) return;//不提示错误

                        String msg = data.optString("msg");
                        msg = ( code == 999 )?"注册失败，请稍候再试(999)":msg;
                        // 406 shows its message in a one-button dialog that must be acknowledged;
                        // any other code is a toast, with 999 replaced by the fixed text.
                        if ( code == 406 ) {
                            PromptDialog promptDialog = new PromptDialog(sContext);
                            promptDialog.setPromptText(msg)
                                    .setDetermineText("知道了")
                                    .setViewWidth(290)
                                    .setDialogClickListener(new PromptDialog.onLister() {
                                        @Override
                                        public void determineCallback() {
                                        }
                                        @Override
                                        public void cancelCallback() {
                                        }
                                    }).show();
                        }else {
                            ToastUtil.showShortToastCenter(msg);
                        }
                    }
                });
    }

    //点击更多展示的pop弹窗
    private void showMenu(){
        View view = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_menu_pop_item"), null, false);

        TextView tv_change_pwd = view.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_change_pwd"));
        TextView tv_parents_guardian = view.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_parents_guardian"));
        TextView tv_sdk_version = view.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_sdk_version"));
        tv_sdk_version.setText("v " + ConstNB.VERSION);

        // The last argument makes the popup focusable; the transparent drawable gives it a
        // background without drawing one.
        PopupWindow menuPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menuPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        menuPopWindow.setTouchable(true);
        menuPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets every touch continue to the popup's normal handling.
                return false;
            }
        });

        tv_change_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuPopWindow.dismiss();
                Passport.getInstance().showChangePwdView();
            }
        });

        tv_parents_guardian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu closes before the external page is opened. Any exception while building
                // or starting the VIEW intent, for example when nothing can handle the URL, is
                // caught and ignored.
                menuPopWindow.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(NB.getInstance().getParentUrl());
                    intent.setData(content_url);
                    sContext.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        // Anchored under the password tab's title, shifted 30 px right and 30 px up.
        menuPopWindow.showAsDropDown(title2, 30, -30);

    }

    //展示所有登录用户
    private void showUserList() {
        View view = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_username_list_pop"), null, false);

        usernameListPopWindow = new PopupWindow(view, NBUtils.dp2px(230), NBUtils.dp2px(120), true);
        usernameListPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        usernameListPopWindow.setTouchable(true);
        // Any touch reaching the popup resets the flag and arrow icon, then returns false so the
        // touch is still handled normally.
        usernameListPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isUsernameListShow = false;
                imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                return false;
            }
        });
        // The window is shown before its list gets an adapter; the rows appear once setAdapter
        // runs below.
        usernameListPopWindow.showAsDropDown(userView, 0, 0);

        ListView listView = view.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userLv"));

        LinkedList<String> linkedList = Passport.getInstance().getUsers();

        // One row per saved account, each carrying the close icon the adapter uses for deleting.
        mData = new LinkedList<>();
        for (String str : linkedList) {
            mData.add(new PassportUserListData(str, GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_close")));
        }

        mAdapter = new PassportLoginUserListAdapter((LinkedList<PassportUserListData>) mData, sContext, new PassportLoginUserListAdapter.PassportLoginUserListListener() {

            @Override
            public void selectedClick(String username, String usernameNickName) {
                // Shows the nickname when the adapter gives one, else the account name. realUser
                // is assigned after setText because the watcher has just replaced it with the
                // displayed text.
                etUsername.setText( usernameNickName.equals("")? username :usernameNickName);
                imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                usernameListPopWindow.dismiss();
                realUser = username;
            }

            @Override
            public void deleteOverClick() {
                // Runs after a deletion ends: the popup closes and the field falls back to
                // Passport's current last user, masked if it is a phone, with realUser set after
                // the watcher fires.
                usernameListPopWindow.dismiss();
                imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));

                String lastUser = Passport.getInstance().lastUser();
                etUsername.setText(NBUtils.isPhoneNumber(lastUser)? NBUtils.hidePhone4(lastUser): lastUser);
                realUser = lastUser;
            }

            @Override
            public void setUserNull() {
                // Reached when no account is left: both fields are cleared, so the watcher sets
                // realUser to "", and the back and dropdown icons are hidden.
                etUsername.setText("");
                etPassword.setText("");
                imgBack.setVisibility(View.INVISIBLE);
                imgBottom.setVisibility(View.INVISIBLE);

            }

        });

        listView.setAdapter(mAdapter);
        // Item clicks only clear the flag; choosing an account is done through the adapter's
        // selectedClick.
        listView.setOnItemClickListener(this);
        listView.setSelector(GetResourceIDUtils.getResourceId(sContext, "color", "nb_gray"));
        listView.setVerticalScrollBarEnabled(true);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        isUsernameListShow = false;
    }

    /**
     * Closes the dialog, then writes the trigger source and the tab shown by underline_1 back to
     * Passport, so the next dialog built with the one-argument constructor reopens the same way.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        Passport.getInstance().from = this.from;
        boolean visible = this.underline_1.getVisibility() == View.VISIBLE;
        isPhoneLoginShow = visible;
        Passport.getInstance().isLoginShowPhone = visible;
    }
}
