/*
 * Unit tests of single helpers that need no running server: Json, MapCatalog, VariantFeatures, the
 * form and error handling of HttpsExchange, and the drawing of HaloBackdrop and HaloGlyph. Each
 * test builds its own objects; only the drawing test switches Robolectric to native graphics so
 * real pixels can be read.
 */
package lat.halocol.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @Test public void jsonHelpersKeepOrderAndReadNullsAsEmpty() throws Exception {
        // Keys and values alternate; a repeated key keeps its first position but takes the last
        // value, so a=1, b=2, a=3 gives {a=3, b=2}, and a key without a value throws.
        assertEquals("{a=3, b=2}", Json.query("a", "1", "b", "2", "a", "3").toString());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Json.query("a"));
        // null and JSON null both read as an empty array, a string is parsed as JSON, and a number
        // throws.
        assertEquals(0, Json.items(null).length());
        assertEquals(0, Json.items(JSONObject.NULL).length());
        assertEquals(2, Json.items("[1,2]").length());
        assertThrows(JSONException.class, () -> Json.items(5));
        assertThrows(JSONException.class, () -> Json.item(5));
        // text gives an empty string both for a JSON null and for a missing key.
        assertEquals("", Json.text(new JSONObject("{\"a\":null}"), "a"));
        assertEquals("", Json.text(new JSONObject(), "a"));
    }

    @Test public void theMapCatalogFindsAliasesAndListsOnlyCustomMaps() {
        MapCatalog maps = new MapCatalog(RuntimeEnvironment.getApplication().getAssets());
        // The folder part, case and ".map" suffix are ignored, and "cyclotron" resolves to the
        // entry named "Ivory Tower".
        assertEquals(new MapCatalog.Entry("Ivory Tower", "ivory-tower.png"), maps.find("maps\\CYCLOTRON.map"));
        assertEquals(maps.identity("Ivory Tower"), maps.identity("cyclotron"));
        // An unknown map keeps its own spelling and gets the generic custom-map image.
        assertEquals(new MapCatalog.Entry("Forja Ñandú", "custom-map.png"), maps.find("a/b/Forja Ñandú.MAP"));
        assertEquals("Sin mapa confirmado", maps.find("").label());
        // identity folds case and accents, so "forja nandu" equals "Forja Ñandú".
        assertEquals(maps.identity("forja nandu"), maps.identity("Forja Ñandú"));
        Hpl document = new Hpl("[Playlist]\n[Match]\nMap=Lockout\n[Match]\nMap=Forja Nandu\n[Match]\nMap=Cielo\n");
        List<String> custom = maps.custom(document, List.of("Forja Ñandú", " ", "Beaver Creek")).stream()
            .map(MapCatalog.Choice::code).collect(Collectors.toList());
        // The expected list drops the blank entry, Lockout and Beaver Creek, merges the document's
        // "Forja Nandu" into the listed "Forja Ñandú", and adds "Cielo" from the document.
        assertEquals(List.of("Forja Ñandú", "Cielo"), custom);
        // A missing image file yields a bitmap as wide as the custom-map image.
        assertEquals(maps.image("custom-map.png").getWidth(), maps.image("falta.png").getWidth());
    }

    @Test public void variantFeaturesNeedEveryValueAndWriteOnlyChangedMetadata() {
        VariantFeatures features = new VariantFeatures(Harness.launch());
        assertEquals("La configuración avanzada está incompleta. Vuelve a abrir la variante.",
            assertThrows(IllegalArgumentException.class, features::payload).getMessage());
        String hpl = "[Playlist]\n[Custom Variant]\nName=Duelo\n[Match]\nVariant=Duelo\nMap=Lockout\n";
        // With no value changed, addMetadata returns the HPL text unchanged.
        assertEquals(hpl, features.addMetadata(hpl, "Duelo"));
    }

    @Test public void formsAreEncodedInOrderAndProblemsReadTheirBody() {
        // Pairs keep their order, a space becomes "+", "&" and "=" are escaped, and "ñ" is written
        // as its UTF-8 bytes C3 B1.
        assertEquals("b=1+2&a=%26%3D%C3%B1", HttpsExchange.form(Json.query("b", "1 2", "a", "&=ñ")));
        HttpsExchange.Problem coded = new HttpsExchange.Problem(409, "{\"error\":\"Ocupado\",\"code\":\"BUSY\"}");
        assertEquals("Ocupado", coded.getMessage());
        assertEquals("BUSY", coded.code);
        // A body that is not JSON falls back to a message built from the status code and an empty
        // code.
        HttpsExchange.Problem plain = new HttpsExchange.Problem(502, "<html>");
        assertEquals("El servidor respondió con código 502.", plain.getMessage());
        assertEquals("", plain.code);
        HttpsExchange exchange = new HttpsExchange(java.net.URI.create("https://panel.example"));
        // A host-relative path, a ".." segment and a path without a leading slash are all rejected
        // with the same message.
        for (String path : new String[]{"//otro.example/api", "/api/../x", "api"})
            assertEquals("Ruta no válida.", assertThrows(IOException.class, () -> exchange.request("GET", path, Map.of(), null, null, 1000)).getMessage());
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBackdropStaysOpaqueWhenDrawnAgainAndDrawablesKeepTheirAlpha() {
        HaloBackdrop backdrop = new HaloBackdrop(1);
        backdrop.setBounds(0, 0, 90, 90);
        Bitmap first = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        backdrop.draw(new Canvas(first));
        Bitmap second = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        backdrop.draw(new Canvas(second));
        // Shifting by 24 keeps the alpha byte; it must be non-zero, and a second draw must give
        // the same pixel, so drawing does not build up.
        assertNotEquals(0, first.getPixel(5, 5) >>> 24);
        assertEquals(first.getPixel(5, 5), second.getPixel(5, 5));
        backdrop.setAlpha(0);
        Bitmap faded = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        backdrop.draw(new Canvas(faded));
        // setAlpha(0) must make the backdrop fully transparent.
        assertEquals(0, faded.getPixel(5, 5) >>> 24);
        HaloGlyph glyph = new HaloGlyph("▶", 0xFFFFFFFF, 0xFF174F66);
        glyph.setBounds(0, 0, 28, 28);
        glyph.setAlpha(0);
        Bitmap icon = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888);
        glyph.draw(new Canvas(icon));
        // Both sample points of the glyph are transparent at alpha 0, so neither its symbol nor
        // its background color is drawn.
        assertEquals(0, icon.getPixel(14, 2) >>> 24);
        assertEquals(0, icon.getPixel(9, 14) >>> 24);
    }
}
