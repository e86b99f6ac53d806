/*
 * Resolves map names from the server or from documents to a display label and an asset image,
 * using rows read from maps.tsv at construction. Each row is code, label, image and optional
 * aliases, and every cell except the image is indexed under a normalized key. Names not in the
 * table fall back to their bare file name and custom-map.png, and custom collects those,
 * deduplicated by identity. Images are decoded from assets under maps/ and kept in a byte-sized
 * LRU cache.
 */
package lat.halocol.panel;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MapCatalog {
    record Entry(String label, String image) {}
    record Choice(String code, Entry entry) {}

    private final AssetManager assets;
    private final List<Choice> classics = new ArrayList<>();
    private final Map<String,Entry> maps = new HashMap<>();
    /**
     * The limit is 12 MiB of pixel data: one 512×512 ARGB_8888 bitmap counts 1,048,576 bytes, so
     * about twelve fit.
     */
    private final LruCache<String,Bitmap> images = new LruCache<>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    MapCatalog(AssetManager assets) {
        this.assets = assets;
        try (var input = assets.open("maps.tsv");
             var reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cells = line.split("\t");
                // Blank lines and rows with fewer than three cells are skipped.
                if (cells.length < 3) continue;
                Entry entry = new Entry(cells[1], cells[2]);
                classics.add(new Choice(cells[0], entry));
                // When keys collide, a later row overwrites an earlier one.
                for (int i = 0; i < cells.length; i++)
                    if (i != 2) maps.put(key(cells[i]), entry);
            }
        } catch (IOException ignored) { /* El panel permanece usable con la imagen genérica. */ }
    }

    Entry find(String raw) {
        // Strips everything up to the last slash or backslash, then a case-insensitive ".map"
        // suffix: "maps\\Foo.MAP" gives "Foo".
        String file = raw.replace('\\', '/').replaceFirst(".*/", "")
                .replaceFirst("(?i)\\.map$", "");
        Entry known = maps.get(key(file));
        return known != null ? known : new Entry(file.isEmpty() ? "Sin mapa confirmado" : file, "custom-map.png");
    }

    /**
     * Returns the internal list in file order, not a copy.
     */
    List<Choice> classics() { return classics; }

    /**
     * Server names are added first, so with putIfAbsent the server's spelling wins when it shares
     * an identity with a document entry.
     */
    List<Choice> custom(Hpl document, Collection<String> server) {
        Map<String,Choice> out = new LinkedHashMap<>();
        for (String raw : server) addCustom(out, raw);
        for (Hpl.Entry entry : document.entries()) addCustom(out, entry.map());
        return new ArrayList<>(out.values());
    }

    private void addCustom(Map<String,Choice> out, String raw) {
        if (raw.trim().isEmpty()) return;
        Entry entry = find(raw);
        // Only names that do not resolve to a table row are kept.
        if (entry.image().equals("custom-map.png"))
            out.putIfAbsent(identity(raw), new Choice(raw, entry));
    }

    String identity(String raw) {
        Entry entry = find(raw);
        // A known map is identified by its image, so aliases collapse into one. An unknown map is
        // identified by its label, so "a/Foo.map" and "FOO" both give "foo".
        return key(entry.image().equals("custom-map.png") ? entry.label() : entry.image());
    }

    Bitmap image(String file) {
        Bitmap cached = images.get(file);
        if (cached != null) return cached;
        try (var input = assets.open("maps/" + file)) {
            Bitmap loaded = BitmapFactory.decodeStream(input);
            if (loaded != null) images.put(file, loaded);
            return loaded;
        } catch (IOException missingSpecific) {
            // A missing asset falls back once to the generic image, and null is returned if that
            // is also missing. A decode returning null does not fall back.
            return file.equals("custom-map.png") ? null : image("custom-map.png");
        }
    }

    private static String key(String value) {
        // NFD splits accents into separate marks, which the filter then drops: "Más Allá" becomes
        // "masalla".
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
