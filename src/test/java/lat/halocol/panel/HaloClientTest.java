/*
 * Exercises HaloClient against FakeExchange, which answers Central paths from a map, answers hub
 * calls through the SignalR send path and records every request in order. Pure helpers (instance
 * names, server choice, game state) are checked directly. The login tests follow one chain:
 * Central login, session activation or the admin-verified route, then the hub login and server
 * list. Later tests sign in first and then check how Central answers and playlist writes are
 * validated. Robolectric supplies the Android classes that the client code runs on.
 */
package lat.halocol.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HaloClientTest {
    /**
     * The expected values show trimming, removal of a leading "-Instance:" label in any case, and
     * upper-casing; a leading underscore, a twelve-letter name and a slash each yield the empty
     * string.
     */
    @Test public void instancesAreNormalizedOrRefused() {
        assertEquals("AB_1", HaloClient.normalizedInstance(" -Instance: ab_1 "));
        assertEquals("LOCAL", HaloClient.normalizedInstance("local"));
        assertEquals("", HaloClient.normalizedInstance("_local"));
        assertEquals("", HaloClient.normalizedInstance("abcdefghijkl"));
        assertEquals("", HaloClient.normalizedInstance("admin/x"));
    }

    /**
     * Null entries, other instances and an Index with a space are skipped, so the labelled
     * "-instance: Local" entry with index 7 wins before the exact LOCAL entry with index 8. With
     * no Name, the server's name falls back to the instance.
     */
    @Test public void selectServerTakesTheFirstMatchWithASafeIndex() throws Exception {
        JSONArray servers = new JSONArray("[null,{\"Instance\":\"OTHER\",\"Index\":\"1\"},{\"Instance\":\"local\",\"Index\":\"a b\"},"
            + "{\"Instance\":\"-instance: Local\",\"Index\":\"7\"},{\"Instance\":\"LOCAL\",\"Index\":\"8\",\"Name\":\"Sala\"}]");
        HaloClient.Server server = HaloClient.selectServer(servers, "LOCAL");
        assertEquals(new HaloClient.Server("7", "LOCAL", "LOCAL"), server);
        assertThrows(IOException.class, () -> HaloClient.selectServer(servers, "NONE"));
    }

    /**
     * State matching ignores surrounding spaces and case; a missing GameState counts as not
     * playing.
     */
    @Test public void playingMeansInGameOrStarting() {
        assertTrue(HaloClient.isPlaying(Json.object("GameState", " in game ")));
        assertTrue(HaloClient.isPlaying(Json.object("GameState", "Starting")));
        assertFalse(HaloClient.isPlaying(Json.object("GameState", "PostGame")));
        assertFalse(HaloClient.isPlaying(new JSONObject()));
    }

    /**
     * With no /api/bootstrap entry the fake answers 404 and the client uses /api/settings instead.
     * The http profile is dropped, a nameless profile takes its host as name, and 443 is added.
     * Preferred equals the first location, which is also the one signalRUrl names.
     */
    @Test public void bootstrapFallsBackToSettingsAndSkipsBadProfiles() throws Exception {
        FakeExchange fake = new FakeExchange();
        fake.central.put("GET /api/settings", "{\"serverProfiles\":[{\"name\":\"Norte\",\"endpoint\":\"norte.example\"},"
            + "{\"endpoint\":\"http://malo.example\"},{\"endpoint\":\"https://sur.example:8443\"}],\"signalRUrl\":\"norte.example\"}");
        HaloClient.Bootstrap loaded = fake.client().bootstrap();
        assertEquals(2, loaded.locations().size());
        assertEquals("https://norte.example:443", loaded.locations().get(0).address().toString());
        assertEquals("sur.example", loaded.locations().get(1).name());
        assertEquals(loaded.locations().get(0).address(), loaded.preferred());
        // Once /api/bootstrap exists it is used; with an empty profile list the signalRUrl host
        // becomes the only location.
        fake.central.put("GET /api/bootstrap", "{\"settings\":{\"serverProfiles\":[],\"signalRUrl\":\"https://hub.example\"}}");
        assertEquals(List.of(new HaloClient.Location("hub.example", java.net.URI.create("https://hub.example:443"))),
            fake.client().bootstrap().locations());
        // A 500 whose body holds an error field surfaces that text as the IOException message.
        fake.central.put("GET /api/bootstrap", "!500 {\"error\":\"caída\"}");
        assertEquals("caída", assertThrows(IOException.class, () -> fake.client().bootstrap()).getMessage());
    }

    /**
     * FakeExchange.bound gives a Central login naming instance local, an admin session for LOCAL,
     * a Success hub login and a server list whose LOCAL entry has index 3 and name Sala.
     */
    @Test public void aBoundLoginActivatesItsSession() throws Exception {
        FakeExchange fake = FakeExchange.bound();
        HaloClient.Account account = fake.client().login(FakeExchange.location(), "admin", "secreto");
        assertEquals("admin", account.role());
        assertEquals(new HaloClient.Server("3", "LOCAL", "Sala"), account.server());
        // One form-encoded hub send must carry the upstream value "hub" next to the location's
        // host with its port 443.
        assertTrue(fake.calls.stream().anyMatch(call -> call.startsWith("POST /signalr/send") && call.contains("hub%22%2C%22hub.example%3A443")));
    }

    @Test public void anUnboundLoginFollowsA401OrAdminInitAndIsRefusedForAdminNames() throws Exception {
        // Both a 401 and a 400 with code ADMIN_INIT_REQUIRED lead to POST admin-verified, whose
        // body names instance LOCAL and whose superadmin role is returned.
        for (String refusal : new String[]{"!401 {}", "!400 {\"code\":\"ADMIN_INIT_REQUIRED\"}"}) {
            FakeExchange fake = FakeExchange.bound();
            fake.central.put("POST /api/accounts/login", refusal);
            fake.central.put("POST /api/accounts/admin-verified",
                "{\"sessionId\":\"s2\",\"role\":\"superadmin\",\"instance\":\"LOCAL\",\"username\":\"LOCAL\"}");
            assertEquals("superadmin", fake.client().login(FakeExchange.location(), "local", "hub").role());
            assertTrue(fake.calls.stream().anyMatch(call -> call.contains("admin-verified") && call.contains("\"instance\":\"LOCAL\"")));
        }
        // With a user name holding "Admin/", a 401 ends the login with Central's own error text
        // rather than taking the admin-verified route.
        FakeExchange fake = FakeExchange.bound();
        fake.central.put("POST /api/accounts/login", "!401 {\"error\":\"no\"}");
        assertEquals("no", assertThrows(IOException.class, () -> fake.client().login(FakeExchange.location(), "Admin/local", "hub")).getMessage());
        fake.central.put("POST /api/accounts/login", "!403 {\"error\":\"bloqueada\"}");
        assertEquals("bloqueada", assertThrows(IOException.class, () -> fake.client().login(FakeExchange.location(), "local", "hub")).getMessage());
        // None of the refused logins on this fake reached the hub.
        assertFalse(fake.calls.stream().anyMatch(call -> call.contains("/signalr/")));
    }

    @Test public void aCentralThatConfirmsAnotherInstanceOrRoleEndsTheLogin() throws Exception {
        // A session for another instance, one with the role owner, and one without a sessionId
        // must each end the login.
        String[] sessions = {"{\"sessionId\":\"s1\",\"role\":\"admin\",\"instance\":\"OTRA\"}", "{\"sessionId\":\"s1\",\"role\":\"owner\",\"instance\":\"LOCAL\"}",
            "{\"role\":\"admin\",\"instance\":\"LOCAL\"}"};
        for (String session : sessions) {
            FakeExchange fake = FakeExchange.bound();
            fake.central.put("POST /api/accounts/session/activate", session);
            HaloClient client = fake.client();
            assertEquals("La Central no confirmó la cuenta para esta instancia.",
                assertThrows(IOException.class, () -> client.login(FakeExchange.location(), "admin", "x")).getMessage());
            // Each refusal must also delete the pending session, leave the client not ready and
            // make later calls throw SessionEnded.
            assertTrue(fake.calls.contains("DELETE /api/accounts/session {pendingOnly=1}"));
            assertFalse(client.ready());
            assertThrows(HaloClient.SessionEnded.class, client::matchHistory);
        }
        FakeExchange refused = FakeExchange.bound();
        // A Failed hub login event also ends the login.
        refused.hub.put("LoginEventGeo", new String[]{"LoginEvent", "[\"Failed\"]"});
        assertThrows(IOException.class, () -> refused.client().login(FakeExchange.location(), "admin", "x"));
    }

    @Test public void theHubsGeoLoginFallsBackToThePlainOne() throws Exception {
        FakeExchange fake = FakeExchange.bound();
        // Only the plain LoginEvent is registered, so the geo call gets a hub error and the login
        // must still succeed by retrying with the plain method.
        fake.hub.put("LoginEvent", fake.hub.remove("LoginEventGeo"));
        assertEquals("admin", fake.client().login(FakeExchange.location(), "admin", "x").role());
    }

    private static HaloClient signedIn(FakeExchange fake) throws Exception {
        HaloClient client = fake.client();
        client.login(FakeExchange.location(), "admin", "x");
        return client;
    }

    /**
     * A 200 answer with ok false becomes a Problem with status 400 and the body's error text.
     */
    @Test public void okFalseIsAProblemAndTheChatShapeIsChecked() throws Exception {
        FakeExchange fake = FakeExchange.bound();
        HaloClient client = signedIn(fake);
        fake.central.put("GET /api/stats", "{\"ok\":false,\"error\":\"sin datos\"}");
        HttpsExchange.Problem problem = assertThrows(HttpsExchange.Problem.class, client::matchHistory);
        assertEquals(400, problem.status);
        assertEquals("sin datos", problem.getMessage());
        // A non-boolean enabled value gives the update message, an unknown mode is refused, and a
        // list mode with players is returned as is.
        fake.central.put("GET /api/chat-commands", "{\"enabled\":\"si\",\"mode\":\"all\",\"players\":[]}");
        assertTrue(assertThrows(IOException.class, client::chatSettings).getMessage().startsWith("Instala la actualización"));
        fake.central.put("GET /api/chat-commands", "{\"enabled\":true,\"mode\":\"todos\",\"players\":[]}");
        assertThrows(IOException.class, client::chatSettings);
        fake.central.put("GET /api/chat-commands", "{\"enabled\":true,\"mode\":\"list\",\"players\":[\"A\"]}");
        assertEquals("list", client.chatSettings().getString("mode"));
    }

    /**
     * A name with a slash, a name without the .hpl extension and content without a [Playlist]
     * section are refused before any write.
     */
    @Test public void writingAPlaylistChecksItsNameContentAndWhatWasOpened() throws Exception {
        FakeExchange fake = FakeExchange.bound();
        HaloClient client = signedIn(fake);
        String hpl = "[Playlist]\n[Match]\nMap=Lockout\n";
        JSONObject status = Json.object("CurrentPlaylist", "a.hpl");
        fake.central.put("POST /api/playlists", "{}");
        assertThrows(IOException.class, () -> client.writePlaylist("a/b.hpl", hpl, status, null));
        assertThrows(IOException.class, () -> client.writePlaylist("a.txt", hpl, status, null));
        assertThrows(IOException.class, () -> client.writePlaylist("a.hpl", "[Match]\nMap=x\n", status, null));
        // When the opened text is passed, the stored playlist is read back first: editable false
        // gives the read-only message, and content differing by one trailing newline gives the
        // changed-playlist message.
        fake.central.put("GET /api/playlist", Json.object("content", hpl, "editable", false).toString());
        assertEquals("Esta playlist es de solo lectura.", assertThrows(IOException.class, () -> client.writePlaylist("a.hpl", hpl, status, hpl)).getMessage());
        fake.central.put("GET /api/playlist", Json.object("content", hpl + "\n", "editable", true).toString());
        assertTrue(assertThrows(IOException.class, () -> client.writePlaylist("a.hpl", hpl, status, hpl)).getMessage().startsWith("La playlist cambió"));
        // With null as the opened text, the write goes through although the stored content
        // differs, the upper-case .HPL extension is accepted, and the last request is the upload.
        client.writePlaylist("a.HPL", hpl, status, null);
        assertTrue(fake.calls.get(fake.calls.size() - 1).contains("\"operation\":\"upload\""));
    }

    /**
     * String entries are trimmed and lose their folder, with either slash, and their .map
     * extension in any case. Objects are read from File, MapName or FileName, an empty lower-case
     * file key is passed over, and an entry with only an empty name is dropped.
     */
    @Test public void installedMapNamesComeFromStringsOrObjects() throws Exception {
        FakeExchange fake = FakeExchange.bound();
        HaloClient client = signedIn(fake);
        fake.hub.put("GetCustomMapsEvent", new String[]{"GetCustomMapsEvent",
            "[[\" maps\\\\Lockout.MAP \",{\"file\":\"\",\"File\":\"a/Arena.map\"},{\"MapName\":\"Cielo\"},{\"name\":\"\"},{\"FileName\":\"x\\\\Río.map\"}]]"});
        assertEquals(List.of("Lockout", "Arena", "Cielo", "Río"), client.installedMaps());
    }
}
