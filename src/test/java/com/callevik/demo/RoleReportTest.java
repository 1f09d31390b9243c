/*
 * After a login the demo sends five server-and-role reports, one for each submit_type. The test
 * groups the server's recorded requests by type and checks that later reports carry fields set by
 * earlier ones. It then waits for an online heartbeat that names the logged-in player and role.
 */
package com.callevik.demo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The role reports the demo replays after every login, and the online heartbeat. */
public class RoleReportTest extends DemoRobolectric {

    @Test
    public void theReportsAfterALoginCarryTheKeptServerAndRoleFields() {
        // A small onln_invl value makes the heartbeat come soon enough for the wait at the end.
        server.settings.put("onln_invl", "1");
        startLoggedIn("player01");
        String uid = server.accounts.get("player01").uid;
        waitFor("five reports", () -> server.requests("/belsano/server-role") == 5);

        Map<String, Map<String, String>> byType = new HashMap<>();
        // Keyed by submit_type, so a repeated type keeps only its last report. The sorted key
        // check shows that all five types arrived.
        for (Map<String, String> r : server.received.get("/belsano/server-role")) byType.put(r.get("submit_type"), r);
        assertEquals(List.of("createRole", "enterGame", "levelUp", "selectRole", "selectServer"),
                byType.keySet().stream().sorted().toList());
        Map<String, String> first = byType.get("selectServer");
        assertEquals("11", first.get("server_id"));
        // selectServer is sent before any role is chosen, so role_id is empty.
        assertEquals("", first.get("role_id"));
        // The level-up report names only the role and level; the rest is what earlier reports left.
        Map<String, String> last = byType.get("levelUp");
        assertEquals("3", last.get("role_level"));
        assertEquals("11", last.get("server_id"));
        assertEquals("Android提审服", last.get("server_name"));
        assertEquals("角色1100126", last.get("role_name"));
        assertEquals("1479975742", last.get("role_time"));
        assertEquals("240", last.get("cp_uid"));
        assertEquals(uid, last.get("pf_uid"));

        // Matches a heartbeat on both the player's uid and the role id reported earlier.
        waitFor("a heartbeat of the player in game", () -> server.received.getOrDefault("/belsano/game-online", List.of())
                .stream().anyMatch(r -> uid.equals(r.get("pf_uid")) && "1100126".equals(r.get("role_id"))));
    }
}
