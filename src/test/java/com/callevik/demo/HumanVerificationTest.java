package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.belsano.helper.HumanVerification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Job 20: answers 887 (captcha), 888 (toast) and 889 (dialog) to a request of init, the channel's
 * /passport/user/udid-users, whose failure ends init with 101.
 */
public class HumanVerificationTest extends DemoRobolectric {

    private static final String PATH = "/passport/user/udid-users";

    @Before
    public void freshCaptcha() {
        // The captcha helper keeps the activity it was first started with.
        HumanVerification.gt3GeetestUtils = null;
    }

    private boolean captchaShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (text(d).contains("人机验证")) return true;
        }
        return false;
    }

    @Test
    public void captchaFieldsAreAddedAndTheRequestIsRetriedSigned() {
        server.settings.put("captcha", PATH);
        startAgreed();
        assertTrue(log().contains("初始化成功"));
        assertTrue(captchaShown());

        List<Map<String, String>> sent = server.received.get(PATH);
        assertEquals(2, sent.size());
        assertFalse(sent.get(0).containsKey("captcha_validate"));
        assertEquals(32, sent.get(1).get("captcha_validate").length());
        assertEquals(32, sent.get(1).get("captcha_seccode").length());
    }

    @Test
    public void aFailedCaptchaReportsTheFailure() {
        server.settings.put("captcha", PATH);
        server.settings.put("captcha_challenge", "0");
        startAgreed();
        assertTrue(log().contains("初始化失败"));
        assertTrue(captchaShown());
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
        startAndAgree();
        waitFor("889 dialog", () -> text(topDialog()).contains("当前账号存在异常，请联系客服"));
        Dialog dialog = topDialog();
        assertFalse(text(dialog).contains("取消"));
        assertFalse(log().contains("初始化"));

        tap(dialog, "btn_determine");  // 知道了
        assertTrue(log().contains("初始化失败"));
    }
}
