/*
 * Checks the rules the SDK's request and startup code rests on, by driving real calls against the
 * local server that DemoRobolectric provides and reading back toasts, dialogs, the demo log and
 * the server's request counts. The signing test rebuilds the HMAC-MD5 sign independently and
 * compares it with NBHTTP's. The answer-code test routes every failure through one NBHTTPResult
 * that collects onFailed payloads in order, so each step checks the list's size. Init, login and
 * pay tests use server.settings to force failing answers. ConstNB.GAME_ID is static, so its value
 * is saved per instance and put back after each test.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;

import com.belsano.helper.NBHTTPResult;
import com.belsano.ui.dialog.NBLoading;
import com.callevik.demo.DemoRobolectric;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The rules the core flows rest on: signing, answer codes, init's checks, and the login/pay guards. */
public class SdkRulesTest extends DemoRobolectric {

    /**
     * JUnit builds a new instance for each test, so this captures the value before the test body
     * can change it.
     */
    private final String gameId = ConstNB.GAME_ID;

    @After
    public void restoreSettings() {
        // GAME_ID is static and outlives the test, and the empty-id test clears it, so it is reset
        // here.
        ConstNB.GAME_ID = gameId;
    }

    /**
     * Each key and value is encoded separately, so a space becomes '+' and '&' becomes %26; an
     * unencoded '&' would split one pair into two.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void theSignIsHmacMd5WithTheGameKeyOverTheSortedEncodedFieldsWithoutNulls() throws Exception {
        startAgreed();
        Map<String, String> fields = new HashMap<>();
        // A value with non-ASCII text, a space and an ampersand makes the sign depend on the
        // encoding being done before joining.
        fields.put("username", "玩家 one&two");
        // The sign is written into the same map, which is why it can be removed from fields right
        // after.
        NBHTTP.getCommonReqParams(fields);
        String sign = fields.remove("sign");

        // TreeMap orders keys by natural String order, so the result does not depend on HashMap
        // iteration order.
        String joined = new TreeMap<>(fields).entrySet().stream()
                .map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(GAME_KEY.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lower-case hex digits, so the 16-byte MD5 MAC gives a 32-character
        // sign.
        for (byte b : mac.doFinal(joined.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), sign);

        // A field whose value is null must leave the sign unchanged, so null entries are skipped.
        fields.put("extra", null);
        assertEquals(sign, NBHTTP.getSign(fields));
        // A retry re-signs without the sign the first attempt left in the map.
        fields.remove("extra");
        fields.put("sign", sign);
        Map<String, String> again = NBHTTP.getCommonReqParams(fields, true);
        String resigned = again.remove("sign");
        // Matches only if the stale sign was left out of the signed fields and replaced.
        assertEquals(NBHTTP.getSign(again), resigned);
    }

    @Test
    public void answer888ToastsAnd889WaitsForItsDialogAndOtherFailuresBecome999() throws Exception {
        startAgreed();
        String path = "/passport/user/login";
        List<JSONObject> failed = new ArrayList<>();
        NBHTTPResult result = new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                fail("succeeded: " + data);
            }

            @Override
            public void onFailed(JSONObject data) {
                failed.add(data);
            }
        };

        // The server answers 888 on this path, and onFailed still receives the code.
        server.settings.put("force888", path);
        NBHTTP.getInstance().post(server.host + path, NBHTTP.getCommonReqParams(new HashMap<>()), result);
        waitFor("888", () -> failed.size() == 1);
        assertEquals(888, failed.get(0).optInt("code"));
        // The 888 message is both shown as a toast and passed on.
        assertEquals(failed.get(0).optString("msg"), ShadowToast.getTextOfLatestToast());

        // "0" stops the 888 forcing so the same path now gets 889.
        server.settings.put("force888", "0");
        server.settings.put("force889", path);
        NBHTTP.getInstance().post(server.host + path, NBHTTP.getCommonReqParams(new HashMap<>()), result);
        waitFor("889 dialog", () -> text(topDialog()).contains("当前账号存在异常，请联系客服"));
        // While the 889 dialog is up, onFailed has not been called; only tapping its confirm
        // button delivers the failure.
        assertEquals(1, failed.size());
        tap(topDialog(), "btn_determine");
        assertEquals(2, failed.size());
        assertEquals(889, failed.get(1).optInt("code"));

        // An unknown path gives HTTP 404, which reaches onFailed as code 999 with the status in
        // msg.
        NBHTTP.getInstance().post(server.host + "/no/such/path", NBHTTP.getCommonReqParams(new HashMap<>()), result);
        waitFor("HTTP error", () -> failed.size() == 3);
        assertEquals(999, failed.get(2).optInt("code"));
        assertEquals("HTTP错误码:404", failed.get(2).optString("msg"));

        int closed;
        // Port 0 binds any free port; closing the socket leaves nothing listening, so the request
        // below fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        NBHTTP.getInstance().post("http://127.0.0.1:" + closed + path, NBHTTP.getCommonReqParams(new HashMap<>()), result);
        waitFor("no connection", () -> failed.size() == 4);
        assertEquals(999, failed.get(3).optInt("code"));
        assertEquals("HTTP发送失败：请检查网络", failed.get(3).optString("msg"));
    }

    @Test
    public void gameCheckIsTriedThreeTimesBeforeInitReports101() throws Exception {
        // Every check attempt is answered 888.
        server.settings.put("force888", "/game/check");
        startAgreed();
        assertTrue(log().contains("初始化失败"));
        // Three attempts, then init gives up and shows the network dialog.
        assertEquals(3, server.requests("/game/check"));
        assertTrue(text(topDialog()).contains("网络连接失败，请检查您的网络连接后重试"));
        // Waiting and idling shows that no further retry was scheduled after the third.
        Thread.sleep(300);
        idle();
        assertEquals(3, server.requests("/game/check"));
    }

    @Test
    public void initWithoutAGameIdReports101WithTheReason() {
        // With an empty id init fails before any network call, so /game/check is never requested.
        ConstNB.GAME_ID = "";
        startAgreed();
        assertTrue(log().contains("初始化失败"));
        assertEquals(0, server.requests("/game/check"));

        Map<String, String> reason = new HashMap<>();
        // A direct init call catches the code 101 callback to read the failure map's reason.
        BELSANO.getInstance().init(activity, (code, map) -> {
            if (code == 101) reason.putAll(map);
        });
        assertEquals("AndroidManifest.xml配置有误,或未继承 BELSANOApplication 类，请检查！！！", reason.get("reason"));
    }

    @Test
    public void loginBeforeInitHasFinishedIsRefused() {
        // Agreement is answered by hand here so the login tap can land before init finishes.
        startDemo();
        Dialog agreement = topDialog();
        agreement.findViewById(id("nb_agree_checkbox")).performClick();
        agreement.findViewById(id("btn_determine")).performClick();
        // The check's answer waits for the main looper, so init has not finished here.
        activity.findViewById(id("loginButton")).performClick();

        assertEquals("SDK未正确初始化!", ShadowToast.getTextOfLatestToast());
        // The refusal also reaches the demo's login callback as a failure.
        assertTrue(log().contains("登录\n\n登录失败"));
        loginScreen();
    }

    @Test
    public void payBeforeLoginOnlyAsksForTheLogin() throws Exception {
        startAgreed();
        loginScreen();
        // Pay is tapped with no account logged in.
        tap("payButton");

        assertEquals("请先登录帐号", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        idle();
        // The wait shows no order request went out later either.
        assertEquals(0, server.requests("/pay/order"));
    }

    /** init again (a new game activity) while the loading shows: the HUD it replaces goes too. */
    @Test
    public void initAgainDismissesTheLoadingItReplaces() {
        startAgreed();
        // NBLoading is a singleton; the second init replaces the first HUD, and hiding the new one
        // must also close this one.
        NBLoading.getInstance().init(activity, "加载中...").show();
        Dialog first = topDialog();
        NBLoading.getInstance().init(activity, "加载中...").show();
        NBLoading.getInstance().hide();
        assertFalse(first.isShowing());
    }
}
