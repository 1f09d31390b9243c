/*
 * Drives the demo through a password login, a pause and resume and an Alipay payment, then
 * compares the ordered call logs kept in the static CALLS lists of AppLog, GDTAction and
 * TurboAgent with expected strings. The ConstSDK ids are static and shared by all tests, so they
 * are saved before each test and written back after it. The three lists are cleared first so only
 * this test's calls are compared. With no ids set, the same play must leave all three lists empty.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;

import com.bytedance.applog.AppLog;
import com.callevik.backend.StandInServer;
import com.callevik.demo.DemoRobolectric;
import com.callevik.demo.PageDriver;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.GDTAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * With the Toutiao, GDT and Kuaishou ids set, init, login, role reports, pay, pause and
 * resume reach the three stand-ins with the values BELSANO computes; unset, none is called.
 */
public class AdAttributionTest extends DemoRobolectric {

    /**
     * Snapshot of the six ConstSDK fields a test may overwrite, held in the order restoreSettings
     * reads them back by index.
     */
    private String[] saved;

    @Before
    public void saveSettings() {
        // The order here must match indices 0 to 5 in restoreSettings; a new field has to be added
        // to both.
        saved = new String[]{ConstSDK.TOUTIAO_APP_ID, ConstSDK.GDT_ID, ConstSDK.GDT_KEY, ConstSDK.KS_ID,
                ConstSDK.KS_APP_NAME, ConstSDK.PF_KEY_TO_BELSANO};
        // The CALLS lists are static, so without clearing them calls from an earlier test would
        // show up in the comparisons.
        AppLog.CALLS.clear();
        GDTAction.CALLS.clear();
        TurboAgent.CALLS.clear();
    }

    @After
    public void restoreSettings() {
        ConstSDK.TOUTIAO_APP_ID = saved[0];
        ConstSDK.GDT_ID = saved[1];
        ConstSDK.GDT_KEY = saved[2];
        ConstSDK.KS_ID = saved[3];
        ConstSDK.KS_APP_NAME = saved[4];
        ConstSDK.PF_KEY_TO_BELSANO = saved[5];
    }

    /** Init, a password login (the demo then reports server and roles), then a pause and resume. */
    private void playUntilPaused() {
        StandInServer.Account a = new StandInServer.Account();
        a.name = "player01";
        a.password = "secret01";
        a.uid = "20001";
        a.token = "token-player01";
        // The account is put into the server before the demo starts so the password login can find
        // it.
        server.accounts.put(a.name, a);
        startAgreed();
        waitFor("login screen", () -> text(topDialog()).contains("登录"));
        Dialog login = topDialog();
        // Switches to the tab holding the username and password fields before typing into them.
        tap(login, "tv_title_2");
        type(login, "et_username", a.name);
        type(login, "et_pwd", a.password);
        tap(login, "btn_determine");
        waitFor("login", () -> log().contains("登录成功"));
        // The expected lists place the pause and resume entries after the role reports, so this
        // has to come after the login finishes.
        controller.pause().resume();
    }

    /** Pays 6 yuan by the Alipay page; the test marks the order paid and follows the page's link. */
    private void payAndFollowThePage() throws Exception {
        tap("payButton");
        waitFor("pay methods", () -> text(topDialog()).contains("支付宝"));
        // Submits with the default method; the Alipay page is then looked up among the shown
        // dialogs by its web view.
        tap(topDialog(), "nbpay_submit");
        WebView page = null;
        // Each matching dialog overwrites page, so the last showing dialog that holds
        // nbpay_webview is used.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id("nbpay_webview")) != null) page = d.findViewById(id("nbpay_webview"));
        }
        // Takes the first order key, which relies on this test having made exactly one order.
        server.markPaid(server.orders.keySet().iterator().next());
        // With the order already marked paid, following the page's link leads to the success line
        // checked next.
        PageDriver.follow(page);
        idle();
        assertTrue(log().contains("支付成功"));
    }

    @Test
    public void setIdsReachTheThreeStandIns() throws Exception {
        // Each value set here appears verbatim in the expected init lines, for example tt-164001
        // in the AppLog init string and ks-88001 in the Kuaishou one.
        ConstSDK.TOUTIAO_APP_ID = "tt-164001";
        ConstSDK.GDT_ID = "1110001";
        ConstSDK.GDT_KEY = "gdt-key";
        ConstSDK.KS_ID = "ks-88001";
        ConstSDK.KS_APP_NAME = "灵石传说";
        playUntilPaused();
        payAndFollowThePage();
        // Read after paying so the expected purchase line can carry the order id the server made.
        String order = server.orders.keySet().iterator().next();
        String oaid = BELSANO.getInstance().getOAID(activity);

        // The udid in setUserUniqueID is whatever the demo sent to /game/check, so it is read from
        // the server rather than fixed.
        assertEquals(Arrays.asList(
                "init tt-164001,toutiao,0,true,true",
                "setUserUniqueID " + server.lastRequest.get("/game/check").get("udid"),
                "onEventRegister cm,true",
                "onPause MainActivity",
                "onResume MainActivity",
                "onEventPurchase goods,123," + order + ",1,cm,¥,true,6"), AppLog.CALLS);
        // The pay button is tapped with the amount field untouched, which orders 600 with goods
        // 123, the form PayTest shows for an empty field. That is why GDT gets 600 while Toutiao
        // reports 6 and Kuaishou 6.0.
        assertEquals(Arrays.asList(
                "onLogin cm_login,true",
                "onCreateRole Android提审服", "onUpdateLevel 2",
                "onCreateRole Android提审服", "onUpdateLevel 2",
                "onCreateRole Android提审服", "onUpdateLevel 2",
                "onCreateRole Android提审服", "onUpdateLevel 3",
                "logAction START_APP",
                "onPurchase cm,600灵石,123,1,,CNY,600,true"), GDTAction.CALLS);
        // The Kuaishou init line ends with the OAID BELSANO reports, read just above.
        assertEquals(Arrays.asList(
                "init ks-88001,灵石传说,cm,true," + oaid,
                "onRegister",
                "onGameCreateRole 角色1100126", "onGameUpgradeRole 2",
                "onGameCreateRole 角色1100126", "onGameUpgradeRole 2",
                "onGameCreateRole 角色1100126", "onGameUpgradeRole 2",
                "onGameCreateRole 角色1100126", "onGameUpgradeRole 3",
                "onPagePause MainActivity",
                "onPageResume MainActivity",
                "onPay 6.0"), TurboAgent.CALLS);
        // With the Toutiao id set, the check request carries toutiao as its pf_key.
        assertEquals("toutiao", server.lastRequest.get("/game/check").get("pf_key"));
    }

    @Test
    public void unsetIdsCallNone() {
        // No ids are set here, so the fields keep the values restored from the settings, which the
        // test expects to leave every reporter uncalled.
        playUntilPaused();
        // Checks the game was entered, so empty lists mean nothing was reported rather than that
        // the play stopped early.
        assertTrue(log().contains("进入游戏"));
        List<String> none = Arrays.asList();
        assertEquals(none, AppLog.CALLS);
        assertEquals(none, GDTAction.CALLS);
        assertEquals(none, TurboAgent.CALLS);
    }
}
