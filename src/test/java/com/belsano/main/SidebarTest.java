/*
 * Exercises the sidebar shown after login: the floating ball added over the demo layout, the
 * PassportLeftPop singleton with its menu list and WebView, red-dot polling, page marker URLs and
 * the hidden device-info item. Each test turns ConstSDK.IS_OPEN_POP on before logging in and,
 * afterwards, dismisses the pop and turns the flag off, since both are static and would leak into
 * later tests. Views are found by walking the content view and the pop's content view, and list
 * rows are driven through performItemClick followed by idle so posted UI work runs.
 * server.settings steers what the server reports for red dots and polling.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsano.ui.data.PassportLeftPopItemData;
import com.callevik.demo.DemoRobolectric;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * With IS_OPEN_POP on and a player logged in through the demo, the sidebar from
 * /platform/game/sys-param, the floating ball and the left pop, customer service included.
 */
public class SidebarTest extends DemoRobolectric {
    /**
     * A fresh account per test; its uid and tokens are read back from server.accounts.
     */
    private static final String USER = "player7";

    @Before
    public void popOn() throws Exception {
        ConstSDK.IS_OPEN_POP = true;
        server.settings.put("redpoint_ts", "0");  // no polling left behind unless a test asks
    }

    @After
    public void popOff() {
        // The pop is a singleton, so one left showing would still be open in the next test.
        if (pop().isShowing()) pop().dismiss();
        ConstSDK.IS_OPEN_POP = false;
    }

    /** Starts the demo logged in with a new account; the ball follows. */
    private void login() {
        startLoggedIn(USER);
        waitFor("ball", () -> ball() != null);
    }

    private String uid() {
        // The uid the server assigned when the account was created.
        return server.accounts.get(USER).uid;
    }

    /** The floating ball: the view NBFloatView adds over the demo's own layout. */
    private ViewGroup ball() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The demo's own layout is child 0, so the ball is the last child if there is more than
        // one; null means no ball, which the logout and exit tests rely on.
        return content.getChildCount() > 1 ? (ViewGroup) content.getChildAt(content.getChildCount() - 1) : null;
    }

    private View ballDot() {
        // Child 0 is the ball's image, which tapBall clicks; child 1 is its red dot.
        return ball().getChildAt(1);
    }

    private void tapBall() {
        ball().getChildAt(0).performClick();
        // idle lets the work the click posts to the main looper run before the test checks the
        // result.
        idle();
    }

    private static PassportLeftPop pop() {
        return PassportLeftPop.getInstance();
    }

    private ListView list() {
        // The id is resolved by name and looked up inside the pop's own view, not the activity.
        return pop().getContentView().findViewById(id("menuListView"));
    }

    private WebView web() {
        return pop().getContentView().findViewById(id("left_pop_web"));
    }

    private PassportLeftPopItemData item(int position) {
        return (PassportLeftPopItemData) list().getAdapter().getItem(position);
    }

    private View rowDot(int position) {
        return list().getChildAt(position).findViewById(id("imgRedPoint"));
    }

    private void tapItem(int position) {
        // The position is passed as both position and row id.
        list().performItemClick(list().getChildAt(position), position, position);
        idle();
    }

    /**
     * For a repeated key, getQueryParameter returns its first value, so only that one is kept.
     */
    private static Map<String, String> query(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> m = new HashMap<>();
        for (String key : uri.getQueryParameterNames()) m.put(key, uri.getQueryParameter(key));
        return m;
    }

    // ---------------------------------------------------------------- the flows

    @Test
    public void afterLoginSysParamBringsTheBallWithItsImage() {
        login();
        // The sys-param request must carry the logged-in account's uid.
        Map<String, String> sys = server.lastRequest.get("/platform/game/sys-param");
        assertEquals(uid(), sys.get("uid"));
        assertEquals(View.VISIBLE, ball().getVisibility());
        // The image is fetched asynchronously from the server, so the drawable is waited for.
        waitFor("ball image", () -> ((ImageView) ball().getChildAt(0)).getDrawable() != null);
        assertTrue(server.requests("/img/ball.png") > 0);
    }

    @Test
    public void tappingTheBallOpensThePopAcksAndRefreshesAndClosingShowsTheBallAgain() {
        // The red-dot check reports something new, so the ball's dot appears after login.
        server.settings.put("redpoint", "1");
        login();
        waitFor("ball's red dot", () -> ballDot().getVisibility() == View.VISIBLE);

        tapBall();
        assertTrue(pop().isShowing());
        // Opening the pop hides the ball and its dot.
        assertEquals(View.GONE, ball().getVisibility());
        assertEquals(View.GONE, ballDot().getVisibility());
        // Opening also acknowledges the red dot and fetches sys-param a second time.
        waitFor("ack and refresh", () -> server.requests("/redpoint/ack") == 1
                && server.requests("/platform/game/sys-param") == 2);

        pop().getContentView().findViewById(id("imgClose")).performClick();
        idle();
        assertFalse(pop().isShowing());
        assertEquals(View.VISIBLE, ball().getVisibility());

        tapBall();  // then closed by a touch above the list, which also fades the dim out
        // An ACTION_UP at x 0, y -1 lands just above the content view's top edge; 500 ms of idling
        // lets the fade finish before the pop is checked.
        pop().getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, -1, 0));
        idleFor(500);
        assertFalse(pop().isShowing());
        assertEquals(View.VISIBLE, ball().getVisibility());
    }

    @Test
    public void redDotPollingFollowsNewAndEndsOnTsZero() throws Exception {
        server.settings.put("redpoint", "1");
        // A ts of 1 keeps the client polling.
        server.settings.put("redpoint_ts", "1");
        login();
        waitFor("ball's red dot", () -> ballDot().getVisibility() == View.VISIBLE);

        server.settings.put("redpoint", "0");
        // The next check finds nothing new and a ts of 0, which stops the polling.
        server.settings.put("redpoint_ts", "0");
        waitFor("next check hides the dot", () -> ballDot().getVisibility() == View.GONE);
        int checks = server.requests("/redpoint/check");
        // One check at login and one more that hid the dot.
        assertEquals(2, checks);
        // After 1.5 s with no further check, polling has ended.
        Thread.sleep(1500);
        idle();
        assertEquals(checks, server.requests("/redpoint/check"));
    }

    @Test
    public void thePopListsIconsDescriptionsAndRedDotsAndAnItemLoadsItsPage() {
        // Marks the message item as having a red dot.
        server.settings.put("msg_redpoint", "1");
        login();
        tapBall();
        // The pop opens on the account page by default.
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith(server.host + "/page/user?"));
        assertEquals(4, list().getChildCount());  // 账号, 消息, 客服 and the hidden one
        // Only the first three rows have icons; each loads asynchronously.
        for (int i = 0; i < 3; i++) {
            final ImageView icon = list().getChildAt(i).findViewById(id("imgIcon"));
            waitFor("icon " + i, () -> icon.getDrawable() != null);
        }
        assertEquals("消息", ((TextView) list().getChildAt(1).findViewById(id("tvDesc"))).getText().toString());
        assertEquals(View.VISIBLE, rowDot(1).getVisibility());
        // INVISIBLE keeps the dot's space in the row layout.
        assertEquals(View.INVISIBLE, rowDot(0).getVisibility());

        tapItem(1);
        String url = shadowOf(web()).getLastLoadedUrl();
        assertTrue(url.startsWith(server.host + "/page/msg?"));
        // The item's page URL carries the account's platform token and a sign.
        assertEquals(server.accounts.get(USER).pfToken, query(url).get("token"));
        assertNotNull(query(url).get("sign"));
        idle();
        // Loading the item's page clears its row dot.
        assertEquals(View.INVISIBLE, rowDot(1).getVisibility());
    }

    @Test
    public void theKefuItemOpensCustomerService() {
        login();
        tapBall();
        // Clears earlier starts so the next one read is the customer-service intent.
        shadowOf(activity).clearNextStartedActivities();
        String before = shadowOf(web()).getLastLoadedUrl();
        tapItem(2);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(server.host + "/kf/go?"));
        assertEquals(uid(), view.getData().getQueryParameter("uid"));
        // The customer-service item opens the browser and leaves the WebView on its page.
        assertEquals(before, shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void thePagesMarkerUrlsUpdateTheSavedAccounts() {
        login();
        tapBall();
        Passport passport = Passport.getInstance();
        // The token saved for the account before any marker arrives.
        String savedToken = passport.getUserToken(USER);

        // bound phone: the phone is saved with the last account's token
        marker("belsano_g6x2hmsw_succ?uid=" + uid() + "&mobile=13800000007");
        assertEquals("13800000007", passport.lastUser());
        assertEquals(savedToken, passport.getUserToken("13800000007"));

        // changed binding: the phone account is saved under its new name
        marker("belsano_vjqdbeb1_succ?username=13800000008&old_username=13800000007");
        assertEquals("13800000008", passport.lastUser());
        assertEquals(savedToken, passport.getUserToken("13800000008"));
        assertFalse(passport.getUsers().contains("13800000007"));

        // token refresh: the game token changes and the default page reloads with it
        String oldToken = NB.getInstance().getNBToken();
        marker("belsano_oigj3nbf_fush?username=13800000008&token=refreshed7");
        assertEquals("refreshed7", NB.getInstance().getNBToken());
        // After a token refresh the saved token for that account is emptied.
        assertEquals("", passport.getUserToken("13800000008"));
        String reloaded = shadowOf(web()).getLastLoadedUrl();
        assertTrue(reloaded.startsWith(server.host + "/page/user?"));
        assertEquals("refreshed7", query(reloaded).get("token"));
        // The reloaded page must not still carry the old token.
        assertFalse(reloaded.contains(oldToken));
    }

    /** The page in the pop's WebView navigates to a marker URL. */
    private void marker(String path) {
        // Calls the pop WebView client's override hook directly with a URL under /sdk/, as a page
        // navigation would.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), server.host + "/sdk/" + path);
        idle();
    }

    @Test
    public void fiveQuickTapsOnTheHiddenItemShowTheDeviceInfoWithCopyAndSend() {
        login();
        idleFor(5000);  // a player opens the pop some seconds after the start
        tapBall();
        // Row 3 is the hidden item; five taps in a row open the device info.
        for (int i = 0; i < 5; i++) tapItem(3);
        Dialog info = topDialog();
        assertTrue(info.isShowing());
        // The info text holds one "key:value" line per field, uid included.
        assertTrue(text(info).contains("uid:" + uid() + "\n"));
        assertTrue(text(info).contains("API_HOST:" + server.host));

        tap(info, "btn_cancel");  // 复制
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("udid:"));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // The dialog is opened again to try its second button.
        for (int i = 0; i < 5; i++) tapItem(3);
        tap(topDialog(), "btn_determine");  // 发送
        // Sending goes through a chooser wrapping an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("uid:" + uid()));
    }

    @Test
    public void pauseAndResumeHideAndShowTheBallWhileThePopIsClosed() {
        login();
        controller.pause();
        // Pausing the activity hides the ball.
        assertEquals(View.GONE, ball().getVisibility());
        controller.resume();
        idle();
        // Resuming shows it again while the pop is closed.
        assertEquals(View.VISIBLE, ball().getVisibility());

        tapBall();
        controller.pause();
        controller.resume();
        idleFor(300);
        // With the pop open, resume keeps the ball hidden.
        assertEquals(View.GONE, ball().getVisibility());
        assertTrue(pop().isShowing());
    }

    @Test
    public void logoutClosesTheBallAndThePop() {
        login();
        PassportLeftPop old = pop();
        tap("logoutButton");
        waitFor("logout", () -> log().contains("注销成功"));
        // Logout removes the ball from the content view.
        assertNull(ball());
        // A new pop instance shows the old one was dropped.
        assertNotSame(old, pop());
    }

    @Test
    public void exitClosesTheBallAndThePop() {
        login();
        PassportLeftPop old = pop();
        tap("exitButton");
        Dialog confirm = topDialog();
        // This manager allows every permission but throws on System.exit, so the demo's exit
        // surfaces here as a SecurityException instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tap(confirm, "btn_determine");
            fail("the demo exits after 500");
        } catch (SecurityException expected) {
        } finally {
            // Removes the manager so later tests can exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(log().contains("退出游戏"));
        assertNull(ball());
        assertNotSame(old, pop());
    }

    // ---------------------------------------------------------------- the rules they rest on

    /** NB.getUrl builds each sidebar URL from one reused map: each must carry a sign of its own fields. */
    @Test
    public void everySidebarUrlCarriesTheSignOfItsOwnFields() {
        login();
        tapBall();
        for (int i = 0; i < 3; i++) {
            // Checks the first three items, which are the ones with page URLs.
            Map<String, String> q = query(item(i).getUrl());
            assertEquals(uid(), q.get("uid"));
            assertEquals(ConstNB.GAME_ID, q.get("game_id"));
            String sign = q.remove("sign");
            // Each URL's sign must match its remaining fields, so no field or sign from an earlier
            // item may leak in.
            assertEquals("item " + i, NBHTTP.getSign(q), sign);
        }
    }

    /** The refresh on opening marks the dots by the sidebar's position, which the list keeps. */
    @Test
    public void theRefreshMarksTheRowAtTheSidebarsPosition() {
        login();
        // Set after login, so only the refresh on opening can mark the message item.
        server.settings.put("msg_redpoint", "1");
        tapBall();
        // Waits until the refresh has marked any item.
        waitFor("refresh", () -> item(0).isRedPoint() || item(1).isRedPoint() || item(2).isRedPoint());
        idle();
        assertEquals(View.VISIBLE, rowDot(1).getVisibility());
        assertEquals(View.INVISIBLE, rowDot(0).getVisibility());
        assertEquals(View.INVISIBLE, rowDot(2).getVisibility());
    }

    /** Five taps count only within 4 s of each other. */
    @Test
    public void theHiddenItemCountsFiveTapsWithinFourSeconds() {
        login();
        idleFor(5000);
        tapBall();
        Dialog before = topDialog();
        // Four taps are one short, so no dialog appears.
        for (int i = 0; i < 4; i++) tapItem(3);
        assertSame(before, topDialog());
        // A gap over 4 s resets the count, so the next tap counts as the first again.
        idleFor(4001);
        tapItem(3);
        assertSame(before, topDialog());
        for (int i = 0; i < 4; i++) tapItem(3);
        // That tap plus four more makes five within the window.
        assertNotSame(before, topDialog());
        assertTrue(text(topDialog()).contains("udid:"));
    }
}
