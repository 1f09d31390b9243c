package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.belsano.main.PassportLoginNew;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** SMS login on the login dialog's phone tab. */
public class SmsLoginTest extends DemoRobolectric {

    @Test
    public void codeCountsDownThenTheCodeLogsIn() {
        String uid = account("player1", "secret1", "13812345678").uid;
        // Setting sms_delay to 3 starts the countdown at three seconds, so its label can be
        // checked at each step.
        server.settings.put("sms_delay", "3");
        startAgreed();
        PassportLoginNew login = showing(PassportLoginNew.class);
        type(login, "et_phone", "13812345678");
        tap(login, "et_get_code");
        Button getCode = login.findViewById(id("et_get_code"));
        waitFor("countdown", () -> !getCode.isEnabled());
        assertEquals("（3）秒后重试", getCode.getText().toString());
        // idleFor advances the clock. After one second the label reads 2, and after three more
        // seconds the countdown has ended and the button is enabled again.
        idleFor(1000);
        assertEquals("（2）秒后重试", getCode.getText().toString());
        idleFor(3000);
        assertTrue(getCode.isEnabled());

        type(login, "et_code", server.smsCodes.get("13812345678"));
        tap(login, "btn_determine");
        waitFor("login", () -> log().contains("登录成功"));
        assertFalse(login.isShowing());
        // activity.uid must match the uid of the account bound to the phone, which proves the
        // login chose that account.
        assertEquals(uid, activity.uid);
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() {
        startAgreed();
        PassportLoginNew login = showing(PassportLoginNew.class);
        type(login, "et_phone", "13812345678");
        tap(login, "et_get_code");
        waitFor("code", () -> server.smsCodes.containsKey("13812345678"));
        // Picks whichever of 000000 and 111111 differs from the real code, so the code typed is
        // always wrong.
        type(login, "et_code", "000000".equals(server.smsCodes.get("13812345678")) ? "111111" : "000000");
        tap(login, "btn_determine");
        waitFor("toast", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        assertFalse(log().contains("登录成功"));
    }
}
