package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belsano.main.NBAuthentication;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The real-name check /user/login asks for at login. */
public class RealNameLoginTest extends DemoRobolectric {

    @Test
    public void mandatoryCheckOffersOnlySubmitAndContinuesOnceAccepted() {
        NBAuthentication auth = loginAsking("2");
        // In the mandatory kind both skip and close are hidden, so submitting is the only way
        // forward.
        assertEquals(View.GONE, auth.findViewById(id("btn_cancel")).getVisibility());
        assertEquals(View.GONE, auth.findViewById(id("go_Shutdown")).getVisibility());
        type(auth, "et_name", "张三");
        // A four-digit number is refused with a toast and the form stays open. The 18-character
        // number typed after it is accepted.
        type(auth, "et_number", "1234");
        tap(auth, "btn_determine");
        waitFor("refused", () -> "请填写真实的姓名和身份证号".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(auth.isShowing());
        type(auth, "et_number", "11010119900307123X");
        tap(auth, "btn_determine");
        waitFor("login", () -> log().contains("登录成功"));
        assertFalse(auth.isShowing());
        assertTrue(server.accounts.get("13812345678").realNamed);
    }

    @Test
    public void optionalCheckAsksBeforeSkippingTypedDataAndClosingContinues() {
        NBAuthentication auth = loginAsking("1");
        type(auth, "et_name", "张三");
        tap(auth, "btn_cancel");
        // Skipping after typing asks whether skip was tapped by mistake. Choosing btn_determine on
        // that prompt keeps the form open and the login waiting.
        assertTrue(text(topDialog()).contains("是否错点了跳过"));
        tap(topDialog(), "btn_determine");
        assertTrue(auth.isShowing());
        assertFalse(log().contains("登录成功"));

        // Closing goes on to login without sending the typed data, so /user/real-auth is never
        // called.
        tap(auth, "go_Shutdown");
        assertFalse(auth.isShowing());
        assertTrue(log().contains("登录成功"));
        assertEquals(0, server.requests("/user/real-auth"));
    }

    @Test
    public void optionalCheckSkippedEmptyContinuesAtOnce() {
        NBAuthentication auth = loginAsking("1");
        // With nothing typed, skip does not ask first.
        tap(auth, "btn_cancel");
        assertFalse(auth.isShowing());
        assertTrue(log().contains("登录成功"));
    }

    /** SMS login while /user/login asks for the real-name check of the given kind. */
    private NBAuthentication loginAsking(String kind) {
        server.settings.put("real_auth", kind);
        server.settings.put("ra_tips", "请先完成实名认证再进入游戏。");
        startAgreed();
        smsLogin("13812345678");
        waitFor("real-name form", () -> showing(NBAuthentication.class) != null);
        NBAuthentication auth = showing(NBAuthentication.class);
        assertTrue(text(auth).contains("请先完成实名认证再进入游戏。"));
        assertFalse(log().contains("登录成功"));
        return auth;
    }
}
