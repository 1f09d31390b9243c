/*
 * Tests the demo's login screen against the server: a known account logging in by password, a
 * wrong password, an unknown name leading to a registration offer, registration itself, and the
 * server's maintenance flag. Accounts are put into server.accounts before startAgreed so the
 * server can answer for them. Results are checked through the request parameters the server
 * recorded, the demo log, toasts and the last user Passport saved.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.callevik.backend.StandInServer;
import com.callevik.demo.DemoRobolectric;

import org.junit.Test;

import java.util.Map;

/** Password login and registration from the demo's login screen. */
public class LoginTest extends DemoRobolectric {

    /** An account the player made earlier, on another device. */
    private StandInServer.Account knownAccount(String name, String password) {
        // Every account made here gets uid 20001, and its token is built from the name, for
        // example passport-token-player02, so assertions can compare against a.token.
        StandInServer.Account a = new StandInServer.Account();
        a.name = name;
        a.password = password;
        a.uid = "20001";
        a.token = "passport-token-" + name;
        server.accounts.put(name, a);
        return a;
    }

    private Dialog accountTab(String name, String password) {
        Dialog login = loginScreen();
        // Switches to the tab with the username and password fields before filling them.
        tap(login, "tv_title_2");
        type(login, "et_username", name);
        type(login, "et_pwd", password);
        return login;
    }

    @Test
    public void passwordLoginSavesTheAccountAndReports200WithThePlatformIds() {
        StandInServer.Account a = knownAccount("player02", "secret123");
        startAgreed();
        tap(accountTab("player02", "secret123"), "btn_determine");
        waitFor("login", () -> log().contains("登录成功"));

        // The password reaches /passport/user/login as typed, and the follow-up /user/login
        // carries the uid as openid and the passport token.
        assertEquals("secret123", server.lastRequest.get("/passport/user/login").get("password"));
        Map<String, String> confirm = server.lastRequest.get("/user/login");
        assertEquals("20001", confirm.get("openid"));
        assertEquals(a.token, confirm.get("token"));
        assertTrue(log().contains("pfUid=20001"));
        // knownAccount never sets pfToken, so the expected value is read back from the account
        // after login.
        assertTrue(log().contains("pfToken=" + a.pfToken));
        assertEquals("player02", Passport.getInstance().lastUser());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        knownAccount("player02", "secret123");
        startAgreed();
        Dialog login = accountTab("player02", "wrong-pwd");
        tap(login, "btn_determine");
        // The refusal is a toast whose text must equal the server's message, while the login
        // dialog stays open.
        waitFor("refusal", () -> "账号或密码错误".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        assertFalse(log().contains("登录成功"));
        // No /user/login request shows the refusal stopped the flow before the confirm step.
        assertEquals(0, server.requests("/user/login"));
    }

    @Test
    public void anUnknownAccountIsOfferedRegistrationUnderThatName() {
        startAgreed();
        tap(accountTab("newplayer", "secret123"), "btn_determine");
        // No account was put into the server for newplayer, so the prompt names the typed account.
        waitFor("prompt", () -> text(topDialog()).contains("未找到“newplayer”账号，是否要注册此账号"));

        // Confirming opens the registration dialog with the typed name already filled in.
        tap(topDialog(), "btn_determine");
        Dialog reg = topDialog();
        assertTrue(text(reg).contains("账号注册"));
        assertEquals("newplayer", ((TextView) reg.findViewById(id("et_username"))).getText().toString());
    }

    @Test
    public void registrationLogsTheNewAccountIn() {
        startAgreed();
        // No account is set up first, so the account is the one the server creates, and its uid is
        // read back from server.accounts.
        register("player01", "secret123");
        waitFor("login", () -> log().contains("登录成功"));

        Map<String, String> reg = server.lastRequest.get("/passport/user/register");
        assertEquals("player01", reg.get("username"));
        // The repeated password goes to the server as password_repeat.
        assertEquals("secret123", reg.get("password_repeat"));
        StandInServer.Account a = server.accounts.get("player01");
        assertTrue(log().contains("pfUid=" + a.uid));
        assertEquals("player01", Passport.getInstance().lastUser());
    }

    @Test
    public void theMaintenanceFlagStopsTheLoginWithADialog() {
        // Set before the start so the flag is in force when registration tries to log in.
        server.settings.put("maintenance", "1");
        startAgreed();
        register("player01", "secret123");
        waitFor("maintenance dialog", () -> text(topDialog()).contains("服务器维护中，请稍候再试。"));

        tap(topDialog(), "btn_determine");
        assertFalse(log().contains("登录成功"));
        // After the dialog is dismissed, NB is still not logged in.
        assertFalse(NB.getInstance().isLogined());
    }
}
