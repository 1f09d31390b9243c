/*
 * Tests the one-tap auth page that appears when the server's onelogin setting is on. Confirming it
 * logs in with the phone number as the saved account. The other-login strip, the other-login
 * button and the back key each close the page and leave a PassportLoginNew dialog showing, with no
 * login. Some buttons are matched by their visible label through a depth-first search of the
 * dialog's views rather than by id.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callevik.demo.DemoRobolectric;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** One-tap login when the server turns it on and no account is saved. */
public class OneLoginTest extends DemoRobolectric {

    @Test
    public void confirmingTheAuthPageLogsInWithThePhoneAsTheSavedAccount() {
        server.settings.put("onelogin", "1");
        startAgreed();
        // authPage waits until the top dialog is showing and holds the one-tap label.
        Dialog page = authPage();
        assertTrue(text(page).contains("用户登录"));
        assertTrue(text(page).contains("我已阅读并同意《注册协议》和《隐私协议》并使用本机号码登录"));
        click(page, "一键登录");
        waitFor("login", () -> log().contains("登录成功"));
        assertFalse(page.isShowing());
        // Passport saves the phone number as the last user, together with the token the server
        // keeps for that account.
        assertEquals("13900000000", Passport.getInstance().lastUser());
        assertEquals(server.accounts.get("13900000000").token, Passport.getInstance().getUserToken("13900000000"));
    }

    @Test
    public void otherLoginAndAClosedPageFallBackToTheLoginDialog() {
        server.settings.put("onelogin", "1");
        startAgreed();
        Dialog page = authPage();
        // The strip is found by id and has to exist before it is clicked.
        View strip = page.findViewById(id("tv_other_login"));
        assertNotNull("the registered strip is on the page", strip);
        strip.performClick();
        idle();
        assertFalse(page.isShowing());
        PassportLoginNew login = showing(PassportLoginNew.class);
        // The fallback login dialog shows its back button; tapping it closes the dialog and brings
        // the auth page back.
        assertEquals(View.VISIBLE, login.findViewById(id("imgBack")).getVisibility());

        tap(login, "imgBack");
        assertFalse(login.isShowing());
        Dialog again = authPage();
        // Counts the PassportLoginNew dialogs shown so far, so the next check proves the
        // other-login button opens exactly one more.
        long screens = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PassportLoginNew).count();
        click(again, "其他方式登录");
        assertFalse(again.isShowing());
        assertEquals(screens + 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PassportLoginNew).count());
        tap(showing(PassportLoginNew.class), "imgBack");

        Dialog third = authPage();
        // The back key on a third page also falls back to a login dialog, and still no login
        // happens.
        third.onBackPressed();
        idle();
        assertFalse(third.isShowing());
        assertNotNull(showing(PassportLoginNew.class));
        assertFalse(log().contains("登录成功"));
    }

    private Dialog authPage() {
        waitFor("auth page", () -> topDialog().isShowing() && text(topDialog()).contains("一键登录"));
        return topDialog();
    }

    /** Clicks the first shown button whose text is the given one. */
    private static void click(Dialog d, String label) {
        // Searches from the window's decor view so a button anywhere in the dialog can be found.
        View v = find(d.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
        idle();
    }

    private static View find(View v, String label) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so only visible
        // text can match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup) {
            // Children are searched depth-first in order, and the first match is returned.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }
}
