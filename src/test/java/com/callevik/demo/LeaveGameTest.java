package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import org.junit.Test;

import java.util.Map;

/** Logout, switch account and exit from the demo's buttons. */
public class LeaveGameTest extends DemoRobolectric {

    @Test
    public void logoutReports400AndTheLogoutEvent() {
        startLoggedIn("player01");
        String uid = server.accounts.get("player01").uid;
        tap("logoutButton");

        // endsWith pins the two entries this tap appended, each followed by a blank line, and
        // ignores the login lines before them.
        assertTrue(log().endsWith("注销\n\n注销成功\n\n"));
        // The logout event is sent asynchronously, so the test waits for it, and == 1 also means
        // it was sent only once.
        waitFor("logout event", () -> server.requests("/belsano/user-logout") == 1);
        Map<String, String> event = server.lastRequest.get("/belsano/user-logout");
        assertEquals(uid, event.get("pf_uid"));
        assertEquals("240", event.get("cp_uid"));
    }

    @Test
    public void switchAccountLogsOutAndOpensTheLoginAgain() {
        startLoggedIn("player01");
        tap("switchAccountButton");

        assertTrue(log().endsWith("切换账号\n\n注销成功\n\n"));
        waitFor("logout event", () -> server.requests("/belsano/user-logout") == 1);
        Dialog again = topDialog();
        assertTrue(again.isShowing());
        assertTrue(text(again).contains("欢迎回来,player01"));
        // split gives three parts when 登录成功 appears twice: once from startLoggedIn and once from
        // the saved account logging in again after the switch.
        waitFor("the saved account logged in again", () -> log().split("登录成功").length == 3);
    }

    @Test
    public void exitAsksThenReports500AndExitGameAndFinishes() {
        startLoggedIn("player01");
        // The back key is consumed (true) while volume up is passed on (false), and idle() then
        // lets the exit confirmation appear.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle();
        Dialog confirm = topDialog();
        assertTrue(text(confirm).contains("确认要退出此游戏Demo吗?"));
        tap(confirm, "btn_cancel");
        // Cancelling the confirmation leaves the activity running, so exitButton can reopen it
        // below.
        assertFalse(activity.isFinishing());

        tap("exitButton");
        Dialog confirmAgain = topDialog();
        Integer status = exitStatusOf(() -> tap(confirmAgain, "btn_determine"));

        assertEquals(Integer.valueOf(0), status);
        assertTrue(activity.isFinishing());
        assertTrue(log().endsWith("退出游戏\n\n退出游戏\n\n"));
        // The wait is for the sixth /belsano/server-role request, and the last one recorded must
        // be the exitGame report.
        waitFor("exit report", () -> server.requests("/belsano/server-role") == 6);
        Map<String, String> report = server.lastRequest.get("/belsano/server-role");
        assertEquals("exitGame", report.get("submit_type"));
        assertEquals("11", report.get("server_id"));
        assertEquals("1100126", report.get("role_id"));
    }
}
