/*
 * Builds an editable panel of a variant's server-side gameplay options and tracks what the user
 * changes. show fetches the server values once through ui.submit, overrides each with a matching
 * value from the document's private metadata, keeps the result in effective, and then redraws one
 * spinner row per option. Picks that differ from effective go into changes. A request counter
 * stops a late fetch result from redrawing after pause or a newer show. addMetadata writes only
 * the changed options, while payload sends every option plus specialWeapon and needs a completed
 * load.
 */
package lat.halocol.panel;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class VariantFeatures {
    /**
     * The array order sets the row order, the metadata write order and the payload order. Each
     * values array lines up index by index with its labels. The values are Booleans, Integers or,
     * for cleanDroppedWeapons, strings.
     */
    private static final Feature[] OPTIONS = new Feature[]{
            toggle("instantRespawn", "Instant Respawn", "Reaparición instantánea"),
            numbers("teamLimit", "Max Players Per Team", "Máximo por equipo", false, 0, 1, 2, 3, 4, 5, 6, 7, 8),
            numbers(
                    "movementSpeed",
                    "Player Movement Speed",
                    "Velocidad de movimiento",
                    true,
                    100,
                    105,
                    110,
                    115,
                    120,
                    125,
                    130,
                    135,
                    140,
                    145,
                    150,
                    175,
                    200
            ),
            new Feature(
                    "cleanDroppedWeapons",
                    "Clean Dropped Weapons",
                    "Limpiar armas caídas",
                    new Object[]{"Off", "Swords", "All"},
                    new String[]{"Desactivado", "Solo espadas", "Todas las armas"},
                    false
            ),
            numbers(
                    "magnumDamage",
                    "Magnum Damage",
                    "Daño de la Magnum",
                    true,
                    100,
                    125,
                    150,
                    175,
                    200,
                    250,
                    300,
                    400,
                    500,
                    750,
                    1000
            ),
            numbers(
                    "rocketSpeed",
                    "Rocket Speed",
                    "Velocidad del cohete",
                    true,
                    100,
                    125,
                    150,
                    175,
                    200,
                    225,
                    250,
                    275,
                    300
            ),
            toggle("meleeOneHit", "Melee One Hit", "Cuerpo a cuerpo de un golpe"),
            numbers(
                    "meleeKnockback",
                    "Melee Knockback",
                    "Retroceso cuerpo a cuerpo",
                    true,
                    100,
                    150,
                    200,
                    300,
                    400,
                    600,
                    800
            )
    };
    /**
     * changes holds only picks that differ from effective, so an empty map means nothing was
     * edited.
     */
    private final MainActivity ui;
    private final Map<String, Object> changes = new LinkedHashMap<>();
    /**
     * effective holds only the options whose server value was one of the allowed values.
     */
    private final Map<String, Object> effective = new LinkedHashMap<>();
    /**
     * loaded stays null until the first fetch succeeds, and show uses that to decide between
     * fetching and rendering.
     */
    private JSONObject loaded;
    /**
     * The generation counter is bumped by show and pause.
     */
    private int request;

    VariantFeatures(MainActivity ui) {
        this.ui = ui;
    }

    /**
     * Index 0 is false and index 1 is true, matching the "Desactivado"/"Activado" labels.
     */
    private static Feature toggle(String key, String hpl, String label) {
        return new Feature(key, hpl, label, new Object[]{false, true}, new String[]{"Desactivado", "Activado"}, false);
    }

    private static Feature numbers(
            String key,
            String hpl,
            String label,
            boolean percent,
            Integer... values
    ) {
        String[] labels = new String[values.length];
        // A percent option shows 125 as "125 %". A plain option shows 0 as "Sin límite"
        // (teamLimit) and any other number as its digits.
        for (int i = 0; i < values.length; i++)
            labels[i] = percent ? values[i] + " %" : values[i] == 0 ? "Sin límite" : values[i].toString();
        return new Feature(key, hpl, label, values, labels, percent);
    }

    void show(
            LinearLayout target,
            String endpoint,
            Hpl document,
            Hpl.Variant variant,
            boolean editable
    ) {
        // The fetch callback captures this number and compares it with request later.
        int generation = ++request;
        target.removeAllViews();
        ui.add(target, ui.text("Funciones HaloCol", 17, MainActivity.WHITE, true));
        if (loaded == null) {
            TextView status = ui.text("Consultando la configuración de la variante…", 13, MainActivity.MUTED, false);
            ui.add(target, status);
            // Each press calls show again, which starts another fetch and raises request, so only
            // the newest callback redraws.
            ui.add(target, ui.button("Consultar", false, () -> show(target, endpoint, document, variant, editable)));
            ui.submit(
                    "Leyendo funciones HaloCol…",
                    () -> ui.client().variantFeatures(endpoint, variant.name()),
                    result -> {
                        loaded = result;
                        // Metadata is looked up by the option's hpl name in lower case.
                        Map<String, String> metadata = document.privateMetadata(variant);
                        for (Feature feature : OPTIONS) {
                            Object value = loaded.opt(feature.key);
                            // A server value outside the allowed list drops the option entirely.
                            // Otherwise a stored value wins if it matches: server 125 with stored
                            // "150%" gives 150.
                            if (feature.find(value) >= 0)
                                effective.put(feature.key, feature.fromMetadata(metadata.get(
                                        feature.hpl.toLowerCase(Locale.ROOT)), value));
                        }
                        // loaded is set even when the redraw below is skipped, so the next show
                        // renders without fetching.
                        ui.message("", false);
                        // Only redraw if no newer request or pause happened meanwhile
                        if (generation == request)
                            show(target, endpoint, document, variant, editable);
                    }
            );
            return;
        }
        for (Feature feature : OPTIONS) {
            // Options missing from effective get no row.
            int current = feature.find(effective.get(feature.key));
            if (current < 0) continue;
            LinearLayout row = ui.row();
            row.addView(ui.text(feature.label, 12, MainActivity.WHITE, true), ui.weight());
            Spinner spinner = ui.spinner(
                    feature.labels,
                    feature.find(changes.getOrDefault(feature.key, effective.get(feature.key))),
                    feature.label
            );
            spinner.setEnabled(editable);
            row.addView(spinner, ui.weight());
            target.addView(row);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id
                ) {
                    // Going back to the effective index removes the entry, so changed() turns
                    // false again instead of keeping a no-op change.
                    if (position == current) changes.remove(feature.key);
                    else changes.put(feature.key, feature.values[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        // This warns when at least one option was dropped during loading.
        if (effective.size() != OPTIONS.length) {
            ui.add(
                    target,
                    ui.text("La Central devolvió una parte de la configuración.", 13, MainActivity.ACCENT, false)
            );
        }
    }

    void pause() {
        // Raising the counter makes any in-flight fetch callback skip its redraw.
        request++;
    }

    boolean changed() {
        return !changes.isEmpty();
    }

    /**
     * Only changed options are written, keyed by the original-case hpl name in metadata form. For
     * example, meleeOneHit true becomes "On" and movementSpeed 150 becomes "150%". The result is
     * whatever writePrivateMetadata returns.
     */
    String addMetadata(String path, String entryName) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Feature feature : OPTIONS) {
            if (changes.containsKey(feature.key))
                values.put(feature.hpl, feature.metadata(changes.get(feature.key)));
        }
        return new Hpl(path).writePrivateMetadata(entryName, values);
    }

    JSONObject payload() {
        // There is one key/value pair per option plus one for specialWeapon, so 8 options need 18
        // slots.
        Object[] values = new Object[OPTIONS.length * 2 + 2];
        int index = 0;
        for (Feature feature : OPTIONS) {
            Object value = changes.getOrDefault(feature.key, effective.get(feature.key));
            // A value is null when the option was neither edited nor loaded, and the whole payload
            // is refused.
            if (value == null)
                throw new IllegalArgumentException(
                        "La configuración avanzada está incompleta. Vuelve a abrir la variante."
                );
            values[index++] = feature.key;
            values[index++] = value;
        }
        // specialWeapon is not editable here and is passed through exactly as the server returned
        // it.
        if (loaded == null || loaded.isNull("specialWeapon"))
            throw new IllegalArgumentException(
                    "La configuración de armas especiales no está disponible."
            );
        values[index++] = "specialWeapon";
        values[index] = loaded.opt("specialWeapon");
        // The array alternates key and value in OPTIONS order, ending with specialWeapon.
        return Json.object(values);
    }

    private record Feature(
            String key,
            String hpl,
            String label,
            Object[] values,
            String[] labels,
            boolean percent
    ) {
        int find(Object value) {
            for (int i = 0; i < values.length; i++) {
                // Comparing string forms while ignoring case lets a JSON true, "TRUE", the Integer
                // 125 or "all" match the stored values. A null value becomes "null" and matches
                // nothing.
                if (String.valueOf(values[i]).equalsIgnoreCase(String.valueOf(value))) return i;
            }
            return -1;
        }

        String metadata(Object value) {
            if (value instanceof Boolean enabled) return enabled ? "On" : "Off";
            // The percent suffix is added without a space, unlike the display label. A non-percent
            // 0 is written as "0".
            return value + (percent ? "%" : "");
        }

        Object fromMetadata(String stored, Object fallback) {
            if (stored == null) return fallback;
            for (Object value : values) {
                // Both the metadata form and the plain form are accepted, so "150%" and "150" both
                // give 150. A null or unknown stored value keeps the fallback.
                if (metadata(value).equalsIgnoreCase(stored) || value.toString().equalsIgnoreCase(stored))
                    return value;
            }
            return fallback;
        }
    }
}
