package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Answers 887 (captcha), 888 (toast) and 889 (dialog) to a request of init, the channel's
 * /passport/user/udid-users, whose failure ends init with 101.
 */
public class HumanVerificationTest extends DemoRobolectric {

    private static final String PATH = "/passport/user/udid-users";

    /** The latest captcha dialog shown, or null. */
    private Dialog captcha() {
        // Every dialog shown so far is scanned, and the last one containing 人机验证 is kept, so after
        // a restart the newer captcha wins over the earlier one.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (text(d).contains("人机验证")) found = d;
        }
        return found;
    }

    @Test
    public void captchaFieldsAreAddedAndTheRequestIsRetriedSigned() {
        server.settings.put("captcha", PATH);
        startAgreed();
        assertTrue(log().contains("初始化成功"));
        assertNotNull(captcha());

        List<Map<String, String>> sent = server.received.get(PATH);
        // The first send carries no captcha fields, and the second is the retry after the captcha
        // is passed.
        assertEquals(2, sent.size());
        assertFalse(sent.get(0).containsKey("captcha_validate"));
        // Only the length of each captcha field is checked, not its value.
        assertEquals(32, sent.get(1).get("captcha_validate").length());
        assertEquals(32, sent.get(1).get("captcha_seccode").length());
    }

    @Test
    public void aRestartedGameGetsTheCaptchaOverItsNewActivity() throws Exception {
        server.settings.put("captcha", PATH);
        startAgreed();
        restartDemo();
        waitFor("init", () -> log().contains("初始化成功"));
        // After restartDemo, activity is the new MainActivity, and the captcha dialog's context
        // must wrap that activity, not the one from before the restart.
        assertSame(activity, ((ContextWrapper) captcha().getContext()).getBaseContext());
    }

    @Test
    public void aFailedCaptchaReportsTheFailure() {
        server.settings.put("captcha", PATH);
        // With captcha_challenge at 0, init is expected to fail after the captcha, with PATH
        // requested once and no retry.
        server.settings.put("captcha_challenge", "0");
        startAgreed();
        assertTrue(log().contains("初始化失败"));
        assertNotNull(captcha());
        assertEquals(1, server.requests(PATH));
    }

    @Test
    public void code888ShowsTheMessageAsAToastAndFails() {
        server.settings.put("force888", PATH);
        startAgreed();
        assertTrue(log().contains("初始化失败"));
        assertEquals("操作过于频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void code889FailsWhenItsDialogIsClosed() {
        server.settings.put("force889", PATH);
        // This test uses startAndAgree rather than startAgreed, because init only ends once the
        // dialog is closed, so waiting for an init line here would time out.
        startAndAgree();
        waitFor("889 dialog", () -> text(topDialog()).contains("当前账号存在异常，请联系客服"));
        Dialog dialog = topDialog();
        assertFalse(text(dialog).contains("取消"));
        // No 初始化 line is logged while the 889 dialog is open, because init is held until it is
        // answered.
        assertFalse(log().contains("初始化"));

        tap(dialog, "btn_determine");  // 知道了
        assertTrue(log().contains("初始化失败"));
    }
}
