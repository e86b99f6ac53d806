package lat.halocol.panel;

import static lat.halocol.panel.Harness.click;
import static lat.halocol.panel.Harness.find;
import static lat.halocol.panel.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    private static String label(MainActivity ui, JSONObject status) {
        return ui.maps().find(Json.text(status, "CurrentMap")).label();
    }

    @Test public void theCardShowsTheStatusAndThePlayers() throws Exception {
        MainActivity ui = Harness.login("moderador", "moderador123");
        HaloClient side = Harness.side("LOCAL", "hubpass");
        JSONObject status = side.serverStatus();
        assertNotNull(find(ui, label(ui, status)));
        assertNotNull(find(ui, "Estado · InGame"));
        assertNotNull(find(ui, "Playlist · " + Json.text(status, "CurrentPlaylist")));
        assertNotNull(find(ui, "JUGADORES · 2"));
        assertNotNull(find(ui, "Arbiter"));
        side.close();
    }

    @Test public void aPushedStatusUpdatesTheCard() throws Exception {
        MainActivity ui = Harness.login("moderador", "moderador123");
        HaloClient side = Harness.side("LOCAL", "hubpass");
        side.action("SkipServerEvent", true);
        JSONObject next = side.serverStatus();
        until(ui, () -> find(ui, label(ui, next)) != null && find(ui, "Variante · " + Json.text(next, "CurrentVariantName")) != null);
        side.close();
    }

    @Test public void skippingShowsTheNextMapOfTheRotation() throws Exception {
        MainActivity ui = Harness.login("moderador", "moderador123");
        HaloClient side = Harness.side("LOCAL", "hubpass");
        // The rotation starts over, then its first match is played.
        side.action("ChangePlaylistEvent", true, "HaloCol.hpl");
        side.action("SkipServerEvent", true);
        List<Hpl.Entry> rotation = new Hpl(side.playlistContent("HaloCol.hpl", side.serverStatus())).entries();
        String next = ui.maps().find(rotation.get(1).map()).label();
        click(ui, "Actualizar");
        Harness.settle(ui);
        click(ui, "Saltar");
        click(ui, "Confirmar");
        until(ui, () -> find(ui, "Nuevo mapa en juego · " + next) != null);
        assertNotNull(find(ui, "Variante · " + rotation.get(1).variant()));
        side.close();
    }

    @Test public void aClassicMapChosenLiveLeadsTheRotationAndPlays() throws Exception {
        MainActivity ui = Harness.login("moderador", "moderador123");
        HaloClient side = Harness.side("LOCAL", "hubpass");
        side.action("ChangePlaylistEvent", true, "HaloCol.hpl");
        click(ui, "Actualizar");
        Harness.settle(ui);
        click(ui, "Cambiar mapa");
        until(ui, () -> find(ui, "Waterworks") != null);
        click(ui, "Waterworks");
        // The picker closes once the switch is sent; the card then shows the pushed map.
        until(ui, () -> find(ui, "Elegir mapa") == null && find(ui, "Waterworks") != null);
        Hpl saved = new Hpl(side.playlistContent("HaloCol.hpl", side.serverStatus()));
        assertEquals("Waterworks", saved.entries().get(0).map());
        assertEquals("Off", saved.playlistOption("Shuffle", ""));
        assertEquals("Waterworks", Json.text(side.serverStatus(), "CurrentMap"));
        side.close();
    }

    @Test public void aGuestIsRefusedTheSkip() {
        MainActivity ui = Harness.login("invitado", "invitado123");
        click(ui, "Saltar");
        click(ui, "Confirmar");
        until(ui, () -> find(ui, "Esta opción requiere un administrador.") != null);
    }
}
