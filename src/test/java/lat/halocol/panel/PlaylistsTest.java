/*
 * UI tests of the playlist screens: the list, rotation order, file upload, match history, and the
 * variant editor with its feature page and duplicate action. Most tests first create a playlist
 * from the HPL text through a side HaloClient, then use the UI, then parse the saved file with Hpl
 * and compare values. Each test that creates a file uses its own file name. The upload helper
 * answers the activity's document-picker request through Robolectric's shadow instead of a real
 * picker.
 */
package lat.halocol.panel;

import static lat.halocol.panel.Harness.click;
import static lat.halocol.panel.Harness.clickIn;
import static lat.halocol.panel.Harness.find;
import static lat.halocol.panel.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * One variant "Duelo" used by two matches, Lockout then Midship, so a reorder and a variant
     * edit both show in the saved file.
     */
    private static final String HPL = "[Playlist]\nShuffle=Off\n\n[Custom Variant]\nName=Duelo\nGame Type=Slayer\nScore To Win=50\n\n"
        + "[Match]\nVariant=Duelo\nMap=Lockout\n\n[Match]\nVariant=Duelo\nMap=Midship\n";

    /**
     * The "Stock.hpl" row appearing marks the list as loaded.
     */
    private static MainActivity playlists() {
        MainActivity ui = Harness.login("moderador", "moderador123");
        click(ui, "Playlists");
        until(ui, () -> find(ui, "Stock.hpl") != null);
        return ui;
    }

    @Test public void theListShowsEachPlaylistWithItsVariants() {
        MainActivity ui = playlists();
        // The ▶ mark, the comma-joined variant types and the read-only label are all part of the
        // list rows.
        assertNotNull(find(ui, "▶ HaloCol.hpl"));
        assertNotNull(find(ui, "Slayer, Oddball"));
        assertNotNull(find(ui, "Solo lectura"));
    }

    @Test public void aReorderedRotationIsSavedAndReadBack() throws Exception {
        HaloClient side = Harness.side("LOCAL", "hubpass");
        // The file is created before the list opens so that it appears in the first load.
        side.createPlaylist("Orden.hpl", HPL, new JSONObject());
        MainActivity ui = playlists();
        clickIn(ui, "Orden.hpl", "Rotación");
        until(ui, () -> find(ui, "1. Lockout · Duelo") != null);
        // Moving the first match down swaps it with the second, making Midship number 1.
        clickIn(ui, "1. Lockout", "↓");
        assertNotNull(find(ui, "1. Midship · Duelo"));
        click(ui, "Guardar");
        until(ui, () -> find(ui, "Rotación guardada.") != null);
        assertEquals("Midship", new Hpl(side.playlistContent("Orden.hpl", new JSONObject())).entries().get(0).map());
        side.close();
    }

    @Test public void anUploadedFileIsWrittenAndABadNameIsRefused() throws Exception {
        MainActivity ui = playlists();
        File folder = Files.createTempDirectory("hpl").toFile();
        File good = new File(folder, "Subida.hpl");
        Files.writeString(good.toPath(), HPL);
        upload(ui, good);
        until(ui, () -> find(ui, "Subida.hpl subido.") != null);
        HaloClient side = Harness.side("LOCAL", "hubpass");
        // The file must come back as the exact text that was uploaded.
        assertEquals(HPL, side.playlistContent("Subida.hpl", new JSONObject()));
        File bad = new File(folder, "notas.txt");
        Files.writeString(bad.toPath(), HPL);
        upload(ui, bad);
        // A name not ending in ".hpl" is refused with this message and nothing is written.
        until(ui, () -> find(ui, "Escribe un nombre válido que termine en .hpl.") != null);
        side.close();
    }

    private static void upload(MainActivity ui, File file) {
        // settle first so earlier work cannot consume the started-activity record.
        Harness.settle(ui);
        click(ui, "Subir HPL");
        Intent request = shadowOf(ui).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Answers the ACTION_OPEN_DOCUMENT request as if the user had picked the file.
        shadowOf(ui).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test public void theHistoryListsASkippedMatch() throws Exception {
        HaloClient side = Harness.side("LOCAL", "hubpass");
        // The status is read before the skip, since the history must list the match that was
        // current then.
        JSONObject before = side.serverStatus();
        side.action("SkipServerEvent", true);
        MainActivity ui = Harness.login("moderador", "moderador123");
        click(ui, "Historial");
        // The label comes from the activity's own MapCatalog, so it matches the text the UI shows
        // for the raw map path.
        String map = ui.maps().find(Json.text(before, "CurrentMap")).label();
        until(ui, () -> find(ui, map) != null && find(ui, Json.text(before, "CurrentVariantName") + " · ") != null);
        side.close();
    }

    /** Creates a playlist on the stand-in and opens the editor of its variant Duelo. */
    private static MainActivity editDuelo(HaloClient side, String file) throws Exception {
        side.createPlaylist(file, HPL, new JSONObject());
        MainActivity ui = playlists();
        clickIn(ui, file, "Variantes");
        // The "· Editable" header shows the variants page has loaded before "Editar" is clicked.
        until(ui, () -> find(ui, file + " · Editable") != null);
        clickIn(ui, "Duelo", "Editar");
        return ui;
    }

    @Test public void anEditedVariantIsSavedAndReadBack() throws Exception {
        HaloClient side = Harness.side("LOCAL", "hubpass");
        MainActivity ui = editDuelo(side, "Edicion.hpl");
        click(ui, "Reglas generales");
        Harness.type(ui, "Puntos para ganar", "25");
        click(ui, "Volver al editor");
        click(ui, "Guardar cambios");
        until(ui, () -> find(ui, "Cambios guardados.") != null);
        Hpl saved = new Hpl(side.playlistContent("Edicion.hpl", new JSONObject()));
        // "Puntos para ganar" writes the "Score To Win" line, read back under the lower-case key
        // scoretowin as 25 instead of 50.
        assertEquals("25", saved.variants().get(0).values().get("scoretowin"));
        side.close();
    }

    @Test public void variantFeaturesAreSavedWithTheirMetadata() throws Exception {
        HaloClient side = Harness.side("LOCAL", "hubpass");
        MainActivity ui = editDuelo(side, "Funciones.hpl");
        click(ui, "Funciones HaloCol");
        // The condition asks for a Spinner, not just a view with that text, before a selection is
        // made.
        until(ui, () -> find(ui, "Velocidad de movimiento") instanceof android.widget.Spinner);
        ((android.widget.Spinner) find(ui, "Velocidad de movimiento")).setSelection(2);
        click(ui, "Volver al editor");
        click(ui, "Guardar cambios");
        // With features changed the save reports "Variante guardada." rather than "Cambios
        // guardados.".
        until(ui, () -> find(ui, "Variante guardada.") != null);
        assertEquals(110, side.variantFeatures("Funciones.hpl", "Duelo").getInt("movementSpeed"));
        Hpl saved = new Hpl(side.playlistContent("Funciones.hpl", new JSONObject()));
        assertEquals("110%", saved.privateMetadata(saved.variants().get(0)).get("player movement speed"));
        side.close();
    }

    @Test public void aDuplicatedVariantIsSavedUnderItsSuggestedName() throws Exception {
        HaloClient side = Harness.side("LOCAL", "hubpass");
        side.createPlaylist("Copias.hpl", HPL.replace("Duelo", "Bandera Roja"), new JSONObject());
        MainActivity ui = playlists();
        clickIn(ui, "Copias.hpl", "Variantes");
        until(ui, () -> find(ui, "Copias.hpl · Editable") != null);
        clickIn(ui, "Bandera Roja", "Duplicar");
        click(ui, "Guardar cambios");
        until(ui, () -> find(ui, "Cambios guardados.") != null);
        Hpl saved = new Hpl(side.playlistContent("Copias.hpl", new JSONObject()));
        // The suggestion cuts "Bandera Roja" to "Bandera Ro" before adding " Copia", 16 characters
        // in all, and the copy follows the original as the second variant.
        assertEquals("Bandera Ro Copia", saved.variants().get(1).name());
        side.close();
    }

    @Test public void aNewPlaylistOpensInTheEditor() {
        MainActivity ui = playlists();
        click(ui, "Nueva playlist");
        until(ui, () -> find(ui, "Nombre del archivo") != null);
        Harness.type(ui, "Nombre del archivo", "Fiesta");
        Harness.type(ui, "Primera variante", "Fiesta Slayer");
        click(ui, "Crear");
        // The name typed without extension becomes "Fiesta.hpl" in the editor header.
        until(ui, () -> find(ui, "Fiesta.hpl · Editable") != null);
        assertNotNull(find(ui, "Fiesta Slayer"));
    }

    @Test public void aReadOnlyPlaylistOffersNoEdits() {
        MainActivity ui = playlists();
        clickIn(ui, "Stock.hpl", "Variantes");
        until(ui, () -> find(ui, "Stock.hpl · Solo lectura") != null);
        assertNotNull(find(ui, "Duplicar lista"));
        assertNull(find(ui, "Nueva variante"));
        assertNull(find(ui, "Ajustes HPL"));
        // A read-only playlist still offers "Duplicar lista" but no variant edit, new-variant or
        // settings control.
        assertTrue(find(ui, "Editar") == null);
    }
}
