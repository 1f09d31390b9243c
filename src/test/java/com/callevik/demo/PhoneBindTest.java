package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsano.main.PassportLoginNew;
import com.belsano.main.PassportPhoneBind;
import com.callevik.backend.StandInServer;

import org.junit.Test;

/** The phone bind a login answer asks for. */
public class PhoneBindTest extends DemoRobolectric {

    @Test
    public void aPhoneBoundElsewhereIsReplacedAfterConfirmationThenTheLoginCompletes() {
        // A second account already owns the number, which forces the replace prompt.
        account("owner", "secret1", "13812345678");
        PassportPhoneBind bind = loginAsking(account("player", "secret1", ""));
        type(bind, "et_phone", "13812345678");
        tap(bind, "et_get_code");
        waitFor("code", () -> server.smsCodes.containsKey("13812345678"));
        type(bind, "et_code", server.smsCodes.get("13812345678"));
        tap(bind, "btn_determine");
        // The bind is not finished at this point. The server has reported that the number belongs
        // to another account, and the login waits for this confirmation.
        waitFor("replace prompt", () -> text(topDialog()).contains("该手机号已绑定其他账号"));
        assertFalse(log().contains("登录成功"));
        tap(topDialog(), "btn_determine");
        waitFor("login", () -> log().contains("登录成功"));
        assertFalse(bind.isShowing());
        // The confirmed request carries replace=1. The number then moves from owner to player,
        // leaving owner with an empty mobile.
        assertEquals("1", server.lastRequest.get("/passport/mobile/bind").get("replace"));
        assertEquals("13812345678", server.accounts.get("player").mobile);
        assertEquals("", server.accounts.get("owner").mobile);
    }

    @Test
    public void closingTheBindDialogContinuesTheLogin() {
        PassportPhoneBind bind = loginAsking(account("player", "secret1", ""));
        // Closing skips the bind, so the player's mobile stays empty while the login completes.
        tap(bind, "go_Shutdown");
        waitFor("login", () -> log().contains("登录成功"));
        assertEquals("", server.accounts.get("player").mobile);
    }

    /** Logs in with the password while the server asks accounts without phone to bind one. */
    private PassportPhoneBind loginAsking(StandInServer.Account a) {
        server.settings.put("bind_phone", "1");
        startAgreed();
        PassportLoginNew login = showing(PassportLoginNew.class);
        tap(login, "tv_title_2");
        type(login, "et_username", a.name);
        type(login, "et_pwd", a.password);
        tap(login, "btn_determine");
        waitFor("bind dialog", () -> showing(PassportPhoneBind.class) != null);
        PassportPhoneBind bind = showing(PassportPhoneBind.class);
        assertTrue(text(bind).contains("请绑定手机号"));
        return bind;
    }
}
