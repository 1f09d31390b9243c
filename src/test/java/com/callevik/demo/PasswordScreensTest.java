package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.belsano.main.PassportChangePwd;
import com.belsano.main.PassportChangePwdToNew;
import com.belsano.main.PassportChangePwdVerify;
import com.belsano.main.PassportLoginNew;
import com.belsano.main.PassportRetrievePwd;
import com.belsano.main.PassportRetrievePwdToKf;
import com.belsano.main.PassportRetrievePwdVerify;
import com.belsano.main.PassportSwitchLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Forgot password from the login dialog, change password from the menus. */
public class PasswordScreensTest extends DemoRobolectric {

    @Test
    public void forgotPasswordOfABoundAccountVerifiesTheMiddleDigitsBySmsAndResets() {
        // The number must be 13812345678, because resetByPhone uses it for the code lookup and for
        // the reset check.
        account("player1", "oldpass1", "13812345678");
        forgotPasswordFor("player1");
        PassportRetrievePwdVerify verify = waitShowing(PassportRetrievePwdVerify.class);
        // The verify screen shows the head 138 and the tail 678 of 13812345678, so the user types
        // the five digits in between, 12345.
        assertTrue(text(verify).contains("138|") && text(verify).contains("|678|"));
        resetByPhone(verify, "12345");
        assertEquals("newpass1", server.accounts.get("player1").password);
    }

    @Test
    public void forgotPasswordOfAnAccountWithoutPhoneOffersCustomerService() {
        account("player2", "oldpass1", "");
        forgotPasswordFor("player2");
        PassportRetrievePwdToKf kf = waitShowing(PassportRetrievePwdToKf.class);
        tap(kf, "btn_kf");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(server.host + "/kf/go?"));
        tap(kf, "imgBack");
        assertNotNull(showing(PassportLoginNew.class));
    }

    @Test
    public void changePasswordOfABoundAccountVerifiesThePhone() {
        account("player1", "oldpass1", "13812345678");
        startAgreed();
        // Change password is reached through the More popup of the login dialog; see
        // menuChangePassword.
        menuChangePassword(showing(PassportLoginNew.class));
        Dialog change = showing(PassportChangePwd.class);
        type(change, "etUser", "player1");
        tap(change, "btnNext");
        resetByPhone(waitShowing(PassportChangePwdVerify.class), "12345");
        assertEquals("newpass1", server.accounts.get("player1").password);
    }

    @Test
    public void changePasswordWithoutPhoneAsksForTheOldOne() {
        account("player2", "oldpass1", "");
        startAgreed();
        menuChangePassword(showing(PassportLoginNew.class));
        Dialog change = showing(PassportChangePwd.class);
        type(change, "etUser", "player2");
        tap(change, "btnNext");
        PassportChangePwdToNew form = waitShowing(PassportChangePwdToNew.class);
        type(form, "et_pwd", "wrongpass");
        type(form, "et_new_pwd", "newpass2");
        // The first submit uses a wrong old password, so the server's refusal toast appears and
        // the form stays open for the retry below.
        tap(form, "btnChange");
        waitFor("refused", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(form, "et_pwd", "oldpass1");
        tap(form, "btnChange");
        waitFor("login dialog", () -> showing(PassportLoginNew.class) != null);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass2", server.accounts.get("player2").password);
    }

    @Test
    public void backFromChangePasswordReturnsWhereItCameFrom() throws Exception {
        startAgreed();
        // The switch-account dialog left by the SMS login is the first place change password is
        // opened from. The full login dialog is the second, so imgBack is checked to return to
        // each.
        PassportSwitchLogin sw = switchAfterSmsLogin("13812345678");
        menuChangePassword(sw);
        tap(showing(PassportChangePwd.class), "imgBack");
        assertNotNull(showing(PassportSwitchLogin.class));

        tap(showing(PassportSwitchLogin.class), "tv_other_login");
        menuChangePassword(showing(PassportLoginNew.class));
        tap(showing(PassportChangePwd.class), "imgBack");
        assertNotNull(showing(PassportLoginNew.class));
    }

    private void forgotPasswordFor(String name) {
        startAgreed();
        PassportLoginNew login = showing(PassportLoginNew.class);
        // Switches to the password tab first, where the forgot-password link is tapped.
        tap(login, "tv_title_2");
        tap(login, "tv_kf_or_more");
        PassportRetrievePwd retrieve = showing(PassportRetrievePwd.class);
        type(retrieve, "confirmAccountEditT", name);
        tap(retrieve, "confirmAccountBtn");
    }

    private void menuChangePassword(Dialog from) {
        tap(from, "imgMore");
        // The menu is a PopupWindow, not a dialog, so its item is found through the application's
        // latest popup and clicked directly. idle() then runs the queued work so the change dialog
        // is showing when this returns.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(id("tv_change_pwd")).performClick();
        idle();
    }

    /** Fills the five middle digits, gets and types the code, sets "newpass1" and waits for the login dialog. */
    private void resetByPhone(Dialog verify, String middle) {
        // Each field from et_input_phone_1 to et_input_phone_5 takes one digit. middle needs at
        // least five characters, or substring throws.
        for (int i = 0; i < 5; i++) type(verify, "et_input_phone_" + (i + 1), middle.substring(i, i + 1));
        tap(verify, "et_get_code");
        // The code is read back from the server's smsCodes map, keyed by phone number, once the
        // request has arrived.
        waitFor("code", () -> server.smsCodes.containsKey("13812345678"));
        type(verify, "et_code", server.smsCodes.get("13812345678"));
        type(verify, "et_new_pwd", "newpass1");
        tap(verify, "btnChangePwd");
        waitFor("login dialog", () -> showing(PassportLoginNew.class) != null);
        // The verify dialog must be closed, not merely covered by the login dialog.
        assertFalse(verify.isShowing());
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // The reset request carries the full number, so the typed middle digits were joined with
        // the head and tail that were shown.
        assertEquals("13812345678", server.lastRequest.get("/passport/mobile/reset-pass").get("mobile"));
    }

    /**
     * Waits for a dialog of the given class, then looks it up again, because the wait only reports
     * whether the condition held.
     */
    private <T extends Dialog> T waitShowing(Class<T> type) {
        waitFor(type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }
}
