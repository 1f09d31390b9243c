package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** /game/check's agr_ver above the stored one (with agreement 1) asks for consent anew. */
public class AgreementVersionTest extends DemoRobolectric {

    private static boolean asksConsent(Dialog d) {
        return d != null && d.isShowing() && text(d).contains("声明与条款");
    }

    @Test
    public void aNewAgreementVersionClearsTheStoredConsent() {
        startAgreed();
        controller.pause().stop().destroy();

        server.settings.put("agreement", "1");
        server.settings.put("agr_ver", "2");
        ShadowDialog.reset();
        startDemo();  // consent is stored: only the check asks again
        waitFor("agreement after the check", () -> asksConsent(topDialog()));
        controller.pause().stop().destroy();  // the player leaves without answering

        ShadowDialog.reset();
        startDemo();
        assertTrue(asksConsent(topDialog()));  // consent was cleared
        tap(topDialog(), "nb_agree_checkbox");
        tap(topDialog(), "btn_determine");
        waitFor("init", () -> log().contains("初始化成功"));
        long asked = ShadowDialog.getShownDialogs().stream().filter(d -> text(d).contains("声明与条款")).count();
        assertEquals(1, asked);  // version 2 is now the stored one
    }
}
