/*
 * Talks the SignalR long-polling protocol to the serverhub hub through an Exchange. open()
 * negotiates a connection token, connects and starts, then runs a daemon thread that keeps polling
 * and passes each batch to accept(). invoke() posts a hub call tagged with a counter-based id and
 * waits up to 9 seconds for the matching reply, which can come from the POST response or from the
 * poll thread; requestEvent() then also waits for a named hub event. The pending replies and event
 * waiters live in concurrent maps shared by callers and the poller, and stopWaiting() fails them
 * all when polling ends or close() runs.
 */
package lat.halocol.panel;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SignalR implements AutoCloseable {
    private static final String HUB = "serverhub";
    private static final String CONNECTION_DATA = "[{\"name\":\"serverhub\"}]";
    private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";
    /**
     * Request timeout for negotiate, connect, start and send; polls use pollTimeoutMs instead.
     */
    private static final int FAST_TIMEOUT = 8500;
    private final Exchange http;
    private final AtomicInteger sequence = new AtomicInteger();
    /**
     * Pending invoke() calls keyed by correlation id, completed by dispatch() on whichever thread
     * receives the reply.
     */
    private final Map<String, CompletableFuture<JSONObject>> replies = new ConcurrentHashMap<>();
    /**
     * Event waiters keyed by lower-cased event name; requestEvent() allows at most one per name.
     */
    private final Map<String, CompletableFuture<JSONArray>> events = new ConcurrentHashMap<>();
    /**
     * Both the poll thread and invoke() callers update these through accept(), hence volatile.
     */
    private volatile String cursor = "";
    private volatile String groups = "";
    private volatile Consumer<JSONArray> statusEvents;
    private volatile boolean running;
    private Thread receiver;
    /**
     * Set in open() before the poll thread starts, so that thread sees them.
     */
    private String token = "";
    private int pollTimeoutMs = 115_000;

    /**
     * A server-side rejection, as opposed to a transport failure: the poll loop stops at once on
     * it, and invoke() throws it for replies carrying an error. As an IOException it is caught
     * wherever IOException is.
     */
    static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }

    SignalR(Exchange http) { this.http = http; }

    void open() throws IOException, JSONException {
        JSONObject negotiated = get("negotiate", Json.query("clientProtocol", "2.1",
                "connectionData", CONNECTION_DATA), FAST_TIMEOUT);
        token = Json.text(negotiated, "ConnectionToken");
        if (token.isEmpty()) throw new IOException("La ubicación no devolvió una conexión de H2Pineapple.");
        // ConnectionTimeout, 110 when absent, is clamped to 15..120 and padded by 10 before
        // converting: 110 gives 120000, 5 gives 25000 and 300 gives 130000.
        int poll = Math.max(15, Math.min(120, negotiated.optInt("ConnectionTimeout", 110)));
        pollTimeoutMs = (poll + 10) * 1000;
        // The connect reply can already carry messages, and accept() records its cursor so the
        // first poll resumes from there.
        JSONObject connected = get("connect", requestQuery(false), FAST_TIMEOUT);
        if (connected.optInt("S") != 1) {
            throw new IOException("H2Pineapple no inició el canal de eventos.");
        }
        accept(connected);
        JSONObject start = get("start", requestQuery(false), FAST_TIMEOUT);
        if (!"started".equalsIgnoreCase(start.optString("Response"))) {
            throw new IOException("H2Pineapple no confirmó la conexión.");
        }
        // running turns true only once start is confirmed, which is what lets invoke() proceed. As
        // a daemon, the receiver does not keep the process alive.
        running = true;
        receiver = new Thread(this::receive, "HaloCol-ServerHub");
        receiver.setDaemon(true);
        receiver.start();
    }

    boolean ready() { return running; }

    void watchStatus(Consumer<JSONArray> consumer) {
        statusEvents = consumer;
    }

    /**
     * Only polls pass true, adding the cursor and groups token once the server has sent them;
     * connect, start, send and abort leave them out.
     */
    private Map<String, String> requestQuery(boolean includeToken) {
        Map<String, String> query = Json.query("transport", "longPolling",
                "clientProtocol", "2.1", "connectionToken", token,
                "connectionData", CONNECTION_DATA);
        if (includeToken) {
            if (!cursor.isEmpty()) query.put("messageId", cursor);
            if (!groups.isEmpty()) query.put("groupsToken", groups);
        }
        return query;
    }

    private JSONObject get(String path, Map<String, String> query, int timeout)
            throws IOException, JSONException {
        String body = http.request("GET", "/signalr/" + path, query, null, null, timeout);
        // An empty body becomes an empty object, so callers see missing fields rather than a parse
        // error.
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    // Long-polling loop; gives up after three failures in a row or on HTTP 403.
    private void receive() {
        boolean reconnect = false;
        int failures = 0;
        try {
            while (running) {
                try {
                    // After a failure, or when a batch sets T to 1, the next request goes to
                    // reconnect instead of poll.
                    JSONObject result = get(reconnect ? "reconnect" : "poll",
                            requestQuery(true), pollTimeoutMs);
                    // close() can clear running while this request is blocked; the result is then
                    // dropped.
                    if (!running) return;
                    if (result.optInt("D") == 1) throw new Rejected(
                            "El servidor cerró la sesión de H2Pineapple.");
                    accept(result);
                    reconnect = result.optInt("T") == 1;
                    failures = 0;
                    // Waits the L value clamped to 50..5000 ms, so a batch without L waits 50 ms.
                    Thread.sleep(Math.max(50, Math.min(5000, result.optInt("L"))));
                } catch (Rejected rejected) {
                    break;
                } catch (IOException | JSONException failure) {
                    // failures resets after any good batch, and the wait grows with it: 400 ms
                    // after the first failure in a row, 800 after the second.
                    failures++;
                    reconnect = true;
                    boolean fatalPanel = failure instanceof HttpsExchange.Problem problem
                            && problem.status == 403;
                    if (failures >= 3 || fatalPanel) break;
                    Thread.sleep(failures * 400L);
                }
            }
        } catch (InterruptedException interrupted) {
            // close() interrupts the thread; the flag is restored and the finally block fails the
            // pending waits.
            Thread.currentThread().interrupt();
        } finally {
            // However the loop ends, pending invoke() and requestEvent() calls are failed instead
            // of waiting out their 9 seconds.
            stopWaiting();
        }
    }

    /**
     * Records the cursor and groups token, then dispatches both the batch and each object in its M
     * array, so a reply or event is found at either level.
     */
    private void accept(JSONObject batch) {
        if (batch.has("C")) cursor = batch.optString("C", cursor);
        if (batch.has("G")) groups = batch.optString("G", groups);
        dispatch(batch);
        JSONArray messages = batch.optJSONArray("M");
        if (messages == null) return;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item != null) dispatch(item);
        }
    }

    private void dispatch(JSONObject item) {
        if (item.has("I")) {
            CompletableFuture<JSONObject> reply = replies.get(item.optString("I"));
            if (reply != null) reply.complete(item);
        }
        // Only serverhub messages, in any case, count as events; the method name is lower-cased to
        // match requestEvent keys.
        if (!HUB.equalsIgnoreCase(item.optString("H"))) return;
        String event = item.optString("M").toLowerCase(Locale.ROOT);
        CompletableFuture<JSONArray> waiting = events.get(event);
        JSONArray args = item.optJSONArray("A");
        if (args == null) return;
        Consumer<JSONArray> status = statusEvents;
        // Status events go to the watchStatus consumer on each arrival and also complete a
        // requestEvent waiting for the same name.
        if (status != null && event.equals("getserverstatusevent")) status.accept(args);
        if (waiting != null) waiting.complete(args);
    }

    JSONObject invoke(String method, Object... arguments) throws IOException, JSONException {
        return invoke(method, null, arguments);
    }

    /**
     * The reply future is registered before sending, so a reply the poll thread receives during
     * the POST is not lost. onSent runs after the POST returns, the POST body may itself hold the
     * reply, and a non-null E turns it into Rejected. finally drops the future on every path.
     */
    JSONObject invoke(String method, Runnable onSent, Object[] arguments)
            throws IOException, JSONException {
        if (!running) throw new IOException("La conexión con H2Pineapple se cerró. Vuelve a ingresar.");
        // Ids count up from 0 for each instance: "0", "1", "2" and so on.
        String correlation = Integer.toString(sequence.getAndIncrement());
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        replies.put(correlation, reply);
        try {
            JSONObject message = Json.object("H", HUB, "M", method, "A", Json.array(arguments),
                    "I", correlation);
            String delivered = http.request("POST", "/signalr/send", requestQuery(false),
                    HttpsExchange.form(Json.query("data", message.toString())), FORM, FAST_TIMEOUT);
            if (onSent != null) onSent.run();
            if (!delivered.isEmpty()) accept(new JSONObject(delivered));
            JSONObject result = await(reply);
            if (!result.isNull("E")) throw new Rejected("El servidor rechazó la operación " + method + ".");
            return result;
        } finally {
            replies.remove(correlation);
        }
    }

    /**
     * The event waiter is registered before invoking, so an event arriving before the reply still
     * completes it. A second concurrent call for the same event fails at once. The reply gets up
     * to 9 s, then the event gets its own 9 s.
     */
    JSONArray requestEvent(String invoke, String response, Object... arguments)
            throws IOException, JSONException {
        String key = response.toLowerCase(Locale.ROOT);
        CompletableFuture<JSONArray> waiting = new CompletableFuture<>();
        if (events.putIfAbsent(key, waiting) != null) {
            throw new IOException("Ya hay una consulta pendiente.");
        }
        try {
            invoke(invoke, arguments);
            return await(waiting);
        } finally {
            events.remove(key);
        }
    }

    /**
     * Any exceptional completion, including stopWaiting's closed error, becomes a lost-connection
     * IOException; an interruption restores the thread's flag first.
     */
    private static <T> T await(CompletableFuture<T> future) throws IOException {
        try {
            return future.get(9, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            throw new IOException("Se perdió la conexión con el servidor.");
        } catch (TimeoutException timeout) {
            throw new IOException("El servidor no confirmó la solicitud a tiempo.");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("La solicitud se interrumpió.");
        }
    }

    /**
     * Completing a future that is already done has no effect. The maps are left as they are
     * because invoke() and requestEvent() remove their own entries.
     */
    private void stopWaiting() {
        running = false;
        IOException closed = new IOException("Conexión cerrada.");
        for (CompletableFuture<JSONObject> reply : replies.values()) reply.completeExceptionally(closed);
        for (CompletableFuture<JSONArray> event : events.values()) event.completeExceptionally(closed);
    }

    /**
     * Fails the waiters, stops the poll thread, then asks the server to abort. The abort still
     * needs the token in its query, so the token is cleared afterwards, and a second close() skips
     * the request.
     */
    @Override public void close() {
        stopWaiting();
        if (receiver != null) receiver.interrupt();
        if (!token.isEmpty()) {
            try {
                http.request("POST", "/signalr/abort", requestQuery(false), "", FORM, 2500);
            } catch (IOException ignored) {
                // Aborting is best effort.
            }
            token = "";
        }
    }
}
