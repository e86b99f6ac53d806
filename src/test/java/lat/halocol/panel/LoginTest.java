/*
 * Robolectric UI tests that drive MainActivity through the Harness helpers, from the first screen
 * through connecting, signing in, signing out and losing a session. Each test launches its own
 * activity, finds views by their visible text or hint, and waits with until or settle for the
 * asynchronous server replies before asserting. One test carries state across two launches: an
 * account remembered in the first activity must be listed, used and removed in the second.
 */
package lat.halocol.panel;

import static lat.halocol.panel.Harness.click;
import static lat.halocol.panel.Harness.find;
import static lat.halocol.panel.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test public void startShowsTheLoginScreen() {
        MainActivity ui = Harness.launch();
        assertNotNull(find(ui, "Panel HaloCol"));
        // The address field starts filled with the build-time PANEL_URL, so a plain "Conectar"
        // works without typing.
        assertEquals(BuildConfig.PANEL_URL, ((EditText) find(ui, "Dirección de la Central")).getText().toString());
        assertNotNull(find(ui, "Conectar"));
        // The check compares the exact class, so a subclass of HaloBackdrop as window background
        // would fail it.
        assertEquals(HaloBackdrop.class, ui.getWindow().getDecorView().getBackground().getClass());
    }

    @Test public void aBadAddressShowsWhyOnTheField() {
        MainActivity ui = Harness.launch();
        // An address outside the expected domain must be refused with the reason set as the
        // field's error, which the assertion reads back.
        Harness.type(ui, "Dirección de la Central", "https://x/ruta");
        click(ui, "Conectar");
        assertEquals("Usa el dominio principal de HaloCol.", ((EditText) find(ui, "Dirección de la Central")).getError().toString());
    }

    @Test public void eachSeedAccountLogsIn() {
        // Each row holds user, password and the header text expected after login, built as "user ·
        // role".
        String[][] accounts = {{"LOCAL", "hubpass", "LOCAL · superadmin"}, {"moderador", "moderador123", "moderador · admin"},
            {"invitado", "invitado123", "invitado · guest"}};
        for (String[] account : accounts) {
            MainActivity ui = Harness.login(account[0], account[1]);
            assertNotNull(find(ui, "Instancia activa · HaloCol"));
            assertNotNull(find(ui, account[2]));
        }
    }

    @Test public void aWrongPasswordShowsItsMessageAndKeepsTheForm() {
        MainActivity ui = Harness.launch();
        Harness.connect(ui);
        Harness.signIn(ui, "moderador", "equivocada");
        // settle lets the rejected sign-in reply arrive before the form is inspected.
        Harness.settle(ui);
        assertNotNull(find(ui, "Contraseña incorrecta o acceso rechazado"));
        assertEquals("moderador", ((EditText) find(ui, "Usuario")).getText().toString());
        // find matches part of a text, so this bare prefix proves no active-instance header of any
        // name is shown.
        assertNull(find(ui, "Instancia activa"));
    }

    @Test public void aRememberedAccountIsListedUsedAndRemoved() {
        MainActivity first = Harness.launch();
        Harness.connect(first);
        ((CheckBox) find(first, "Recordar esta cuenta")).setChecked(true);
        Harness.signIn(first, "moderador", "moderador123");
        // Waiting for the header makes sure the login finished before "Salir" is pressed.
        until(first, () -> find(first, "Instancia activa") != null);
        click(first, "Salir");

        MainActivity again = Harness.launch();
        Harness.connect(again);
        // The saved account is listed as "user · Local" and "Usar" signs in with it without typing
        // the password.
        assertNotNull(find(again, "moderador · Local"));
        click(again, "Usar");
        until(again, () -> find(again, "moderador · admin") != null);
        click(again, "Salir");
        // "Quitar" sits on the connected login form, so the test connects again before removing
        // the account.
        Harness.connect(again);
        click(again, "Quitar");
        assertNull(find(again, "moderador · Local"));
    }

    @Test public void salirReturnsToTheLoginScreen() {
        MainActivity ui = Harness.login("moderador", "moderador123");
        click(ui, "Salir");
        assertNotNull(find(ui, "Conectar"));
        assertNull(find(ui, "Instancia activa"));
    }

    @Test public void anEndedSessionSendsTheNextActionToTheLogin() throws Exception {
        MainActivity ui = Harness.login("moderador", "moderador123");
        Harness.settle(ui);
        // Another login with the same account replaces this session on the Central.
        HaloClient other = Harness.side("moderador", "moderador123");
        // Any server action works as the trigger; skipping needs a "Confirmar", and its failure
        // must lead back to the login form with the expired-session message.
        click(ui, "Saltar");
        click(ui, "Confirmar");
        until(ui, () -> find(ui, "La sesión expiró o fue reemplazada") != null);
        assertNotNull(find(ui, "Conectar"));
        other.close();
    }
}
