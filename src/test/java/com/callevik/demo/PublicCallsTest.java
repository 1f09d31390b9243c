package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.belsano.main.BELSANO;
import com.belsano.main.NBAG;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The public BELSANO calls a game makes besides the core flow. */
public class PublicCallsTest extends DemoRobolectric {

    @Test
    public void aGameWithItsOwnConsentSetsItAndInitRunsWithoutTheDialog() {
        startDemo();
        Dialog agreement = topDialog();
        assertTrue(text(agreement).contains("声明与条款"));
        // Dismissing the agreement without agreeing leaves consent to setAgreeAgreement alone.
        agreement.dismiss();

        // Once setAgreeAgreement has been called, showAgreement calls agreeCallback at once and
        // shows no dialog, as the two assertions below check.
        BELSANO.getInstance().setAgreeAgreement(activity);
        // A one-element array lets the anonymous listener set a flag that the test can read.
        boolean[] agreed = {false};
        BELSANO.getInstance().showAgreement(activity, new NBAG.onLister() {
            @Override
            public void agreeCallback() {
                agreed[0] = true;
            }

            @Override
            public void refuseCallback() {
            }
        });
        assertTrue(agreed[0]);
        assertFalse(topDialog().isShowing());

        tap("initButton");
        waitFor("init", () -> log().contains("初始化成功"));
    }

    @Test
    public void submitServerAndRoleWithAMapReportsEnterGame() {
        startLoggedIn("player01");
        // The demo itself sends five reports after login. Waiting for them first makes the sixth
        // request the one from this call.
        waitFor("the demo's reports", () -> server.requests("/belsano/server-role") == 5);
        Map<String, String> role = new HashMap<>();
        role.put("serverId", "12");
        role.put("roleId", "2200300");
        role.put("roleName", "角色2200300");
        role.put("roleLevel", "40");
        BELSANO.getInstance().submitServerAndRole(role);

        waitFor("report", () -> server.requests("/belsano/server-role") == 6);
        Map<String, String> report = server.lastRequest.get("/belsano/server-role");
        assertEquals("enterGame", report.get("submit_type"));
        assertEquals("12", report.get("server_id"));
        assertEquals("2200300", report.get("role_id"));
        assertEquals("40", report.get("role_level"));
        // cp_uid and sdk_ver are not in the map, so the report fills them in itself; sdk_ver
        // matches getSDKVersion().
        assertEquals("240", report.get("cp_uid"));
        assertEquals("4.1.6.1", BELSANO.getInstance().getSDKVersion());
        assertEquals("4.1.6.1", report.get("sdk_ver"));
    }
}
