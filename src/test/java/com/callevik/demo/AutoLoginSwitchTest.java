/*
 * Covers logging in again with saved phone accounts: auto login with the last account, the switch
 * dialog's account dropdown, and the login dialog's own dropdown. Accounts are created and saved
 * through SMS logins, and later logins are checked on the server side, where the saved token is
 * sent as the password. The dropdown lives in the latest PopupWindow; rows are built from its
 * adapter, and clicks on their child views are followed by idle.
 */
package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsano.main.PassportAutoLogin;
import com.belsano.main.PassportLoginNew;
import com.belsano.main.PassportSwitchLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Auto login with the last account and the account switch with the saved-account lists. */
public class AutoLoginSwitchTest extends DemoRobolectric {
    /**
     * Both are shown masked as the first three and last four digits.
     */
    private static final String A = "13812345678", B = "13987654321";

    @Test
    public void theLastAccountIsWelcomedAndLoggedInTwoSecondsLaterWithItsToken() throws Exception {
        startAgreed();
        smsLogin(A);
        waitFor("login", () -> log().contains("登录成功"));
        restartDemo();
        waitFor("auto login", () -> showing(PassportAutoLogin.class) != null);
        assertTrue(text(showing(PassportAutoLogin.class)).contains("欢迎回来,138****5678"));
        // While the welcome is showing, no login request has gone out yet.
        assertEquals(0, server.requests("/passport/user/login"));
        waitFor("login", () -> log().contains("登录成功"));
        String token = server.accounts.get(A).token;
        // The saved token is sent in the password field.
        assertEquals(token, server.lastRequest.get("/passport/user/login").get("password"));
        // No log message may contain the token.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(token)));
    }

    @Test
    public void switchSelectsAnotherSavedAccountAndDeletesARecord() throws Exception {
        // B was saved last, so it is the one first selected.
        PassportSwitchLogin sw = switchWithTwoSavedAccounts();
        assertTrue(text(sw).contains("139****4321"));
        tap(sw, "imgBottom");
        assertEquals(2, rows().getCount());
        // Choosing A from row 1 selects it and closes the dropdown.
        click(row(1), "tv_user_hide");
        assertTrue(text(sw).contains("138****5678"));
        assertFalse(popup().isShowing());

        tap(sw, "imgBottom");
        click(row(1), "imgDelete");
        Dialog confirm = topDialog();
        assertTrue(text(confirm).contains("您确定要删除账号“138****5678”的登录记录"));
        // Confirming removes A's record, so B is selected again.
        tap(confirm, "btn_determine");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(text(sw).contains("139****4321"));

        tap(sw, "btnLogin");
        waitFor("login", () -> log().contains("登录成功"));
        assertEquals(B, server.lastRequest.get("/passport/user/login").get("username"));
        // The switch logs in with B's saved token, not a typed password.
        assertEquals(server.accounts.get(B).token, server.lastRequest.get("/passport/user/login").get("password"));
    }

    @Test
    public void theLoginDialogsListSelectsDeletesAndLogsInWithTheFullName() throws Exception {
        // The other-login link opens the full login dialog.
        tap(switchWithTwoSavedAccounts(), "tv_other_login");
        PassportLoginNew login = showing(PassportLoginNew.class);
        tap(login, "tv_title_2");
        TextView user = login.findViewById(id("et_username"));
        // The tab fills the username field with the masked last account.
        assertEquals("139****4321", user.getText().toString());
        tap(login, "imgBottom");
        click(row(1), "userHideTv");
        assertEquals("138****5678", user.getText().toString());

        tap(login, "imgBottom");
        click(row(0), "imgDelete");
        assertTrue(text(topDialog()).contains("“139****4321”"));
        tap(topDialog(), "btn_determine");
        // Deleting B leaves A in the field.
        assertEquals("138****5678", user.getText().toString());
        type(login, "et_pwd", server.accounts.get(A).password);
        tap(login, "btn_determine");
        waitFor("login", () -> log().contains("登录成功"));
        // The server receives the full number even though the field shows it masked.
        assertEquals(A, server.lastRequest.get("/passport/user/login").get("username"));
    }

    /** Saves A then B through SMS logins and opens the switch dialog from the auto login. */
    private PassportSwitchLogin switchWithTwoSavedAccounts() throws Exception {
        startAgreed();
        tap(switchAfterSmsLogin(A), "tv_other_login");
        switchAfterSmsLogin(B);
        // The 3 s wait, with no login request, shows the open switch dialog holds off auto login.
        idleFor(3000);
        assertEquals(0, server.requests("/passport/user/login"));
        return showing(PassportSwitchLogin.class);
    }

    private PopupWindow popup() {
        // The dropdown is the latest popup window the application opened.
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private ListAdapter rows() {
        return ((ListView) popup().getContentView().findViewById(id("userLv"))).getAdapter();
    }

    private View row(int i) {
        // A null convertView makes the adapter build a fresh row, whose child views carry the
        // row's click handlers.
        return rows().getView(i, null, (ListView) popup().getContentView().findViewById(id("userLv")));
    }

    private void click(View row, String idName) {
        row.findViewById(id(idName)).performClick();
        idle();
    }
}
