package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;

import com.belsano.main.PassportLoginNew;
import com.belsano.main.PassportSaveAccountImage;
import com.callevik.backend.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Quick register from the login dialog's "一键注册". */
public class QuickRegisterTest extends DemoRobolectric {

    @Test
    public void theNewAccountIsShownSavedAsAnImageThenLoggedIn() {
        startAgreed();
        tap(showing(PassportLoginNew.class), "tv_q_reg");
        // The server starts with no accounts, so the single entry after registering is the new
        // one.
        waitFor("register", () -> server.accounts.size() == 1);
        StandInServer.Account a = server.accounts.values().iterator().next();
        waitFor("save dialog", () -> topDialog().isShowing() && text(topDialog()).contains(a.name));
        Dialog save = topDialog();
        assertTrue(text(save).contains("账号: " + a.name));
        assertTrue(text(save).contains("密码: " + a.password));
        assertFalse(log().contains("登录成功"));

        // The host has no media store, so the dialog asks for storage access and saves a file.
        tap(save, "btn_determine");
        Dialog ask = topDialog();
        assertTrue(text(ask).contains("需要您授予存储权限"));
        tap(ask, "btn_determine");
        // The permissions are granted only after the request is accepted. The pause and resume
        // that follow bring the activity back with the grant in place, which is when the toast and
        // the saved file appear.
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        controller.pause().resume();
        assertEquals("账号密码截图已保存", ShadowToast.getTextOfLatestToast());
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "nb" + a.name + ".png");
        assertTrue(image.length() > 0);
        assertFalse(save.isShowing());
        waitFor("login", () -> log().contains("登录成功"));
    }

    @Test
    public void withASavedAccountItAsksFirstAndCancellingTheImageStillLogsIn() throws Exception {
        startAgreed();
        // The SMS login creates one account first, so tapping quick register now asks for
        // confirmation before doing anything.
        tap(switchAfterSmsLogin("13812345678"), "tv_other_login");
        PassportLoginNew login = showing(PassportLoginNew.class);
        tap(login, "tv_q_reg");
        Dialog ask = topDialog();
        assertTrue(text(ask).contains("您确定要注册新账号吗"));
        tap(ask, "btn_cancel");
        // Cancelling registers nothing, so only the SMS account exists.
        assertEquals(1, server.accounts.size());

        tap(login, "tv_q_reg");
        tap(topDialog(), "btn_determine");
        waitFor("save dialog", () -> showing(PassportSaveAccountImage.class) != null);
        tap(showing(PassportSaveAccountImage.class), "btn_cancel");
        waitFor("login", () -> log().contains("登录成功"));
        // Two accounts exist: the SMS one and the newly registered one.
        assertEquals(2, server.accounts.size());
    }
}
