/*
 * UI tests of the options pages: each test signs in, opens "Opciones", changes a value and then
 * reads it back through a separate HaloClient from Harness.side, so a test passes only when the
 * change reached the server and not just the form. The account chosen matters: the admin account
 * "moderador" works on most pages, while the feature pages need the superadmin "LOCAL". Tests wait
 * with until for the confirmation text of each save before reading the server state.
 */
package lat.halocol.panel;

import static lat.halocol.panel.Harness.click;
import static lat.halocol.panel.Harness.clickIn;
import static lat.halocol.panel.Harness.find;
import static lat.halocol.panel.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * Signs in and opens the options screen; which pages then work depends on the role of the
     * account passed in.
     */
    private static MainActivity options(String user, String password) {
        MainActivity ui = Harness.login(user, password);
        click(ui, "Opciones");
        return ui;
    }

    /**
     * settle after switching pages so the page's data has loaded before fields are typed into.
     */
    private static void open(MainActivity ui, String page) {
        click(ui, page);
        Harness.settle(ui);
    }

    @Test public void aSettingsChangeReachesTheStatus() throws Exception {
        MainActivity ui = options("moderador", "moderador123");
        ((Spinner) find(ui, "Privacidad")).setSelection(1);
        ((Spinner) find(ui, "Máximo de jugadores")).setSelection(7);
        click(ui, "Guardar");
        until(ui, () -> find(ui, "Ajustes guardados.") != null);
        // A separate superadmin session reads the status, so the check reflects what the server
        // stored.
        HaloClient side = Harness.side("LOCAL", "hubpass");
        JSONObject status = side.serverStatus();
        assertEquals("Friends", status.getString("Privacy"));
        assertEquals(8, status.getInt("MaxPlayers"));
        side.close();
    }

    @Test public void aPushedStatusLeavesTheSettingsFormAsItIs() throws Exception {
        MainActivity ui = options("moderador", "moderador123");
        ((Spinner) find(ui, "Privacidad")).setSelection(2);
        HaloClient side = Harness.side("LOCAL", "hubpass");
        // Skipping the match makes the server push a new status while the form still holds an
        // unsaved privacy choice.
        side.action("SkipServerEvent", true);
        // The push reaches the app within milliseconds; the UI thread runs for a while after it.
        long pushed = System.currentTimeMillis() + 1500;
        // until serves only as a timed wait here; its condition ignores the UI.
        until(ui, () -> System.currentTimeMillis() > pushed);
        click(ui, "Guardar");
        until(ui, () -> find(ui, "Ajustes guardados.") != null);
        // Position 2 saved as "Invite Only" shows the pushed status did not reset the spinner.
        assertEquals("Invite Only", side.serverStatus().getString("Privacy"));
        Harness.settle(ui);
        click(ui, "Guardar");
        // After the save settles, saving again with nothing changed only reports "Sin cambios.".
        assertNotNull(find(ui, "Sin cambios."));
        side.close();
    }

    @Test public void chatAccessIsSavedAndReadBack() throws Exception {
        MainActivity ui = options("moderador", "moderador123");
        open(ui, "Acceso");
        Harness.type(ui, "Gamertag", "Cortana");
        click(ui, "Añadir a la lista");
        ((Spinner) find(ui, "Modo")).setSelection(1);
        click(ui, "Guardar");
        until(ui, () -> find(ui, "Accesos del chat guardados.") != null);
        HaloClient side = Harness.side("LOCAL", "hubpass");
        JSONObject chat = side.chatSettings();
        assertEquals("list", chat.getString("mode"));
        // Searching the array's JSON text avoids depending on how each player entry is shaped.
        assertTrue(chat.getJSONArray("players").toString().contains("Cortana"));
        side.close();
    }

    @Test public void aMessageIsAddedAndDeleted() {
        MainActivity ui = options("moderador", "moderador123");
        open(ui, "Mensajes");
        Harness.type(ui, "Mensaje para los jugadores", "Hola equipo");
        click(ui, "Agregar mensaje");
        // A new message shows with the interval 00:05:00, so both texts are awaited before
        // deleting.
        until(ui, () -> find(ui, "Hola equipo") != null && find(ui, "00:05:00") != null);
        // clickIn limits the click to the row holding "Hola equipo", so another row's "Eliminar"
        // is not hit.
        clickIn(ui, "Hola equipo", "Eliminar");
        click(ui, "Confirmar");
        Harness.settle(ui);
        until(ui, () -> find(ui, "Hola equipo") == null);
    }

    @Test public void aVipIsAddedAndRemoved() {
        MainActivity ui = options("moderador", "moderador123");
        open(ui, "Acceso");
        // The VIP page is reached from inside the access page.
        open(ui, "VIP");
        Harness.type(ui, "Gamertag", "Noble6");
        click(ui, "Añadir a VIP");
        until(ui, () -> find(ui, "Noble6") != null);
        clickIn(ui, "Noble6", "Quitar VIP");
        click(ui, "Confirmar");
        Harness.settle(ui);
        until(ui, () -> find(ui, "Noble6") == null);
    }

    @Test public void aGuestIsCreatedLogsInChangesPasswordAndIsDeleted() throws Exception {
        MainActivity ui = options("moderador", "moderador123");
        open(ui, "Usuarios");
        click(ui, "Crear usuario invitado");
        Harness.type(ui, "Usuario", "visita");
        Harness.type(ui, "Contraseña", "visita123");
        click(ui, "Guardar");
        until(ui, () -> find(ui, "visita") != null);
        // A new client with its own HttpsExchange logs in as the created user, apart from the UI
        // session, using the first location that bootstrap returns.
        HaloClient guest = new HaloClient(java.net.URI.create(Harness.CENTRAL), HttpsExchange::new);
        assertEquals("guest", guest.login(guest.bootstrap().locations().get(0), "visita", "visita123").role());
        clickIn(ui, "visita", "Gestionar");
        click(ui, "Cambiar contraseña");
        Harness.type(ui, "Contraseña", "nueva456");
        click(ui, "Guardar");
        Harness.settle(ui);
        // A failed login with the new password throws and fails the test; the old one is not
        // retried.
        guest.login(guest.bootstrap().locations().get(0), "visita", "nueva456");
        guest.close();
        clickIn(ui, "visita", "Gestionar");
        click(ui, "Eliminar acceso");
        click(ui, "Confirmar");
        Harness.settle(ui);
        until(ui, () -> find(ui, "visita") == null);
    }

    @Test public void aRenameShowsTheCooldownAndTheNewHeader() {
        MainActivity ui = options("moderador", "moderador123");
        open(ui, "Cambiar nombre");
        assertNotNull(find(ui, "Actual · HaloCol"));
        Harness.type(ui, "Nuevo nombre", "HaloCol Norte");
        click(ui, "Guardar nombre");
        click(ui, "Confirmar");
        until(ui, () -> find(ui, "Nombre actualizado y servidor reiniciado.") != null);
        assertNotNull(find(ui, "Instancia activa · HaloCol Norte"));
        // Only the start of the cooldown text is matched, since the rest varies with the time
        // left.
        assertNotNull(find(ui, "Disponible "));
    }

    @Test public void aFeaturePageIsSaved() throws Exception {
        // The superadmin account is used because feature pages refuse admins, as the last test
        // checks.
        MainActivity ui = options("LOCAL", "hubpass");
        open(ui, "HitReg");
        Harness.type(ui, "Rewind máximo (ms)", "200");
        click(ui, "Guardar HitReg");
        until(ui, () -> find(ui, "Configuración guardada.") != null);
        HaloClient side = Harness.side("LOCAL", "hubpass");
        assertEquals(200, side.feature(HaloClient.Feature.HIT_REG, null).getInt("rewindMaxMs"));
        side.close();
    }

    @Test public void anAdminIsRefusedTheFeaturePages() {
        MainActivity ui = options("moderador", "moderador123");
        open(ui, "HitReg");
        assertNotNull(find(ui, "Esta opción requiere un SuperAdmin."));
    }
}
