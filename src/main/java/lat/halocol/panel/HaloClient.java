/*
 * Connects a desktop panel to a central HTTP API and to one game server's hub, and wraps every
 * operation the panel performs as a method call. bootstrap() reads the server profiles. login()
 * then joins the central account, the hub authorization and the server list into one Account,
 * which it keeps in a shared field. Nearly every later call reads that Account to scope its
 * request by instance and bridge address or by server index, so login must succeed first. Central
 * calls go through api(), which turns an "ok": false reply into an error, and hub calls go through
 * invokeInServer() or requestEvent().
 */
package lat.halocol.panel;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Client for the HaloCol central API and the H2Pineapple hub of one server. */
final class HaloClient implements AutoCloseable {
    /**
     * Content type sent with each central request that has a body; quietlyClear passes none.
     */
    private static final String JSON = "application/json; charset=UTF-8";
    /**
     * Exchange to the central API, opened once in the constructor and kept for the client's
     * lifetime; each login opens a separate hub exchange through the factory.
     */
    private final Exchange api;
    private final Exchange.Factory factory;
    /**
     * Lock that makes serverStatus calls run one at a time.
     */
    private final Object statusRead = new Object();
    /**
     * Volatile because status pushes and panel threads may read the hub and account while login or
     * close replaces them with new values or null.
     */
    private volatile SignalR hub;
    private volatile Account active;

    HaloClient(URI apiAddress, Exchange.Factory factory) {
        api = factory.open(apiAddress);
        this.factory = factory;
    }

    /**
     * Tries the combined bootstrap endpoint first and falls back to the settings endpoint only on
     * 404; any other HTTP error propagates.
     */
    Bootstrap bootstrap() throws IOException, JSONException {
        JSONObject settings;
        URI preferred = null;
        try {
            // A reply without a "settings" object yields null here and fails the check below,
            // without trying the fallback.
            settings = api("GET", "/api/bootstrap", Collections.emptyMap(), null).optJSONObject("settings");
        } catch (HttpsExchange.Problem error) {
            if (error.status != 404) {
                throw error;
            }
            settings = api("GET", "/api/settings", Collections.emptyMap(), null);
        }
        if (settings == null) {
            throw new IOException("La dirección no devolvió la configuración de HaloCol.");
        }
        ArrayList<Location> locations = new ArrayList<>();
        // Profiles that are not objects, or whose endpoint Address.profile rejects, are dropped.
        // An empty name falls back to the address host.
        JSONArray profiles = Json.items(settings.opt("serverProfiles"));
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile == null) {
                continue;
            }
            String name = Json.text(profile, "name");
            try {
                URI address = Address.profile(Json.text(profile, "endpoint"));
                locations.add(new Location(name.isEmpty() ? address.getHost() : name, address));
            } catch (IllegalArgumentException ignored) {
                // Profiles with an invalid address are skipped.
            }
        }
        try {
            preferred = Address.profile(Json.text(settings, "signalRUrl"));
        } catch (IllegalArgumentException ignored) {
            // No usable hub address.
        }
        // When no profile survives but a hub address exists, it becomes the only location, named
        // by its host.
        if (locations.isEmpty() && preferred != null) {
            locations.add(new Location(preferred.getHost(), preferred));
        }
        return new Bootstrap(locations, preferred);
    }

    /**
     * Any previous hub and account are dropped first. The central login supplies the real hub
     * password and instance. If the central login fails with 401 or ADMIN_INIT_REQUIRED, the typed
     * name is used as the instance and the typed password goes straight to the hub, unless the
     * name starts with "admin/" or does not normalize. For example, typed "-instance: ab1" becomes
     * "AB1".
     */
    Account login(Location location, String typed, String password) throws IOException, JSONException {
        closeConnection();
        String upstream = password;
        String instance = normalizedInstance(typed);
        // Becomes true only after the central login succeeds. It decides which endpoint confirms
        // the session and whether a failed login must clear a pending central session.
        boolean bound = false;
        try {
            JSONObject loginReply;
            try {
                loginReply = api("POST", "/api/accounts/login", Collections.emptyMap(),
                        Json.object("username", typed, "password", password, "server", location.address.toASCIIString()));
                bound = true;
                upstream = Json.text(loginReply, "upstreamPassword");
                instance = normalizedInstance(Json.text(loginReply, "instance"));
                if (upstream.isEmpty() || instance.isEmpty()) {
                    throw new IOException("La cuenta aún no tiene acceso a una instancia.");
                }
            } catch (HttpsExchange.Problem error) {
                // Rethrows unless the error is 401 or ADMIN_INIT_REQUIRED and the typed name is a
                // usable instance that does not start with "admin/". In that fallback, upstream
                // and instance keep their typed values.
                if ((error.status != 401 && !"ADMIN_INIT_REQUIRED".equals(error.code))
                        || typed.toLowerCase(Locale.ROOT).startsWith("admin/") || instance.isEmpty()) {
                    throw error;
                }
            }

            hub = new SignalR(factory.open(location.address));
            hub.open();
            JSONArray authorization;
            try {
                // The geo-aware login event is tried first with the location authority; if the hub
                // rejects it, the plain event is retried without the authority.
                authorization = hub.requestEvent("LoginEventGeo", "LoginEvent", upstream,
                        location.address.getAuthority());
            } catch (SignalR.Rejected ignored) {
                authorization = hub.requestEvent("LoginEvent", "LoginEvent", upstream);
            }
            if (!"Success".equalsIgnoreCase(authorization.optString(0))) {
                throw new IOException("Contraseña incorrecta o acceso rechazado por H2Pineapple.");
            }
            // The server list must contain the resolved instance, or selectServer throws before
            // any session is confirmed.
            Server server = selectServer(eventItems(hub.requestEvent("GetServerListEvent", "GetServerListEvent")), instance);
            // A bound account activates its pending session. The fallback asks the central API to
            // verify the admin with the typed password and the chosen instance.
            JSONObject session = bound
                    ? api("POST", "/api/accounts/session/activate", Collections.emptyMap(), null)
                    : api("POST", "/api/accounts/admin-verified", Collections.emptyMap(),
                            Json.object("password", password, "server", location.address.toASCIIString(),
                                    "instance", server.instance));
            String role = Json.text(session, "role");
            String sessionId = Json.text(session, "sessionId");
            // The central reply must carry a session id, name the same instance and grant one of
            // the three known roles; otherwise the login is undone below.
            if (sessionId.isEmpty() || !server.instance.equalsIgnoreCase(
                    normalizedInstance(Json.text(session, "instance")))
                    || (!role.equals("admin") && !role.equals("superadmin") && !role.equals("guest"))) {
                throw new IOException("La Central no confirmó la cuenta para esta instancia.");
            }
            active = new Account(Json.text(session, "username"), role, sessionId, server, location);
            return active;
        } catch (IOException | JSONException error) {
            // Only a bound login created a pending central session, so only that case asks for it
            // to be deleted. The hub is closed in every failure case.
            if (bound) {
                quietlyClear(true);
            }
            closeConnection();
            throw error;
        }
    }

    /**
     * Returns the first entry whose normalized Instance equals the requested one, ignoring case,
     * and whose Index is 1–64 safe characters. An empty Name falls back to the instance.
     */
    static Server selectServer(JSONArray servers, String instance) throws IOException {
        for (int index = 0; index < servers.length(); index++) {
            JSONObject server = servers.optJSONObject(index);
            if (server == null) {
                continue;
            }
            String expected = normalizedInstance(Json.text(server, "Instance"));
            String serverIndex = Json.text(server, "Index");
            if (expected.equalsIgnoreCase(instance) && serverIndex.matches("[A-Za-z0-9_.-]{1,64}")) {
                String name = Json.text(server, "Name");
                return new Server(serverIndex, expected, name.isEmpty() ? expected : name);
            }
        }
        throw new IOException("La cuenta de H2Pineapple no tiene acceso a " + instance + ".");
    }

    /**
     * Trims, strips an optional case-insensitive "-instance:" prefix, then accepts 1–11 characters
     * starting with a letter or digit and returns them upper-cased. For example, " -Instance: ab_1
     * " gives "AB_1". Anything else, such as "admin/x" or a 12-character name, gives "" and
     * callers treat that as no instance.
     */
    static String normalizedInstance(String value) {
        String instance = value.trim().replaceFirst("(?i)^-instance:\\s*", "");
        return instance.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,10}") ? instance.toUpperCase(Locale.ROOT) : "";
    }

    void checkSession() throws IOException, JSONException {
        Account account = requireActive();
        JSONObject session = api("GET", "/api/accounts/session", Collections.emptyMap(), null);
        // A session id that differs from the one stored at login means the central API now holds
        // another session, so the call ends with SessionEnded just as for a lost session.
        if (!session.optBoolean("authenticated") || !account.sessionId.equals(Json.text(session, "sessionId"))) {
            throw new SessionEnded();
        }
    }

    boolean ready() {
        return hub != null && hub.ready();
    }

    /**
     * Registers only on the current hub, so a new login needs a new call. The wrapper passes on
     * the first push argument only when it carries GameState or CurrentMap.
     */
    void watchStatus(Consumer<JSONObject> listener) {
        SignalR current = hub;
        if (current != null) {
            current.watchStatus(listener == null ? null : value -> {
                try {
                    JSONObject details = Json.item(value.opt(0));
                    if (details.has("GameState") || details.has("CurrentMap")) {
                        listener.accept(details);
                    }
                } catch (JSONException ignored) {
                    // Malformed status pushes are ignored.
                }
            });
        }
    }

    /**
     * The hub call runs under statusRead, so concurrent callers, such as snapshot and
     * playSavedMap, wait for each other.
     */
    JSONObject serverStatus() throws IOException, JSONException {
        synchronized (statusRead) {
            Object[] args = {requireActive().server.index};
            return Json.item(hub.requestEvent("GetServerStatusEvent", "GetServerStatusEvent", args).opt(0));
        }
    }

    /**
     * The status read is serialized but the player read is not, so the two halves of a snapshot
     * may come from different moments.
     */
    Snapshot snapshot() throws IOException, JSONException {
        Object[] args = {requireActive().server.index};
        JSONObject status = serverStatus();
        JSONArray players = eventItems(hub.requestEvent("GetCurrentPlayersEvent", "GetPlayersListEvent", args));
        return new Snapshot(status, players);
    }

    /**
     * Passes the running playlist as "current" only when the status names one. Files with empty
     * names or names starting with "_halocolchat_", in any case, are left out.
     */
    List<Playlist> playlists(JSONObject status) throws IOException, JSONException {
        Map<String, String> query = scope();
        String current = Json.text(status, "CurrentPlaylist");
        if (!current.isEmpty()) {
            query.put("current", current);
        }
        JSONObject payload = api("GET", "/api/playlists", query, null);
        ArrayList<Playlist> playlists = new ArrayList<>();
        JSONArray files = Json.items(payload.opt("files"));
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            if (file == null) {
                continue;
            }
            String name = Json.text(file, "name");
            if (!name.isEmpty() && !name.toLowerCase(Locale.ROOT).startsWith("_halocolchat_")) {
                playlists.add(new Playlist(name, Json.items(file.opt("variantNames")), file.optBoolean("editable")));
            }
        }
        return playlists;
    }

    String playlistContent(String name, JSONObject status) throws IOException, JSONException {
        return playlistFile(name, status).content();
    }

    /**
     * Same scope and "current" rule as playlists, plus the file name; content and editable come
     * from the central reply.
     */
    PlaylistFile playlistFile(String name, JSONObject status) throws IOException, JSONException {
        Map<String, String> query = scope();
        query.put("file", name);
        String current = Json.text(status, "CurrentPlaylist");
        if (!current.isEmpty()) {
            query.put("current", current);
        }
        JSONObject payload = api("GET", "/api/playlist", query, null);
        return new PlaylistFile(Json.text(payload, "content"), payload.optBoolean("editable"));
    }

    /**
     * A null expectedContent means a fresh upload with no checks. Otherwise the stored file is
     * read again and must still be editable and match expectedContent exactly before the
     * "edit-rotation" write is sent.
     */
    void writePlaylist(String name, String content, JSONObject status, String expectedContent)
            throws IOException, JSONException {
        requireAdmin();
        validatePlaylist(name, content);
        if (expectedContent != null) {
            PlaylistFile current = playlistFile(name, status);
            if (!current.editable()) {
                throw new IOException("Esta playlist es de solo lectura.");
            }
            if (!current.content().equals(expectedContent)) {
                throw new IOException("La playlist cambió. Abre otra vez el editor antes de guardar.");
            }
        }
        String operation = expectedContent == null ? "upload" : "edit-rotation";
        api("POST", "/api/playlists", scope(), Json.object(
                "fileName", name, "instance", requireActive().server.instance,
                "currentPlaylist", Json.text(status, "CurrentPlaylist"),
                "operation", operation, "content", content));
    }

    /**
     * The name must be 1–119 characters without \ / : * ? " < > | or control characters, followed
     * by ".hpl" in any case, so "Rot 1.HPL" passes. The content limit counts Java characters, not
     * encoded bytes.
     */
    private static void validatePlaylist(String name, String content) throws IOException {
        if (!name.matches("[^\\\\/:*?\"<>|\\p{Cntrl}]{1,119}\\.[hH][pP][lL]")) {
            throw new IOException("Escribe un nombre válido que termine en .hpl.");
        }
        if (content.length() > 2_097_152 || !Hpl.valid(content)) {
            throw new IOException("El archivo necesita las secciones Playlist y Match y debe pesar hasta 2 MB.");
        }
    }

    /**
     * The content is rewritten by Hpl.managedCopy for the instance before validation, so the size
     * and section checks apply to the text actually sent.
     */
    void duplicatePlaylist(String fileName, String content, JSONObject status)
            throws IOException, JSONException {
        requireAdmin();
        String instance = requireActive().server.instance;
        if (!instance.matches("[a-zA-Z0-9_.-]{1,64}")) {
            throw new IOException("La instancia no es válida.");
        }
        String managed = new Hpl(content).managedCopy(instance);
        validatePlaylist(fileName, managed);
        api("POST", "/api/playlists", scope(), Json.object(
                "fileName", fileName, "instance", instance,
                "currentPlaylist", Json.text(status, "CurrentPlaylist"),
                "operation", "duplicate", "content", managed));
    }

    /**
     * Same path as duplicatePlaylist; only the operation name sent differs.
     */
    void createPlaylist(String fileName, String content, JSONObject status)
            throws IOException, JSONException {
        requireAdmin();
        String instance = requireActive().server.instance;
        if (!instance.matches("[a-zA-Z0-9_.-]{1,64}")) {
            throw new IOException("La instancia no es válida.");
        }
        String managed = new Hpl(content).managedCopy(instance);
        validatePlaylist(fileName, managed);
        api("POST", "/api/playlists", scope(), Json.object(
                "fileName", fileName, "instance", instance,
                "currentPlaylist", Json.text(status, "CurrentPlaylist"),
                "operation", "create", "content", managed));
    }

    JSONObject variantFeatures(String playlist, String variant) throws IOException, JSONException {
        requireAdmin();
        Map<String, String> query = scope();
        query.put("playlist", playlist);
        query.put("variant", variant);
        return api("GET", "/api/variant-features", query, null);
    }

    void saveVariantFeatures(String playlist, String variant, JSONObject features)
            throws IOException, JSONException {
        requireAdmin();
        // Re-parsing the string makes a separate object, so the added keys do not change the
        // caller's features.
        JSONObject request = new JSONObject(features.toString());
        request.put("playlist", playlist);
        request.put("variant", variant);
        // The request always asks the central API not to apply the features immediately.
        request.put("applyNow", false);
        api("POST", "/api/variant-features", scope(), request);
    }

    /** Reads the server name when {@code newName} is null; otherwise renames the server. */
    JSONObject serverName(String newName) throws IOException, JSONException {
        requireAdmin();
        Map<String, String> query = scope();
        // The instance is sent both as part of the scope and as adminUser.
        query.put("adminUser", requireActive().server.instance);
        if (newName == null) {
            return api("GET", "/api/server-name", query, null);
        }
        // A rename gets a 70-second timeout instead of the 10-second default.
        return api("POST", "/api/server-name", query, Json.object(
                "name", newName, "confirm", true), 70_000);
    }

    JSONArray matchHistory() throws IOException, JSONException {
        return Json.items(api("GET", "/api/stats", scope(), null).opt("matches"));
    }

    JSONArray moderationList(boolean vip) throws IOException, JSONException {
        return serverList(vip ? "LoadVIPListEvent" : "LoadBanListEvent");
    }

    JSONArray messages() throws IOException, JSONException {
        return serverList("LoadServerMessagesEvent");
    }

    /**
     * Admin-only hub list request, sent with the server index; the list is taken from the event's
     * first argument.
     */
    private JSONArray serverList(String event) throws IOException, JSONException {
        requireAdmin();
        return eventItems(hub.requestEvent(event, event, requireActive().server.index));
    }

    JSONArray guests() throws IOException, JSONException {
        requireAdmin();
        return Json.items(api("GET", "/api/accounts", Collections.emptyMap(), null).opt("users"));
    }

    void createGuest(String name, String password, int hours) throws IOException, JSONException {
        requireAdmin();
        api("POST", "/api/accounts", Collections.emptyMap(), Json.object(
                "username", name, "password", password, "hours", hours));
    }

    void changeGuestPassword(String name, String password) throws IOException, JSONException {
        requireAdmin();
        api("PUT", "/api/accounts/password", Collections.emptyMap(), Json.object(
                "username", name, "password", password));
    }

    void deleteGuest(String name) throws IOException, JSONException {
        requireAdmin();
        api("DELETE", "/api/accounts", Json.query("username", name), null);
    }

    /**
     * Superadmin only. A null patch reads the feature and a patch posts it. Either way, the reply
     * must hold an object under the feature's key.
     */
    JSONObject feature(Feature feature, JSONObject patch) throws IOException, JSONException {
        if (!requireActive().role.equals("superadmin")) {
            throw new IOException("Esta opción requiere un SuperAdmin.");
        }
        JSONObject payload = api(patch == null ? "GET" : "POST", feature.path, scope(), patch);
        JSONObject status = payload.optJSONObject(feature.key);
        if (status == null) {
            throw new IOException("El servidor no devolvió el estado de esta función.");
        }
        return status;
    }

    JSONObject chatSettings() throws IOException, JSONException {
        requireAdmin();
        return requireChatShape(api("GET", "/api/chat-commands", scope(), null));
    }

    JSONObject saveChat(boolean enabled, String mode, JSONArray selected)
            throws IOException, JSONException {
        requireAdmin();
        return requireChatShape(api("POST", "/api/chat-commands", scope(),
                Json.object("enabled", enabled, "mode", mode, "players", selected)));
    }

    /**
     * Accepts only replies with a players array, a boolean enabled and a mode of "all" or "list";
     * any other shape asks the user to install the chat access update.
     */
    private static JSONObject requireChatShape(JSONObject value) throws IOException {
        if (value.optJSONArray("players") == null
                || !(value.opt("enabled") instanceof Boolean)
                || (!"all".equals(value.optString("mode")) && !"list".equals(value.optString("mode")))) {
            throw new IOException("Instala la actualización de accesos del chat "
                    + "en la Central y en el VPS de esta instancia.");
        }
        return value;
    }

    /**
     * Blank entries are dropped and the rest are trimmed.
     */
    List<String> rememberedMaps() throws IOException, JSONException {
        requireAdmin();
        JSONObject payload = api("GET", "/api/maps", Collections.emptyMap(), null);
        JSONArray values = Json.items(payload.opt("maps"));
        ArrayList<String> maps = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            String map = values.optString(index).trim();
            if (!map.isEmpty()) {
                maps.add(map);
            }
        }
        return maps;
    }

    /**
     * Each entry may be a plain string or an object whose name is found in file, File, MapName,
     * name, Name, then FileName. The result keeps only the last path segment without a ".map"
     * suffix. For example, "maps\Custom\Foo.MAP" becomes "Foo". Entries with no name are skipped.
     */
    List<String> installedMaps() throws IOException, JSONException {
        JSONArray values = serverList("GetCustomMapsEvent");
        ArrayList<String> maps = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject object = values.optJSONObject(index);
            String raw = object == null ? values.optString(index) : Json.text(object, "file");
            if (object != null && raw.isEmpty()) {
                raw = Json.text(object, "File");
            }
            if (object != null && raw.isEmpty()) {
                raw = Json.text(object, "MapName");
            }
            if (object != null && raw.isEmpty()) {
                raw = Json.text(object, "name");
            }
            if (object != null && raw.isEmpty()) {
                raw = Json.text(object, "Name");
            }
            if (object != null && raw.isEmpty()) {
                raw = Json.text(object, "FileName");
            }
            if (!raw.isEmpty()) {
                maps.add(raw.trim().replace('\\', '/').replaceFirst(".*/", "")
                        .replaceFirst("(?i)\\.map$", ""));
            }
        }
        return maps;
    }

    /**
     * Switches the playlist, then, when soloRequester is set, waits 300 ms and skips the current
     * game if the server reports it as playing. An interrupt during the wait restores the flag and
     * returns without skipping.
     */
    void playSavedMap(String playlistFile, boolean soloRequester) throws IOException, JSONException {
        requireAdmin();
        invokeInServer("ChangePlaylistEvent", playlistFile);
        if (soloRequester) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
            if (isPlaying(serverStatus())) {
                invokeInServer("SkipServerEvent");
            }
        }
    }

    /**
     * Matches trimmed GameState against "InGame", "In Game" or "Starting", ignoring case; an empty
     * state counts as not playing.
     */
    static boolean isPlaying(JSONObject status) {
        String state = Json.text(status, "GameState").trim();
        return state.equalsIgnoreCase("InGame") || state.equalsIgnoreCase("In Game")
                || state.equalsIgnoreCase("Starting");
    }

    void action(String method, boolean destructive, String... arguments)
            throws IOException, JSONException {
        action(method, destructive, null, arguments);
    }

    /**
     * Only destructive actions need an admin, but every action first confirms the central session
     * still matches the login.
     */
    void action(String method, boolean destructive, Runnable afterSend,
            String[] arguments) throws IOException, JSONException {
        if (destructive) {
            requireAdmin();
        }
        checkSession();
        invokeInServer(method, afterSend, arguments);
    }

    /**
     * Each entry is sent as a hub method with one argument, in the map's iteration order. The
     * first rejection stops the loop and leaves earlier changes applied.
     */
    void saveOptions(Map<String, String> changes) throws IOException, JSONException {
        requireAdmin();
        checkSession();
        for (Map.Entry<String, String> change : changes.entrySet()) {
            invokeInServer(change.getKey(), change.getValue());
        }
    }

    private void invokeInServer(String method, String... arguments)
            throws IOException, JSONException {
        invokeInServer(method, null, arguments);
    }

    /**
     * The server index is always placed before the caller's arguments. A reply whose R field is
     * failed, failure or false, in any case, counts as a rejection; any other value, including
     * none, counts as success.
     */
    private void invokeInServer(String method, Runnable afterSend,
            String[] arguments) throws IOException, JSONException {
        Object[] values = new Object[arguments.length + 1];
        values[0] = requireActive().server.index;
        System.arraycopy(arguments, 0, values, 1, arguments.length);
        JSONObject payload = hub.invoke(method, afterSend, values);
        String result = Json.text(payload, "R");
        if (result.equalsIgnoreCase("failed") || result.equalsIgnoreCase("failure")
                || result.equalsIgnoreCase("false")) {
            throw new IOException("H2Pineapple rechazó el cambio.");
        }
    }

    /**
     * Builds a fresh map each call, so callers can add their own keys to it.
     */
    private Map<String, String> scope() throws IOException {
        Account account = requireActive();
        return Json.query("instance", account.server.instance,
                "bridge", account.location.address.toASCIIString());
    }

    private Account requireActive() throws IOException {
        if (active == null) {
            throw new SessionEnded();
        }
        return active;
    }

    private void requireAdmin() throws IOException {
        if (!requireActive().admin()) {
            throw new IOException("Esta opción requiere un administrador.");
        }
    }

    private JSONObject api(String method, String path, Map<String, String> query,
            JSONObject body) throws IOException, JSONException {
        return api(method, path, query, body, 10_000);
    }

    /**
     * An empty response body is read as an empty object, which counts as success. An explicit
     * "ok": false becomes a 400 Problem carrying the whole reply.
     */
    private JSONObject api(String method, String path, Map<String, String> query,
            JSONObject body, int timeoutMillis) throws IOException, JSONException {
        String text = api.request(method, path, query, body == null ? null : body.toString(),
                JSON, timeoutMillis);
        JSONObject payload = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (!payload.optBoolean("ok", true)) {
            throw new HttpsExchange.Problem(400, payload.toString());
        }
        return payload;
    }

    private static JSONArray eventItems(JSONArray arguments) throws JSONException {
        return Json.items(arguments.opt(0));
    }

    /**
     * With pendingOnly it deletes only a session that was never activated; otherwise it deletes
     * the current one. It uses a 2.5-second timeout and ignores I/O errors.
     */
    private void quietlyClear(boolean pendingOnly) {
        try {
            Map<String, String> query = pendingOnly ? Json.query("pendingOnly", "1") : Collections.emptyMap();
            api.request("DELETE", "/api/accounts/session", query, null, null, 2_500);
        } catch (IOException ignored) {
            // Best effort; a failed clear is ignored.
        }
    }

    /**
     * The account is cleared before the hub is closed, so requireActive fails at once for any
     * caller racing with the shutdown.
     */
    private void closeConnection() {
        active = null;
        if (hub != null) {
            hub.close();
        }
        hub = null;
    }

    /**
     * Asks the central API to end the session only when an account is logged in, then always
     * closes the hub.
     */
    @Override
    public void close() {
        if (active != null) {
            quietlyClear(false);
        }
        closeConnection();
    }

    /**
     * Thrown when there is no active account or the central session no longer matches.
     */
    static final class SessionEnded extends IOException {
        SessionEnded() {
            super("La sesión expiró o fue reemplazada. Inicia sesión de nuevo.");
        }
    }

    /**
     * Each constant pairs a central endpoint with the reply key that holds that feature's state.
     */
    enum Feature {
        HIT_REG("/api/hitreg", "hitReg"), REWIND("/api/hitreg/safety", "rewindSafety"),
        SPAWN("/api/spawn", "spawn"), SHIELD("/api/shieldfx", "shieldFx"),
        PREMIUM("/api/premium", "premiumFeatures");

        final String path;
        final String key;

        Feature(String path, String key) {
            this.path = path;
            this.key = key;
        }
    }

    record Location(String name, URI address) {
    }

    record Bootstrap(List<Location> locations, URI preferred) {
    }

    record Server(String index, String instance, String name) {
    }

    /**
     * Guests pass login but fail admin(), so requireAdmin blocks them.
     */
    record Account(String username, String role, String sessionId, Server server, Location location) {
        boolean admin() {
            return role.equals("admin") || role.equals("superadmin");
        }
    }

    record Snapshot(JSONObject status, JSONArray players) {
    }

    record Playlist(String name, JSONArray variants, boolean editable) {
    }

    record PlaylistFile(String content, boolean editable) {
    }
}
