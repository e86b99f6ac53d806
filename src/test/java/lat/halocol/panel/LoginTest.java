package lat.halocol.panel;

import static lat.halocol.panel.Harness.click;
import static lat.halocol.panel.Harness.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test public void startShowsTheLoginScreen() {
        MainActivity ui = Harness.launch();
        assertNotNull(find(ui, "Panel HaloCol"));
        assertEquals(BuildConfig.PANEL_URL, ((EditText) find(ui, "Dirección de la Central")).getText().toString());
        assertNotNull(find(ui, "Conectar"));
        assertEquals(HaloBackdrop.class, ui.getWindow().getDecorView().getBackground().getClass());
    }

    @Test public void superadminLogsInUnbound() {
        MainActivity ui = Harness.login("LOCAL", "hubpass");
        assertNotNull(find(ui, "Instancia activa · HaloCol Local"));
        assertNotNull(find(ui, "LOCAL · superadmin"));
    }
}
