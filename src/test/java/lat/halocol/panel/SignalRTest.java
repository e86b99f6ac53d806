/*
 * Tests of the SignalR client against a scripted FakeExchange, with no network. open runs
 * negotiate and start and must succeed before any call; invoke and requestEvent then send over the
 * hub, while watchStatus receives statuses from polling. close sends an abort and fails any
 * waiting request, and a disconnect marker in a poll ends the connection so later calls fail with
 * a message that asks the user to log in again.
 */
package lat.halocol.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalRTest {
    private static SignalR open(FakeExchange fake) throws Exception {
        SignalR hub = new SignalR(fake);
        hub.open();
        return hub;
    }

    @Test public void negotiateAndStartMustSucceed() {
        FakeExchange noToken = new FakeExchange();
        // A negotiate reply without a connection token makes open fail.
        noToken.negotiate = "{}";
        assertEquals("La ubicación no devolvió una conexión de H2Pineapple.", assertThrows(IOException.class, () -> open(noToken)).getMessage());
        FakeExchange notStarted = new FakeExchange();
        // A start reply that is not the expected confirmation also makes open fail.
        notStarted.start = "{\"Response\":\"later\"}";
        assertEquals("H2Pineapple no confirmó la conexión.", assertThrows(IOException.class, () -> open(notStarted)).getMessage());
    }

    @Test public void repliesAndEventsComeInTheSendResponseAndHubErrorsAreRejections() throws Exception {
        FakeExchange fake = new FakeExchange();
        // Calling "Ask" makes the fake reply with event "Answer" carrying [[1,2]].
        fake.hub.put("Ask", new String[]{"Answer", "[[1,2]]"});
        SignalR hub = open(fake);
        // The event name is matched ignoring case, "ANSWER" against "Answer"; the extra "x" is
        // sent as an argument.
        assertEquals("[[1,2]]", hub.requestEvent("Ask", "ANSWER", "x").toString());
        assertEquals("ok", hub.invoke("Ask").getString("R"));
        // A method the fake does not know returns a hub error, which invoke raises as Rejected.
        assertThrows(SignalR.Rejected.class, () -> hub.invoke("Nope"));
        hub.close();
        assertTrue(fake.calls.stream().anyMatch(call -> call.startsWith("POST /signalr/abort")));
        assertThrows(IOException.class, () -> hub.invoke("Ask"));
    }

    @Test public void aSecondPendingRequestForOneEventIsRefusedAndCloseFailsTheWaiter() throws Exception {
        FakeExchange fake = new FakeExchange();
        // A null reply means the fake never answers, so requestEvent keeps waiting.
        fake.hub.put("Slow", new String[]{null, null});
        SignalR hub = open(fake);
        CompletableFuture<Exception> first = CompletableFuture.supplyAsync(() -> {
            try {
                hub.requestEvent("Slow", "SlowEvent");
                return null;
            } catch (Exception e) {
                return e;
            }
        });
        while (fake.calls.stream().noneMatch(call -> call.startsWith("POST /signalr/send"))) Thread.sleep(10);
        // "slowevent" is the pending event in other case, so the second request is refused.
        assertEquals("Ya hay una consulta pendiente.", assertThrows(IOException.class, () -> hub.requestEvent("Other", "slowevent")).getMessage());
        hub.close();
        // close releases the blocked first request with an IOException within three seconds.
        assertTrue(first.get(3, TimeUnit.SECONDS) instanceof IOException);
    }

    @Test public void polledStatusesReachTheWatcherAndADisconnectEndsThePolling() throws Exception {
        FakeExchange fake = new FakeExchange();
        SignalR hub = open(fake);
        CompletableFuture<JSONArray> pushed = new CompletableFuture<>();
        hub.watchStatus(pushed::complete);
        // A poll message carrying GetServerStatusEvent from ServerHub is delivered as its argument
        // array to the watcher.
        fake.poll = Json.object("M", Json.array(Json.object("H", "ServerHub", "M", "GetServerStatusEvent",
            "A", Json.array(Json.object("GameState", "InGame"))))).toString();
        assertEquals("InGame", ((JSONObject) pushed.get(3, TimeUnit.SECONDS).get(0)).getString("GameState"));
        // A poll with D set marks a disconnect; the loop gives ready up to three seconds to turn
        // false.
        fake.poll = "{\"D\":1}";
        long end = System.currentTimeMillis() + 3000;
        while (hub.ready() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(hub.ready());
        assertEquals("La conexión con H2Pineapple se cerró. Vuelve a ingresar.", assertThrows(IOException.class, () -> hub.invoke("Ask")).getMessage());
    }
}
