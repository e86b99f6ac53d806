package lat.halocol.panel;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Central and hub in memory. Central paths answer from {@code central} ("!401 body" throws that
 * status); each hub call in {@code hub} is answered in the send response, with its event; a call
 * that is missing gets a hub error.
 */
final class FakeExchange implements Exchange {
    final Map<String, String> central = new HashMap<>();
    /** method → {response event, its arguments as JSON}; a null event sends the reply alone. */
    final Map<String, String[]> hub = new HashMap<>();
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    String negotiate = "{\"ConnectionToken\":\"t\",\"ConnectionTimeout\":110}";
    String start = "{\"Response\":\"started\"}";
    volatile String poll = "";

    @Override
    public String request(String method, String path, Map<String, String> query, String body, String type, int timeout)
            throws IOException {
        calls.add(method + " " + path + (query.isEmpty() ? "" : " " + query) + (body == null || body.isEmpty() ? "" : " " + body));
        switch (path) {
            case "/signalr/negotiate": return negotiate;
            case "/signalr/connect": return "{\"S\":1}";
            case "/signalr/start": return start;
            case "/signalr/abort": return "";
            case "/signalr/poll": case "/signalr/reconnect":
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return poll;
            case "/signalr/send": try {
                JSONObject call = Json.item(URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8));
                String[] answer = hub.get(call.getString("M"));
                if (answer == null) return Json.object("I", call.get("I"), "E", "desconocido").toString();
                JSONObject reply = Json.object("I", call.get("I"), "R", "ok");
                if (answer[0] != null) reply.put("M", Json.array(Json.object("H", "serverhub", "M", answer[0], "A", Json.items(answer[1]))));
                return reply.toString();
            } catch (org.json.JSONException bad) {
                throw new IOException(bad);
            }
            default:
        }
        String answer = central.get(method + " " + path);
        if (answer == null) throw new HttpsExchange.Problem(404, "");
        if (answer.startsWith("!")) throw new HttpsExchange.Problem(Integer.parseInt(answer.substring(1, 4)), answer.substring(5));
        return answer;
    }

    /** A Central and hub that let "admin" log in, bound, to instance LOCAL as an admin. */
    static FakeExchange bound() {
        FakeExchange fake = new FakeExchange();
        fake.central.put("POST /api/accounts/login", "{\"upstreamPassword\":\"hub\",\"instance\":\"local\"}");
        fake.central.put("POST /api/accounts/session/activate",
            "{\"sessionId\":\"s1\",\"role\":\"admin\",\"instance\":\"LOCAL\",\"username\":\"admin\"}");
        fake.hub.put("LoginEventGeo", new String[]{"LoginEvent", "[\"Success\"]"});
        fake.hub.put("GetServerListEvent", new String[]{"GetServerListEvent", "[[{\"Instance\":\"LOCAL\",\"Index\":\"3\",\"Name\":\"Sala\"}]]"});
        return fake;
    }

    HaloClient client() {
        return new HaloClient(java.net.URI.create("https://central.example"), ignored -> this);
    }

    static HaloClient.Location location() {
        return new HaloClient.Location("Local", java.net.URI.create("https://hub.example:443"));
    }
}
