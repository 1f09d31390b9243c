/*
 * Drives a game SDK from a test screen: each button makes one SDK call or report and appends a
 * line to an on-screen log. After the player accepts the agreement, initSDK registers one result
 * callback that dispatches SDK outcomes by numeric code. On init success that callback clicks the
 * login button. On login success it clicks the server, create-role, select-role, enter-game and
 * level-up buttons in that order, so those reports go out as one chain. Exit runs from the back
 * key or exit button through exitDemo to the SDK's exit result, which reports the role and ends
 * the process, while lifecycle and system callbacks are forwarded to the SDK singleton.
 */
package com.callevik.demo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.main.BELSANO;
import com.belsano.main.NBAG;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Views are looked up by resource name through GetResourceIDUtils rather than generated R
 * constants, so each name must match an id or layout in the app's resources.
 */
public class MainActivity extends Activity {

    /**
     * Assigned in onCreate before initialization can start; showLog and the copy and clear buttons
     * read it, so it must be set before any SDK result arrives.
     */
    public TextView mLogTextView;

    /**
     * Empty until a login result arrives; then holds that result's pfUid value, which is null if
     * the map lacks the key.
     */
    public String uid = "";

    /**
     * 初始化SDK
     */
    private void initSDK() {
        // Results for init, login, pay, logout and exit all come back through this single
        // callback, so registering it again on a later init replaces the handler for every flow.
        BELSANO.getInstance().init(this, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> map) {
                // Codes pair up by hundreds: 100/101 are logged as init success/failure, 200/201
                // login, 300/301 pay, 400/401 logout, and 500 exit; any other code is ignored.
                switch (code) {
                    case 100:
                        showLog("初始化成功：pfid=" + map.get("pfid"));

                        // callOnClick runs the login listener right away on this thread, so login
                        // starts without a tap; it does nothing if that listener is not registered
                        // yet.
                        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "loginButton")).callOnClick();//初始化成功后调用登录
                        break;
                    case 101:
                        showLog("初始化失败");
                        break;
                    case 200:
                        showLog("登录成功：" + map.toString());
                        uid = map.get("pfUid");

                        // Each callOnClick runs its listener to completion before the next, so the
                        // reports are submitted in the order select server, create role, select
                        // role, enter game, level up.
                        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "serverButton")).callOnClick();
                        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "createRoleButton")).callOnClick();
                        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "roleButton")).callOnClick();
                        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "enterGameButton")).callOnClick();
                        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "levelupButton")).callOnClick();

                        break;
                    case 201:
                        showLog("登录失败");
                        break;
                    case 300:
                        // The toast shows only the order id from the result map, while the log
                        // gets the whole map.
                        ToastUtil.showShortToastCenter("支付成功:" + map.get("cpOrderId"));
                        showLog("支付成功：" + map.toString());
                        break;
                    case 301:
                        ToastUtil.showShortToastCenter("支付失败");
                        showLog("支付失败：" + map.toString());
                        break;
                    case 400:
                        showLog("注销成功");
                        break;
                    case 401:
                        showLog("注销失败");
                        break;
                    case 500:
                        showLog("退出游戏");
                        // The exit report repeats the server and role values used by the select
                        // and create buttons, so it describes the same fixed test role.
                        Map<String, String> params = new HashMap<>();
                        params.put("serverId", "11");
                        params.put("serverName", "Android提审服");
                        params.put("roleId", "1100126");
                        params.put("roleName", "角色1100126");
                        params.put("roleLevel", "2");
                        params.put("roleCreateTime", "1479975742");
                        params.put("cpUid", "240");//cp自己账号ID
                        // This report is sent before finish(), because the finish() override below
                        // also calls BELSANO.finish().
                        BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.EXIT_GAME, params);
                        // finish() goes through the override below, which forwards to
                        // BELSANO.finish(), before System.exit ends the process.
                        MainActivity.this.finish();
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 显示试验日志
     *
     * @param log log
     */
    private void showLog(String log) {
        // Appends to the existing text with two newlines, so entries are separated by a blank
        // line.
        mLogTextView.setText(mLogTextView.getText() + log + "\n\n");

        // Example: 30 lines of 40 px give 1200 px; in an 800 px view the log scrolls to y=400 so
        // the last line sits at the bottom, while content shorter than the view is left
        // unscrolled.
        int offset = mLogTextView.getLineCount() * mLogTextView.getLineHeight();
        if (offset > mLogTextView.getHeight()) {
            mLogTextView.scrollTo(0, offset - mLogTextView.getHeight());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById lookups below, or they return
        // null.
        setContentView(GetResourceIDUtils.getResourceId(getApplicationContext(), "layout", "activity_main"));

        mLogTextView = findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "logTextView"));
        // Without a movement method the TextView would not scroll by touch once the log outgrows
        // it.
        mLogTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Initialization starts as soon as the layout and log view exist, because the result
        // callback writes to mLogTextView. On a first start it waits for the player's consent.
        BELSANO.getInstance().showAgreement(this, new NBAG.onLister() {
            @Override
            public void agreeCallback() {
                initSDK();
            }

            @Override
            public void refuseCallback() {
            }
        });

        //初始化
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "initButton")).setOnClickListener(v -> initSDK());

        //登录
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "loginButton")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLog("登录");
                BELSANO.getInstance().login();
            }
        });

        //选择服务器
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "serverButton")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting a server sends only the server id, server name and account id, no role
                // fields.
                Map<String, String> params = new HashMap<>();
                params.put("serverId", "11");
                params.put("serverName", "Android提审服");
                params.put("cpUid", "240");//cp自己账号ID
                showLog("选择服务器 ：" + params.toString());
                BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.SELECT_SERVER, params);
            }
        });

        //创建角色
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "createRoleButton")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create, select and enter all send the same fixed role fields and differ only in
                // the submit type.
                Map<String, String> params = new HashMap<>();
                params.put("roleId", "1100126");
                params.put("roleName", "角色1100126");
                params.put("roleLevel", "2");
                params.put("roleCreateTime", "1479975742");
                params.put("cpUid", "240");//cp自己账号ID
                showLog("创建角色 ：" + params.toString());
                BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.CREATE_ROLE, params);
            }
        });

        //选择角色
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "roleButton")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = new HashMap<>();
                params.put("roleId", "1100126");
                params.put("roleName", "角色1100126");
                params.put("roleLevel", "2");
                params.put("roleCreateTime", "1479975742");
                params.put("cpUid", "240");//cp自己账号ID
                showLog("选择角色 ：" + params.toString());
                BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.SELECT_ROLE, params);
            }
        });

        //进入游戏
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "enterGameButton")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = new HashMap<>();
                params.put("roleId", "1100126");
                params.put("roleName", "角色1100126");
                params.put("roleLevel", "2");
                params.put("roleCreateTime", "1479975742");
                params.put("cpUid", "240");//cp自己账号ID
                showLog("进入游戏 ：" + params.toString());
                BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, params);
            }
        });

        //角色升级
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "levelupButton")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Level-up sends only the role id and the new level, one above the level 2
                        // reported by the other role buttons.
                        Map<String, String> params = new HashMap<>();
                        params.put("roleId", "1100126");
                        params.put("roleLevel", "3");
                        showLog("角色升级 ：" + params.toString());
                        BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ROLE_LEVELUP, params);
                    }
                }
        );

        //支付
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "payButton")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the layout has no such field, the amount stays empty and the defaults below
                // apply.
                EditText etAmount = findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(),"id", "nb_pay_et"));
                String number = "";

                if (etAmount != null) {
                    number = etAmount.getText().toString();
                }

                // Example: empty input sets goodsId "123" with num 6, giving 600; input "5" gives
                // 500; input "abc" fails to parse, keeps num 6 and goodsId "abc", giving 600.
                int num = 6;
                if (number.equals("")) {
                    number = "123";
                } else {
                    try {
                        num = Integer.valueOf(number);
                    } catch (Exception e) {
                    }
                }

                int moneyNum = num * 100;
                NBPayInfo payInfo = new NBPayInfo();
                // Example: at 1234567890123 ms the id is "3002_1_2_1234567890_1100126"; whole
                // seconds are used, so two payments in the same second get the same id.
                payInfo.setCpOrderId("3002_1_2_" + System.currentTimeMillis() / 1000 + "_1100126");
                payInfo.setGoodsId(number);
                // Goods count, coin count and order amount all use the same moneyNum value.
                payInfo.setGoodsName(moneyNum + "灵石");
                payInfo.setGoodsDesc(moneyNum + "灵石只要" + moneyNum + "元人民币");
                payInfo.setGoodsNum(1);
                payInfo.setGoinNum(moneyNum);
                payInfo.setUnitName("灵石");
                payInfo.setOrderAmount(moneyNum);
                // cp透传参数
                payInfo.setCpExtra("1100126|androidtest-._%\nOnly °One~♡");
                showLog("支付参数 ：" + payInfo.toString());
                BELSANO.getInstance().pay(payInfo);
            }
        });

        //注销
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "logoutButton")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLog("注销");
                        BELSANO.getInstance().logout();
                    }
                }
        );

        //切换账号
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "switchAccountButton")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLog("切换账号");
                        BELSANO.getInstance().switchAccount();
                    }
                }
        );

        //清除日志
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "clearLog")).setOnClickListener(v -> mLogTextView.setText(""));

        //复制日志
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "copyLog")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception, such as a missing clipboard service, is swallowed, so no
                        // toast appears and the log is not copied.
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService
                                    (Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("simple text", mLogTextView.getText().toString());
                            clipboard.setPrimaryClip(clip);
                            ToastUtil.showShortToastCenter("复制成功");
                        } catch (Exception e) {
                        }
                    }
                }
        );

        //退出Demo
        findViewById(GetResourceIDUtils.getResourceId(getApplicationContext(), "id", "exitButton")).setOnClickListener(v -> exitDemo());
    }

    /**
     * 退出
     */
    private void exitDemo() {
        showLog("退出游戏");
        // When isExitGame() is true the SDK's exit call runs at once; otherwise the demo's own
        // confirmation dialog asks first.
        if (BELSANO.getInstance().isExitGame()) {
            BELSANO.getInstance().exit();
        } else {
            new PromptDialog(MainActivity.this)
                    .setTitleText("退出提示")
                    .setPromptText("确认要退出此游戏Demo吗?")
                    .setViewWidth(290)
                    .setDetermineText("确定")
                    .setCancelText("取消")
                    .setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void determineCallback() {
                            // Confirming leads to the exit result code 500 in initSDK's callback,
                            // which reports the role and ends the process; cancel leaves
                            // everything as it was.
                            BELSANO.getInstance().exit();
                        }

                        @Override
                        public void cancelCallback() {
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitDemo();
            // Returning true consumes the back key, so the default behavior of finishing the
            // activity does not run and exit always goes through exitDemo.
            return true;
        }
        // Other keys, such as volume, keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each lifecycle and system callback from here on calls the superclass first and then forwards
     * the same arguments to BELSANO.
     */
    @Override
    public void onStart() {
        super.onStart();
        BELSANO.getInstance().onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        BELSANO.getInstance().onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
        BELSANO.getInstance().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BELSANO.getInstance().onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        BELSANO.getInstance().onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BELSANO.getInstance().onDestroy();
    }

    @Override
    public void finish() {
        // BELSANO.finish() runs after the activity is marked finishing, on every path that calls
        // finish(), including the exit result.
        super.finish();
        BELSANO.getInstance().finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BELSANO.getInstance().onNewIntent(intent);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        BELSANO.getInstance().onAttachedToWindow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK receives every activity result, including request codes it did not start, and
        // must ignore codes that are not its own.
        BELSANO.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for configuration changes the activity is declared to handle;
        // other changes recreate the activity instead.
        BELSANO.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BELSANO.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BELSANO.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults line up by index, as delivered by the platform.
        BELSANO.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
