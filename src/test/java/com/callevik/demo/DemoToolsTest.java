package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.belsano.main.BELSANO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The settings, the OAID, and the demo's log tools. */
public class DemoToolsTest extends DemoRobolectric {

    @Test
    public void theSettingsFileNamesTheGameAndTheHosts() {
        startAgreed();
        // The stand-in is reached only at the settings' hosts, and it checks the sign with their key.
        Map<String, String> check = server.lastRequest.get("/game/check");
        assertEquals(SETTINGS.getProperty("NB_GAME_ID"), check.get("game_id"));
        // With the settings as loaded, the check request must go out with no debug field at all.
        assertFalse(check.containsKey("debug"));
        assertTrue(server.requests("/belsano/device-start") > 0);
        // With API_HOST H and NB_GAME_ID G, the expected reg_agreement is
        // H/html/register-policy.html?g=G.
        assertEquals(SETTINGS.getProperty("API_HOST") + "/html/register-policy.html?g=" + SETTINGS.getProperty("NB_GAME_ID"),
                BELSANO.getInstance().getAgreementUrl().get("reg_agreement"));
    }

    @Test
    public void theOaidFromTheDeviceGoesWithEveryRequest() {
        startAgreed();
        String oaid = BELSANO.getInstance().getOAID(activity);
        // An empty OAID is rejected first, so the loop below cannot pass by comparing empty
        // values.
        assertFalse(oaid.isEmpty());
        for (List<Map<String, String>> requests : server.received.values()) {
            // Every request on every path must carry this value, and a request without an oaid
            // field gives null and fails.
            for (Map<String, String> r : requests) assertEquals(oaid, r.get("oaid"));
        }
    }

    @Test
    public void copyLogPutsTheLogOnTheClipboardAndClearLogEmptiesIt() {
        startAgreed();
        // The log is read before the tap, so the clipboard is compared with the text as it stood
        // when copied.
        String shown = log();
        tap("copyLog");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        tap("clearLog");
        assertEquals("", log());
    }
}
