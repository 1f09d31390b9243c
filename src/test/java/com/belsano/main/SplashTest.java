package com.belsano.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.callevik.demo.DemoRobolectric;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The SDK's start screen (IS_SPLASH_SCREEN on): nb_splash over the game while init runs. */
public class SplashTest extends DemoRobolectric {

    private boolean splashSetting;

    @Before
    public void splashOn() {
        splashSetting = ConstSDK.IS_SPLASH_SCREEN;
        ConstSDK.IS_SPLASH_SCREEN = true;
    }

    @After
    public void splashAsSet() {
        ConstSDK.IS_SPLASH_SCREEN = splashSetting;
    }

    /** Agrees on the first start; init then shows the splash at once. */
    private Dialog agreeAndFindSplash() {
        startAndAgree();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (text(d).contains("正在启动，请稍候…")) return d;
        }
        throw new AssertionError("no splash");
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("NB").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void theSplashCoversTheGameUntilInitAfterClosesIt() {
        Dialog splash;
        synchronized (server) {  // the stand-in answers /game/check only after the splash is seen
            splash = agreeAndFindSplash();
            assertTrue(splash.isShowing());
        }

        waitFor("init", () -> log().contains("初始化成功"));
        assertFalse(splash.isShowing());
        assertTrue(logged("闪屏关闭"));
    }

    /** A new agreement version holds init before initAfter; the timer then closes the splash. */
    @Test
    public void theTimerClosesTheSplashTwoSecondsAfterTheCheck() {
        server.settings.put("agreement", "1");
        server.settings.put("agr_ver", "2");
        Dialog splash = agreeAndFindSplash();
        waitFor("agreement again", () -> text(topDialog()).contains("声明与条款"));
        assertTrue(splash.isShowing());

        waitFor("timer", () -> !splash.isShowing());
        assertTrue(logged("闪屏延时自动关闭"));
        assertFalse(log().contains("初始化成功"));
    }
}
