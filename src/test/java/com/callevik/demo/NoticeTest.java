package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The notice of /game/check, shown after the update check and before init succeeds. */
public class NoticeTest extends DemoRobolectric {

    /**
     * Used both as the configured notice_url and as the data expected on the viewer intent, so the
     * two must stay the same string.
     */
    private static final String NOTICE_URL = "http://127.0.0.1/notice/1";

    /**
     * Asserting that init has not succeeded yet proves the notice holds init back. The checks
     * after each tap then show that answering the notice is what lets init finish.
     */
    private Dialog waitForNotice() {
        startAndAgree();
        // The "|" after the title matches the separator that the text() assertions below expect
        // after each piece of text.
        waitFor("notice", () -> topDialog().isShowing() && text(topDialog()).contains("公告|"));
        assertFalse(log().contains("初始化成功"));
        return topDialog();
    }

    private void assertViewerOpened() {
        // getNextStartedActivity returns null when nothing was started, so a viewer that never
        // opened shows up here as a NullPointerException.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(NOTICE_URL, viewer.getDataString());
    }

    @Test
    public void textNoticeWithALinkOpensItAndInitSucceeds() {
        server.settings.put("notice_type", "1");
        // The intro holds a literal backslash and n. The assertion below expects a real newline,
        // so the dialog turns that escape into a line break.
        server.settings.put("notice_intro", "今晚维护\\n请提前下线");
        server.settings.put("notice_url", NOTICE_URL);
        Dialog notice = waitForNotice();
        assertTrue(text(notice).contains("公告|今晚维护\n请提前下线|打开链接|知道了|"));

        // For type 1 the link sits on btn_cancel; for type 2 it sits on btn_determine.
        tap(notice, "btn_cancel");  // 打开链接
        assertTrue(log().contains("初始化成功"));
        assertViewerOpened();
    }

    @Test
    public void textNoticeWithoutALinkOffersOnlyGotIt() {
        server.settings.put("notice_type", "1");
        server.settings.put("notice_intro", "欢迎回来");
        Dialog notice = waitForNotice();
        assertFalse(text(notice).contains("打开链接"));

        tap(notice, "btn_determine");  // 知道了
        assertTrue(log().contains("初始化成功"));
        // A null result proves that 知道了 only closes the notice and starts no viewer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkNoticeOpensThePage() {
        server.settings.put("notice_type", "2");
        server.settings.put("notice_url", NOTICE_URL);
        Dialog notice = waitForNotice();
        assertTrue(text(notice).contains("请查看网页：" + NOTICE_URL + "|忽略|打开链接|"));

        tap(notice, "btn_determine");  // 打开链接
        assertTrue(log().contains("初始化成功"));
        assertViewerOpened();
    }

    @Test
    public void otherNoticeTypesAreSkipped() {
        server.settings.put("notice_type", "3");
        server.settings.put("notice_intro", "不该出现");
        // Uses startAgreed instead of waitForNotice because no notice dialog is expected.
        startAgreed();
        assertTrue(log().contains("初始化成功"));
        // Scans every dialog shown during the run, not just the top one, so a type 3 notice that
        // opened and closed would still fail the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(text(d).contains("不该出现"));
        }
    }
}
