package com.callevik.demo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.belsano.main.PassportAutoLogin;
import com.belsano.main.PassportLoginNew;
import com.belsano.main.PassportSwitchLogin;
import com.callevik.backend.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Properties;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the demo the way the player does, against the back-end stand-in on the port the demo's
 * settings name. The SDK keeps its singletons in statics that outlive a test, so each test
 * starts from fresh ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DemoRobolectric {
    protected static final Properties SETTINGS = settings();
    protected static final String GAME_KEY = SETTINGS.getProperty("NB_GAME_KEY");
    protected static final int PORT = Integer.parseInt(SETTINGS.getProperty("API_HOST").replaceAll(".*:", ""));
    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshSdk() throws Exception {
        server = StandInServer.start(PORT, GAME_KEY);
        server.reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e3a0c1d9b7f2a64");
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        for (String name : new String[]{"BELSANO", "NB", "NBAG", "Passport", "NBHTTP", "NBFloatView"}) {
            resetStatic("com.belsano.main." + name, "sInstance");
        }
        resetStatic("com.belsano.main.PassportLeftPop", "leftPop");
        resetStatic("com.belsano.ui.dialog.NBLoading", "sInstance");
    }

    @After
    public void closeDemo() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static Properties settings() {
        Properties p = new Properties();
        try (InputStream in = DemoRobolectric.class.getResourceAsStream("/META-INF/belsano.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private static void resetStatic(String className, String field) throws Exception {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            // not every class keeps one
        }
    }

    /** Starts the demo; with consent stored the SDK starts initializing at once. */
    protected MainActivity startDemo() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the demo and agrees to the terms: the SDK runs init, then the demo's chained login. */
    protected MainActivity startAgreed() {
        startAndAgree();
        waitFor("init", () -> log().contains("初始化成功") || log().contains("初始化失败"));
        return activity;
    }

    /** Starts the demo and agrees to the terms, without waiting for init to end. */
    protected MainActivity startAndAgree() {
        startDemo();
        Dialog agreement = topDialog();
        if (agreement != null && agreement.isShowing() && text(agreement).contains("声明与条款")) {
            tap(agreement, "nb_agree_checkbox");
            tap(agreement, "btn_determine");
        }
        return activity;
    }

    protected String log() {
        return activity.mLogTextView.getText().toString();
    }

    protected int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    protected void tap(String idName) {
        activity.findViewById(id(idName)).performClick();
        idle();
    }

    protected void tap(Dialog dialog, String idName) {
        View v = dialog.findViewById(id(idName));
        if (v == null) fail("no view " + idName + " in " + dialog);
        v.performClick();
        idle();
    }

    protected void type(Dialog dialog, String idName, String text) {
        ((TextView) dialog.findViewById(id(idName))).setText(text);
    }

    protected Dialog topDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** All the texts the dialog shows, joined. */
    protected static String text(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the stand-in answer and the main looper run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /** Waits for the login screen the demo's chained login opens. */
    protected Dialog loginScreen() {
        waitFor("login screen", () -> topDialog() != null && topDialog().isShowing()
                && text(topDialog()).contains("账号登录"));
        return topDialog();
    }

    /** Registers an account through the login screen's 注册 (the result is left to the caller). */
    protected void register(String name, String password) {
        tap(loginScreen(), "tv_reg");
        Dialog reg = topDialog();
        type(reg, "et_username", name);
        type(reg, "et_pwd", password);
        tap(reg, "btn_reg_login");
    }

    /** Starts the demo, agrees, registers an account and waits for the demo's 登录成功. */
    protected void startLoggedIn(String name) {
        startAgreed();
        register(name, "secret123");
        waitFor("login", () -> log().contains("登录成功"));
    }

    /**
     * Runs what with System.exit trapped, so the exit does not end the test JVM: returns the status
     * asked for, or null when nothing asked to exit.
     */
    protected static Integer exitStatusOf(Runnable what) {
        Integer[] status = {null};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("System.exit(" + s + ")");
            }
        });
        try {
            what.run();
        } catch (RuntimeException e) {
            if (status[0] == null) throw e;
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }

    /** The latest shown dialog of the given class that is still showing, or null. */
    protected static <T extends Dialog> T showing(Class<T> type) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) return type.cast(shown.get(i));
        }
        return null;
    }

    /** Ends the demo and starts it again on fresh SDK singletons, as a new process would; stored preferences and the stand-in's state are kept. */
    protected MainActivity restartDemo() throws Exception {
        closeDemo();
        resetSingletons();
        return startDemo();
    }

    /** Logs in on the login dialog's phone tab with the code the stand-in sends to the phone. */
    protected void smsLogin(String phone) {
        waitFor("login dialog", () -> showing(PassportLoginNew.class) != null);
        Dialog login = showing(PassportLoginNew.class);
        tap(login, "tv_title_1");
        type(login, "et_phone", phone);
        tap(login, "et_get_code");
        waitFor("code", () -> server.smsCodes.containsKey(phone));
        type(login, "et_code", server.smsCodes.get(phone));
        tap(login, "btn_determine");
    }

    /** Logs in by SMS with that phone, restarts the demo and opens the switch dialog from the auto login. */
    protected PassportSwitchLogin switchAfterSmsLogin(String phone) throws Exception {
        smsLogin(phone);
        waitFor("login", () -> log().contains("登录成功"));
        restartDemo();
        waitFor("auto login", () -> showing(PassportAutoLogin.class) != null);
        tap(showing(PassportAutoLogin.class), "switchUsername");
        return showing(PassportSwitchLogin.class);
    }

    /** Puts an account into the stand-in, as if it had been registered before. */
    protected StandInServer.Account account(String name, String password, String mobile) {
        StandInServer.Account a = new StandInServer.Account();
        a.name = name;
        a.password = password;
        a.mobile = mobile;
        a.uid = String.valueOf(20001 + server.accounts.size());
        a.token = "token-of-" + name;
        server.accounts.put(name, a);
        return a;
    }
}
