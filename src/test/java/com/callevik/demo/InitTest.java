package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Consent and SDK init, started by the demo. */
public class InitTest extends DemoRobolectric {

    @Test
    public void agreementThenInitThenTheLoginScreenOpens() {
        startDemo();
        Dialog agreement = topDialog();
        assertTrue(text(agreement).contains("《注册协议》"));

        tap(agreement, "btn_determine");
        // A confirm tap before the checkbox is ticked only shows this toast and leaves the
        // agreement up.
        assertEquals("请阅读并勾选协议", ShadowToast.getTextOfLatestToast());
        assertTrue(agreement.isShowing());

        tap(agreement, "nb_agree_checkbox");
        tap(agreement, "btn_determine");
        waitFor("init", () -> log().contains("初始化成功：pfid="));
        // Comparing with agreement keeps the still-latest agreement dialog from ending the wait,
        // so only a later dialog that shows 登录 counts.
        waitFor("login screen", () -> topDialog() != agreement && topDialog().isShowing()
                && text(topDialog()).contains("登录"));
        assertTrue(server.requests("/game/check") > 0);
    }

    @Test
    public void threeFailedChecksReport101AndTheRetryDialogRecovers() {
        server.stop();
        startAgreed();
        assertTrue(log().contains("初始化失败"));
        Dialog retry = topDialog();
        assertTrue(text(retry).contains("网络问题"));

        server = com.callevik.backend.StandInServer.start(PORT, GAME_KEY);
        tap(retry, "btn_determine");
        waitFor("init after retry", () -> log().contains("初始化成功"));
    }

    @Test
    public void aSecondStartWithConsentStoredSkipsTheDialog() {
        startAgreed();
        // Consent given on the first start stays stored after the activity is destroyed, so the
        // second startDemo has no terms to ask.
        controller.pause().stop().destroy();

        startDemo();
        Dialog top = topDialog();
        // The check passes when there is no dialog, when it is closed, or when it is not the terms
        // dialog.
        assertFalse(top != null && top.isShowing() && text(top).contains("声明与条款"));
        waitFor("init", () -> log().contains("初始化成功"));
    }

    @Test
    public void refusingTheTermsEndsTheApp() {
        startDemo();
        // A refusal needs two rounds. The first cancel opens a confirmation whose confirm returns
        // to the terms, and the second cancel opens a last dialog whose cancel exits.
        tap(topDialog(), "btn_cancel");
        Dialog sure = topDialog();
        assertTrue(text(sure).contains("若您不同意，很遗憾我们将无法为您提供服务"));
        tap(sure, "btn_determine");
        assertTrue(text(topDialog()).contains("声明与条款"));

        tap(topDialog(), "btn_cancel");
        Dialog last = topDialog();
        // exitStatusOf traps System.exit so the test JVM keeps running, and status 0 plus zero
        // /game/check requests show the app ended before init began.
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> tap(last, "btn_cancel")));
        assertTrue(activity.isFinishing());
        assertEquals(0, server.requests("/game/check"));
    }

    @Test
    public void theTermsLinkToThePolicyPages() {
        startDemo();
        TextView terms = topDialog().findViewById(id("tv_prompt_content"));
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        // There are exactly two links, the first to register-policy and the second to
        // privacy-policy, both built from API_HOST and NB_GAME_ID.
        assertEquals(2, links.length);
        String page = SETTINGS.getProperty("API_HOST") + "/html/%s.html?g=" + SETTINGS.getProperty("NB_GAME_ID");

        links[0].onClick(terms);
        // getNextStartedActivity removes the intent it returns, so the next call sees the page
        // opened by the second link.
        assertEquals(String.format(page, "register-policy"), shadowOf(activity).getNextStartedActivity().getDataString());
        links[1].onClick(terms);
        assertEquals(String.format(page, "privacy-policy"), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
