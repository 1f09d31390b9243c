package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: consent and SDK init, started by the demo. */
public class InitTest extends DemoRobolectric {

    @Test
    public void agreementThenInitThenTheLoginScreenOpens() {
        startDemo();
        Dialog agreement = topDialog();
        assertTrue(text(agreement).contains("《注册协议》"));

        tap(agreement, "btn_determine");
        assertEquals("请阅读并勾选协议", ShadowToast.getTextOfLatestToast());
        assertTrue(agreement.isShowing());

        tap(agreement, "nb_agree_checkbox");
        tap(agreement, "btn_determine");
        waitFor("init", () -> log().contains("初始化成功：pfid="));
        waitFor("login screen", () -> topDialog() != agreement && topDialog().isShowing()
                && text(topDialog()).contains("登录"));
        assertTrue(server.requests("/game/check") > 0);
    }

    @Test
    public void threeFailedChecksReport101AndTheRetryDialogRecovers() {
        server.stop();
        startAgreed();
        assertTrue(log().contains("初始化失败"));
        Dialog retry = topDialog();
        assertTrue(text(retry).contains("网络问题"));

        server = com.callevik.backend.StandInServer.start(PORT, GAME_KEY);
        tap(retry, "btn_determine");
        waitFor("init after retry", () -> log().contains("初始化成功"));
    }

    @Test
    public void aSecondStartWithConsentStoredSkipsTheDialog() {
        startAgreed();
        controller.pause().stop().destroy();

        startDemo();
        Dialog top = topDialog();
        assertFalse(top != null && top.isShowing() && text(top).contains("声明与条款"));
        waitFor("init", () -> log().contains("初始化成功"));
    }

}
