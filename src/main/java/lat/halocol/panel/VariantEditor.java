/*
 * Builds the dialogs that list, view and edit the variants of one playlist (HPL) file, and that
 * create, copy or retune whole playlists. A file is read through the client on a background task,
 * then kept for 25 seconds so it can be reopened quickly; mode and option definitions come once
 * from a bundled JSON asset. Each variant editor collects pending changes in maps shared by its
 * category dialogs. On save, the changes are applied to a freshly parsed copy of the playlist and
 * written back along with the content they were based on. After each successful write the cache is
 * refreshed or dropped and the variant list is drawn again, and the editors' back buttons also
 * return to that list.
 */
package lat.halocol.panel;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the last read file and the loaded definitions; all other state lives in the dialogs
 * and lambdas each method creates.
 */
final class VariantEditor {
    /**
     * Last content read or written for cachedFile; readAt holds the elapsedRealtime at which it
     * was stored, and open reuses it only while it is younger than 25 seconds.
     */
    private HaloClient.PlaylistFile cached;
    /**
     * Lazily loaded array of mode definitions; modes() and findMode read this field directly, so
     * definitions() must have succeeded before they run.
     */
    private JSONArray definitions;
    private long readAt;
    private String cachedFile = "";
    private final MainActivity ui;

    VariantEditor(MainActivity ui) { this.ui = ui; }

    /**
     * Clearing only cached is enough to force a fresh read, because open checks cached != null
     * before it compares the name or age.
     */
    void invalidate() { cached = null; }

    /**
     * Loads the asset once and memoizes it; the whole stream is buffered in 8 KB chunks and parsed
     * as UTF-8, so a read or parse failure throws to the caller and leaves the field null for a
     * retry.
     */
    private JSONArray definitions() throws Exception {
        if (definitions != null) return definitions;
        try (InputStream input = ui.getAssets().open("variant_rules.json");
             ByteArrayOutputStream text = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) text.write(buffer, 0, read);
            definitions = new JSONArray(text.toString("UTF-8"));
            return definitions;
        }
    }

    /**
     * Reuses the cached file when the name matches ignoring case and less than 25,000 ms have
     * passed. For example, a file read at 100,000 ms and reopened at 120,000 ms is listed without
     * a read. Otherwise definitions and the file are loaded together on a background task.
     */
    void open(String file, JSONObject context) {
        if (cached != null && cachedFile.equalsIgnoreCase(file) && SystemClock.elapsedRealtime() - readAt < 25_000) { list(file, context, cached); return; }
        ui.submit("Leyendo variantes…", () -> { definitions(); return ui.client().playlistFile(file, context); }, result -> {
            // The cache is set only after both loads succeed, so a cache hit also implies the
            // definitions are present.
            cached = result; cachedFile = file; readAt = SystemClock.elapsedRealtime(); ui.message("", false); list(file, context, result);
        });
    }

    /**
     * Parses the content into a new Hpl on every call, so edits held in an earlier Hpl object are
     * discarded unless they were saved. Every action dismisses this dialog before opening the
     * next, and the editors come back here through their back button.
     */
    private void list(String file, JSONObject context, HaloClient.PlaylistFile result) {
        Hpl playlist = new Hpl(result.content());
        LinearLayout box = padded();
        ui.add(box, ui.text(file + (result.editable() ? " · Editable" : " · Solo lectura"), 13, MainActivity.ACCENT, true));
        PanelDialog dialog = new PanelDialog.Builder(ui).setTitle("Editor de variantes").setView(scroll(box)).setNegativeButton("Cerrar", null).create();
        LinearLayout actions = ui.row();
        // Read-only files offer no create or settings actions; only copying the list and viewing
        // variants remain.
        if (result.editable()) {
            actions.addView(ui.button("Nueva variante", true, () -> { dialog.dismiss(); create(playlist, file, context, result); }), ui.weight());
            // Unlike the other actions, this one keeps the list open; playlistOptions dismisses it
            // as its parent only when it saves.
            actions.addView(ui.button("Ajustes HPL", false, () -> playlistOptions(playlist, file, context, result, dialog)), ui.weight());
        }
        actions.addView(ui.button("Duplicar lista", false, () -> { dialog.dismiss(); copy(file, context, result); }), ui.weight());
        ui.add(box, actions);
        if (playlist.variants().isEmpty()) ui.add(box, ui.text("La playlist usa variantes predefinidas.", 14, MainActivity.MUTED, false));
        for (Hpl.Variant variant : playlist.variants()) {
            LinearLayout row = ui.row();
            LinearLayout name = ui.column();
            name.addView(ui.text(variant.name(), 15, MainActivity.WHITE, true));
            name.addView(ui.text(variant.mode(), 11, MainActivity.MUTED, false));
            row.addView(name, ui.weight());
            // Viewing and editing share one editor; the last argument selects duplicate mode,
            // which only editable files offer.
            row.addView(ui.button(result.editable() ? "Editar" : "Ver", false, () -> { dialog.dismiss(); edit(playlist, variant, file, context, result, false); }));
            if (result.editable()) row.addView(ui.button("Duplicar", false, () -> { dialog.dismiss(); edit(playlist, variant, file, context, result, true); }));
            ui.add(box, row);
        }
        dialog.show();
    }

    /**
     * Builds one variant editor: a name field, a mode selector and a grid of category buttons. All
     * category dialogs opened from it write into the same changes, aliases and features objects,
     * so edits across categories build up until Guardar cambios applies them in one write.
     */
    private void edit(Hpl playlist, Hpl.Variant variant, String file, JSONObject context, HaloClient.PlaylistFile result, boolean duplicate) {
        LinearLayout box = padded();
        LinearLayout header = ui.row();
        LinearLayout nameColumn = ui.column();
        LinearLayout modeColumn = ui.column();
        String original = variant.name();
        // A duplicate starts with a shortened copy name, while its settings still come from the
        // source variant.
        EditText name = ui.field(nameColumn, "Variante", duplicate ? copyName(original) : original, InputType.TYPE_CLASS_TEXT);
        name.setEnabled(result.editable());
        header.addView(nameColumn, ui.weight());
        ui.add(modeColumn, ui.text("Modo de juego", 12, MainActivity.MUTED, true));
        String[] modes = modes();
        JSONObject currentMode = findMode(variant.mode());
        // The spinner preselects the definition whose name equals the matched mode; if the stored
        // mode matches no definition, the index stays 0 and the spinner is neither shown nor
        // enabled.
        int selected = 0;
        for (int index = 0; index < modes.length; index++)
            if (currentMode != null && modes[index].equals(currentMode.optString("name"))) selected = index;
        Spinner mode = ui.spinner(modes, selected, "Modo de juego");
        mode.setEnabled(result.editable() && currentMode != null);
        if (currentMode != null) ui.add(modeColumn, mode);
        else ui.add(modeColumn, ui.text(variant.mode(), 13, MainActivity.WHITE, true));
        LinearLayout.LayoutParams modeSize = ui.weight(); modeSize.leftMargin = ui.dp(8);
        header.addView(modeColumn, modeSize);
        ui.add(box, header);
        LinearLayout categories = ui.column();
        ui.add(box, categories);
        ui.add(box, ui.text(result.editable() ? "Los cambios de cada categoría se guardan desde este editor."
                : "Playlist de solo lectura.", 12, MainActivity.MUTED, false));
        // Keys of changes are the raw option keys from the definitions; aliases maps each
        // normalized alias to its normalized canonical key, so editVariant can resolve values
        // stored under either spelling.
        Map<String, String> changes = new LinkedHashMap<>();
        Map<String, String> aliases = new LinkedHashMap<>();
        VariantFeatures features = new VariantFeatures(ui);
        // Unknown modes keep the original options; known ones follow the selected mode.
        Runnable draw = () -> drawEditor(categories, playlist, variant, file, result,
                currentMode == null ? null : findMode(modes[mode.getSelectedItemPosition()]), changes, aliases, features);
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new Game Type is recorded only when the choice differs from both the stored
                // mode text (ignoring case) and the matched definition name. Choosing the original
                // mode again removes the entry. For example, a stored mode of "slayer" with the
                // definition "Slayer" selected records nothing.
                if (!modes[position].equalsIgnoreCase(variant.mode())
                        && (currentMode == null || !modes[position].equals(currentMode.optString("name")))) changes.put("Game Type", modes[position]);
                else changes.remove("Game Type");
                // Redraws the category grid because the groups come from the selected mode.
                draw.run(); }
            public void onNothingSelected(AdapterView<?> parent) {} });
        draw.run();
        PanelDialog.Builder builder = new PanelDialog.Builder(ui).setTitle(duplicate ? "Duplicar variante" : "Editor de variantes").setView(box)
                .setNegativeButton("Volver", (_dialog, which) -> list(file, context, result));
        // The positive button gets no listener here; the real handler is attached once the dialog
        // is shown, so a failed validation can leave it open.
        if (result.editable()) builder.setPositiveButton("Guardar cambios", null);
        PanelDialog dialog = builder.create();
        if (result.editable()) dialog.setOnShowListener(_dialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            // Does nothing while ui.acceptsAction() is false.
            if (!ui.acceptsAction()) return;
            String newName = name.getText().toString().trim();
            if (!validName(newName)) { name.setError("Usa de 1 a 16 caracteres, letras, números, espacios, _ o -."); return; }
            try {
                // Works on a fresh parse of the in-memory playlist, so map rotation edits made
                // through showRotation are included. The target variant is found by its original
                // name, and editVariant applies the renaming, changes, aliases and duplicate flag
                // together.
                Hpl copy = new Hpl(playlist.content());
                String edited = copy.editVariant(copy.variants().stream().filter(item -> item.name().equals(variant.name())).findFirst()
                        .orElseThrow(IllegalArgumentException::new), newName, changes, aliases, duplicate);
                // When HaloCol features changed, the HPL with added metadata is written first and
                // the features are saved in a second call. A failure of that second call becomes a
                // warning string instead of an error, so the saved HPL still counts as success and
                // an empty string means both calls succeeded.
                if (features.changed()) {
                    JSONObject payload = features.payload();
                    String content = features.addMetadata(edited, newName);
                    ui.submit("Guardando variante…", () -> {
                        ui.client().writePlaylist(file, content, context, result.content());
                        try { ui.client().saveVariantFeatures(file, newName, payload); return ""; }
                        catch (Exception e) { return "El HPL quedó guardado. El servidor todavía no confirmó las funciones HaloCol."; }
                    }, warning -> {
                        // The cache is dropped here, unlike in writeFrom, and the list is redrawn
                        // from the written content marked as editable.
                        invalidate(); dialog.dismiss(); ui.playlistChanged();
                        ui.message(warning.isEmpty() ? "Variante guardada." : warning, !warning.isEmpty());
                        list(file, context, new HaloClient.PlaylistFile(content, true));
                    });
                    return;
                }
                // Compares against the server content the editor started from, so rotation-only
                // edits also count as a change.
                if (edited.equals(result.content())) { dialog.feedback("Sin cambios.", false); return; }
                writeFrom(dialog, file, context, result.content(), edited);
            } catch (IllegalArgumentException e) { name.setError(e.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Rebuilds the category grid from scratch: the selected mode's groups, then the fixed rotation
     * and HaloCol feature categories; a null mode leaves only those two. Buttons go two per row,
     * so 3 groups plus the 2 fixed ones give rows of 2, 2 and 1.
     */
    private void drawEditor(LinearLayout box, Hpl playlist, Hpl.Variant variant, String file, HaloClient.PlaylistFile result,
            JSONObject mode, Map<String, String> changes, Map<String, String> aliases, VariantFeatures features) {
        List<JSONObject> categories = new ArrayList<>();
        LinearLayout row = null;
        JSONArray groups = mode == null ? null : mode.optJSONArray("groups");
        for (int index = 0; groups != null && index < groups.length(); index++) categories.add(groups.optJSONObject(index));
        categories.add(Json.object("id", "rotation", "label", "Mapas y rotación"));
        categories.add(Json.object("id", "private", "label", "Funciones HaloCol"));
        box.removeAllViews();
        ui.add(box, ui.text("OPCIONES DE PARTIDA", 11, MainActivity.ACCENT, true));
        for (int index = 0; index < categories.size(); index++) {
            JSONObject category = categories.get(index);
            // Index 0 always opens a row, so row is set before any button is added.
            if (index % 2 == 0) { row = ui.row(); box.addView(row); }
            Button button = ui.button(category.optString("label") + "  ›", false,
                    () -> openCategory(category, playlist, variant, file, result.editable(), changes, aliases, features));
            button.setTextSize(12);
            row.addView(button, ui.weight());
        }
        // An empty weighted filler keeps a lone last button at half width instead of stretching
        // across the row.
        if (categories.size() % 2 != 0) row.addView(new View(ui), ui.weight());
    }

    /**
     * Shows the category dialog first and then fills its content by id; any id other than rotation
     * or private is treated as a rules group from the definitions.
     */
    private void openCategory(JSONObject category, Hpl playlist, Hpl.Variant variant, String file, boolean editable,
            Map<String, String> changes, Map<String, String> aliases, VariantFeatures features) {
        LinearLayout box = ui.column();
        String id = category.optString("id");
        PanelDialog dialog = new PanelDialog.Builder(ui).setTitle(category.optString("label")).setView(scroll(box))
                .setNegativeButton("Volver al editor", null).create();
        // Leaving the feature dialog pauses the features object.
        if (id.equals("private")) dialog.setOnDismissListener(_dialog -> features.pause());
        dialog.show();
        switch (id) {
            case "private": features.show(box, file, playlist, variant, editable); break;
            case "rotation": showRotation(box, playlist, variant, editable); break;
            default: showRules(box, category, variant, editable, changes, aliases);
        }
    }

    /**
     * Redraws the whole list after every change. Each change goes straight to the in-memory
     * playlist and is written only when the variant editor saves.
     */
    private void showRotation(LinearLayout box, Hpl playlist, Hpl.Variant variant, boolean editable) {
        box.removeAllViews();
        LinearLayout panel = ui.card(box);
        ui.add(panel, ui.kicker("MAPAS DE LA VARIANTE"));
        ui.add(panel, ui.text("Rotación guardada", 18, MainActivity.WHITE, true));
        if (editable) ui.add(panel, ui.button("+ Agregar mapa", true, () -> ui.mapPicker().rotation(playlist, selected -> {
                for (String map : selected) playlist.addMatch(map, variant.name());
                showRotation(box, playlist, variant, true);
        })));
        List<Integer> indexes = new ArrayList<>();
        // Collects the absolute entry indexes of the matches that belong to this variant, matching
        // names ignoring case. The position shown, starting at 1, is the order within this
        // variant, not within the whole playlist.
        for (int index = 0; index < playlist.entries().size(); index++) if (playlist.entries().get(index).variant().equalsIgnoreCase(variant.name())) indexes.add(index);
        if (indexes.isEmpty()) ui.add(box, ui.text("Esta variante no tiene mapas asignados.", 13, MainActivity.MUTED, false));
        for (int position = 0; position < indexes.size(); position++) {
            // Loop variables are copied into these locals so the button lambdas can capture
            // them.
            int at = position;
            int matchIndex = indexes.get(position);
            Hpl.Entry item = playlist.entries().get(matchIndex);
            LinearLayout card = ui.card(box);
            LinearLayout row = ui.row();
            MapCatalog.Entry map = ui.maps().find(item.map());
            ImageView image = new ImageView(ui);
            image.setImageBitmap(ui.maps().image(map.image()));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(ui.shape(0xff0b2334, 0xff35566c, ui.dp(5)));
            image.setClipToOutline(true);
            LinearLayout.LayoutParams imageSize = new LinearLayout.LayoutParams(ui.dp(78), ui.dp(48));
            imageSize.rightMargin = ui.dp(9);
            row.addView(image, imageSize);
            LinearLayout text = ui.column();
            ui.add(text, ui.text((position + 1) + ". " + map.label(), 15, MainActivity.WHITE, true));
            Map<String, String> settings = playlist.matchSettings(matchIndex);
            // Missing settings are shown with the same defaults the form uses: players 1 to 16
            // and weight 100.
            ui.add(text, ui.text("Cupo " + settings.getOrDefault("minimumplayers", "1") + "–" + settings.getOrDefault("maximumplayers", "16")
                + " · Peso " + settings.getOrDefault("weight", "100"), 12, MainActivity.MUTED, false));
            row.addView(text, ui.weight());
            ui.add(card, row);
            if (editable) {
                LinearLayout actions = ui.row();
                for (int direction : new int[] { -1, 1 }) {
                    Button move = ui.button(direction < 0 ? "↑" : "↓", false, () -> {
                        // Moves the match to its neighbour's absolute index. For
                        // example, with indexes [2, 5, 7], pressing down at
                        // position 0 moves entry 2 to index 5.
                        playlist.moveMatch(matchIndex, indexes.get(at + direction));
                        showRotation(box, playlist, variant, true);
                    });
                    move.setContentDescription(direction < 0 ? "Subir mapa" : "Bajar mapa");
                    // The end buttons are disabled, so indexes.get(at + direction)
                    // always stays within range.
                    move.setEnabled(position + direction >= 0 && position + direction < indexes.size());
                    actions.addView(move, ui.weight());
                }
                actions.addView(ui.button("Editar", false, () -> mapForm(playlist, variant, matchIndex, () -> showRotation(box, playlist, variant, true))), ui.weight());
                actions.addView(ui.button("Quitar", false, () -> {
                    // A rejected removal is reported as a message, and the list stays as
                    // it was.
                    try { playlist.removeMatch(matchIndex); showRotation(box, playlist, variant, true); }
                    catch (IllegalArgumentException e) { ui.message(e.getMessage(), true); }
                }), ui.weight());
                ui.add(card, actions);
            }
        }
    }

    /**
     * Edits one rotation entry; a negative index means a new entry with empty settings, so the
     * fields show the defaults 1, 16 and 100. The map name field is the input that the dialog
     * helper passes in as value.
     */
    private void mapForm(Hpl playlist, Hpl.Variant variant, int index, Runnable applied) {
        LinearLayout box = padded();
        Map<String, String> settings = index < 0 ? Collections.<String, String>emptyMap() : playlist.matchSettings(index);
        EditText map = ui.field(box, "Nombre HPL del mapa", settings.getOrDefault("map", ""), InputType.TYPE_CLASS_TEXT);
        LinearLayout limits = ui.row();
        LinearLayout minColumn = ui.column(); LinearLayout maxColumn = ui.column();
        EditText minimum = ui.field(minColumn, "Cupo mínimo", settings.getOrDefault("minimumplayers", "1"), InputType.TYPE_CLASS_NUMBER);
        EditText maximum = ui.field(maxColumn, "Cupo máximo", settings.getOrDefault("maximumplayers", "16"), InputType.TYPE_CLASS_NUMBER);
        limits.addView(minColumn, ui.weight()); limits.addView(maxColumn, ui.weight()); ui.add(box, limits);
        EditText weight = ui.field(box, "Peso (1–100)", settings.getOrDefault("weight", "100"), InputType.TYPE_CLASS_NUMBER);
        dialog(index < 0 ? "Añadir mapa a la rotación" : "Editar mapa", box, "Aplicar", value -> {
            int target = index;
            int minimumValue, maximumValue, weightValue;
            // Any non-numeric field becomes one IllegalArgumentException, which the dialog helper
            // shows on the map field while keeping the form open.
            try { minimumValue = Integer.parseInt(minimum.getText().toString()); maximumValue = Integer.parseInt(maximum.getText().toString());
                weightValue = Integer.parseInt(weight.getText().toString()); }
            catch (NumberFormatException e) { throw new IllegalArgumentException("Escribe números en el cupo y el peso."); }
            // Players must stay within 1..16 with minimum ≤ maximum, and weight within 1..100; for
            // example, minimum 4 with maximum 2 is rejected.
            if (minimumValue < 1 || maximumValue > 16 || minimumValue > maximumValue || weightValue < 1 || weightValue > 100)
                throw new IllegalArgumentException("Cupo de 1 a 16 y peso entre 1 y 100.");
            // A new entry is appended first, so its index is the last one before editMatch applies
            // the values.
            if (target < 0) { playlist.addMatch(value, variant.name()); target = playlist.entries().size() - 1; }
            playlist.editMatch(target, value, minimumValue, maximumValue, weightValue);
            applied.run();
        }, map).show();
    }

    /**
     * Draws one rules group. For each option it records the alias mapping, then reads the current
     * value under the canonical key, falling back to the alias and then to an empty string.
     * Options without a values list get a numeric text field; the others get a picker whose first
     * entry stands for the original value.
     */
    private void showRules(LinearLayout box, JSONObject category, Hpl.Variant variant, boolean editable, Map<String, String> changes, Map<String, String> aliases) {
        box.removeAllViews();
        ui.add(box, ui.text(category.optString("label"), 17, MainActivity.WHITE, true));
        JSONArray properties = category.optJSONArray("options");
        for (int property = 0; properties != null && property < properties.length(); property++) {
            JSONObject option = properties.optJSONObject(property); if (option == null) continue;
            String key = option.optString("key"); String alias = Hpl.normalize(option.optString("alias"));
            String canonical = Hpl.normalize(key); aliases.put(alias, canonical);
            String original = variant.values().getOrDefault(canonical, variant.values().getOrDefault(alias, ""));
            JSONArray rawChoices = option.optJSONArray("values");
            if (rawChoices == null || rawChoices.length() == 0) {
                EditText input = ui.field(box, option.optString("label"), changes.getOrDefault(key, original), InputType.TYPE_CLASS_TEXT);
                input.setEnabled(editable);
                // Input is limited to 31 characters. Any inserted chunk that contains a character
                // other than digits, commas or spaces is rejected whole: returning "" drops it and
                // returning null accepts it.
                input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(31),
                    (source, start, end, destination, dstart, dend) -> {
                        for (int index = start; index < end; index++) if ("0123456789, ".indexOf(source.charAt(index)) < 0) return "";
                        return null; } });
                input.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                    public void onTextChanged(CharSequence s, int a, int b, int c) {
                        String next = s.toString().trim();
                        // An empty field or one equal to the original removes the pending change,
                        // so clearing the field never stores a blank value.
                        if (next.isEmpty() || next.equals(original)) changes.remove(key); else changes.put(key, next); }
                    public void afterTextChanged(Editable s) {} });
                continue;
            }
            // Slot 0 holds the original value, so the choices are shifted by one. For example,
            // original "On" with choices On and Off gives labels [Original · On, On label, Off
            // label].
            String selected = changes.getOrDefault(key, original); int count = rawChoices.length() + 1;
            String[] labels = new String[count]; String[] values = new String[count]; int selectedIndex = 0;
            labels[0] = original.isEmpty() ? "Predeterminado" : "Original · " + original; values[0] = original;
            for (int choice = 0; choice < rawChoices.length(); choice++) {
                JSONObject definition = rawChoices.optJSONObject(choice);
                labels[choice + 1] = definition.optString("label"); values[choice + 1] = definition.optString("hpl");
                // The picker moves off slot 0 only when a pending change matches a choice's hpl
                // value, so reopening a category shows edits not yet saved.
                if (changes.containsKey(key) && selected.equals(values[choice + 1])) selectedIndex = choice + 1;
            }
            Spinner spinner = ui.spinner(labels, selectedIndex, option.optString("label")); spinner.setEnabled(editable);
            LinearLayout row = ui.row(); row.addView(ui.text(option.optString("label"), 12, MainActivity.WHITE, true), ui.weight());
            LinearLayout.LayoutParams weight = ui.weight(); weight.leftMargin = ui.dp(6); row.addView(spinner, weight);
            box.addView(row); View rule = new View(ui); rule.setBackgroundColor(0xff213b50);
            box.addView(rule, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(1)));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing slot 0, or a choice equal to the original ignoring case, removes
                    // the change, so no write is made that only restates the current value.
                    if (position == 0 || values[position].equalsIgnoreCase(original)) changes.remove(key);
                    else changes.put(key, values[position]); }
                public void onNothingSelected(AdapterView<?> parent) {} });
        }
    }

    /**
     * Offers only maps already in the rotation, distinct, non-empty and in first-seen order, and
     * refuses to start when there are none. The map picker shows catalog labels, but the same
     * index selects the HPL name that is stored.
     */
    private void create(Hpl playlist, String file, JSONObject context, HaloClient.PlaylistFile result) {
        List<String> maps = new ArrayList<>();
        for (Hpl.Entry entry : playlist.entries()) if (!entry.map().isEmpty() && !maps.contains(entry.map())) maps.add(entry.map());
        if (maps.isEmpty()) { ui.message("Agrega primero un mapa a la rotación.", true); return; }
        LinearLayout box = padded();
        EditText name = ui.field(box, "Nombre de la variante", "", InputType.TYPE_CLASS_TEXT);
        String[] modes = modes(); ui.add(box, ui.text("Modo de juego", 13, MainActivity.MUTED, true));
        Spinner mode = ui.spinner(modes, 0, "Modo de juego"); ui.add(box, mode);
        ui.add(box, ui.text("Mapa inicial", 13, MainActivity.MUTED, true));
        Spinner map = ui.spinner(maps.stream().map(item -> ui.maps().find(item).label()).toArray(String[]::new), 0, "Mapa inicial");
        ui.add(box, map);
        // The new content comes from createVariant on the in-memory playlist and is written with
        // the original content; the form itself closes as soon as apply returns.
        dialog("Nueva variante", box, "Crear", value -> { if (!validName(value)) throw new IllegalArgumentException("Usa de 1 a 16 caracteres, letras, números, espacios, _ o -.");
                   write(file, context, result.content(), playlist.createVariant(value, modes[mode.getSelectedItemPosition()], maps.get(map.getSelectedItemPosition()))); }, name).show();
    }
    /** Crea el primer HPL con una sola llamada y lo abre directamente. */
    void newPlaylist(JSONObject context) {
        // The definitions are loaded first on a background task because the mode picker reads them
        // directly.
        ui.submit("Preparando nueva playlist…", this::definitions, loaded -> { ui.message("", false);
        LinearLayout box = padded(); EditText file = ui.field(box, "Nombre del archivo", "", InputType.TYPE_CLASS_TEXT);
        EditText variant = ui.field(box, "Primera variante", "", InputType.TYPE_CLASS_TEXT); EditText map = ui.field(box, "Primer mapa (nombre HPL)", "Lockout", InputType.TYPE_CLASS_TEXT);
        String[] modes = modes(); Spinner mode = ui.spinner(modes, 0, "Modo de juego"); ui.add(box, mode);
        dialog("Nueva playlist", box, "Crear", value -> {
            String pack = variant.getText().toString().trim(); String firstMap = map.getText().toString().trim();
            // The file name only has to be non-empty; the variant must pass validName, and the map
            // must be 1 to 100 letters, digits, underscores, dots, spaces or hyphens.
            if (value.isEmpty() || !validName(pack) || !firstMap.matches("[\\p{L}\\p{Nd}_. -]{1,100}"))
                throw new IllegalArgumentException("Escribe un archivo, una variante válida y el nombre del mapa.");
            // Adds .hpl unless it is already present in any case; for example "Fiesta" becomes
            // "Fiesta.hpl" and "Fiesta.HPL" stays as it is.
            String fileName = value.toLowerCase(Locale.ROOT).endsWith(".hpl") ? value : value + ".hpl";
            // Starts from a minimal playlist header with shuffle off and default delays, then adds
            // the first variant.
            String content = new Hpl("[Playlist]\nShuffle=Off\nPregame Delay=5\nPostgame Delay=10\n")
                .createVariant(pack, modes[mode.getSelectedItemPosition()], firstMap);
            ui.submit("Creando playlist…", () -> { ui.client().createPlaylist(fileName, content, context); return fileName; },
                    created -> { invalidate(); ui.playlistChanged(); open(created, context); });
        }, file).show(); });
    }

    /**
     * Shuffle reads as on only when the stored value equals On ignoring case. The delay fields
     * default to 5, 5 and 10 seconds.
     */
    private void playlistOptions(Hpl playlist, String file, JSONObject context, HaloClient.PlaylistFile result, PanelDialog parent) {
        LinearLayout box = padded();
        Switch shuffle = ui.toggle(box, "Rotación aleatoria", playlist.playlistOption("Shuffle", "Off").equalsIgnoreCase("On"));
        String[] keys = { "Pregame Team Selection Delay", "Pregame Delay", "Postgame Delay" };
        String[] names = { "Selección de equipo (s)", "Inicio de partida (s)", "Regreso al lobby (s)" };
        List<EditText> inputs = new ArrayList<>();
        for (int index = 0; index < keys.length; index++) inputs.add(ui.field(box, names[index], playlist.playlistOption(keys[index], index == 2 ? "10" : "5"), InputType.TYPE_CLASS_NUMBER));
        PanelDialog dialog = new PanelDialog.Builder(ui).setTitle("Ajustes de la playlist").setView(box).setNegativeButton("Cancelar", null).setPositiveButton("Guardar", null).create();
        dialog.setOnShowListener(_dialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (!ui.acceptsAction()) return;
            Map<String, String> values = new LinkedHashMap<>(); values.put("Shuffle", shuffle.isChecked() ? "On" : "Off");
            // Each delay must be an integer from 0 to 300. The first bad field gets the error and
            // stops the save, so nothing is written unless every field is valid.
            for (int index = 0; index < keys.length; index++) try {
                int seconds = Integer.parseInt(inputs.get(index).getText().toString()); if (seconds < 0 || seconds > 300) throw new NumberFormatException();
                values.put(keys[index], Integer.toString(seconds));
            } catch (NumberFormatException e) { inputs.get(index).setError("Escribe entre 0 y 300 segundos."); return; }
            // The parent list closes before the write starts; writeFrom closes this dialog and
            // draws a new list once the write succeeds.
            parent.dismiss(); writeFrom(dialog, file, context, result.content(), playlist.editPlaylist(values));
        }));
        dialog.show();
    }

    /**
     * Returns the mode names in asset order, so a spinner position indexes both this array and the
     * definitions.
     */
    private String[] modes() {
        String[] values = new String[definitions.length()];
        for (int index = 0; index < values.length; index++) values[index] = definitions.optJSONObject(index).optString("name");
        return values;
    }

    private void copy(String file, JSONObject context, HaloClient.PlaylistFile result) {
        LinearLayout box = padded();
        // Strips a trailing .hpl in any case to suggest a name; for example "Team.HPL" suggests
        // "Team-Copia.hpl".
        String base = file.replaceFirst("(?i)\\.hpl$", "");
        EditText name = ui.field(box, "Nombre de la playlist", base + "-Copia.hpl", InputType.TYPE_CLASS_TEXT);
        dialog("Duplicar playlist", box, "Duplicar", value -> {
            String at = value.toLowerCase(Locale.ROOT).endsWith(".hpl") ? value : value + ".hpl";
            // The duplicate is opened right after it is created, with the cache dropped so the new
            // file is read from the client.
            ui.submit("Duplicando playlist…", () -> { ui.client().duplicatePlaylist(at, result.content(), context); return at; }, created -> { invalidate(); ui.playlistChanged(); open(created, context); });
        }, name).show();
    }

    /**
     * Returns an unshown form whose positive button passes the trimmed input text to apply.
     * Success dismisses the form; an IllegalArgumentException keeps it open and shows its message
     * on that input.
     */
    private PanelDialog dialog(String title, LinearLayout box, String action, Consumer<String> apply, EditText input) {
        PanelDialog dialog = new PanelDialog.Builder(ui).setTitle(title).setView(box).setPositiveButton(action, null).setNegativeButton("Cancelar", null).create();
        dialog.setOnShowListener(_dialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (!ui.acceptsAction()) return;
            try { apply.accept(input.getText().toString().trim()); dialog.dismiss(); } catch (IllegalArgumentException e) { input.setError(e.getMessage()); }
        }));
        return dialog;
    }

    /**
     * Writes the edited content with the content it was based on. On success it closes the parent
     * and caches the written text as a fresh read, so reopening within 25 seconds skips the
     * client, and then redraws the list.
     */
    private void writeFrom(PanelDialog parent, String file, JSONObject context, String original, String edited) {
        ui.submit("Guardando cambios…", () -> {
            ui.client().writePlaylist(file, edited, context, original);
            return new HaloClient.PlaylistFile(edited, true);
        }, saved -> {
            parent.dismiss();
            cached = saved; cachedFile = file; readAt = SystemClock.elapsedRealtime();
            ui.playlistChanged(); ui.message("Cambios guardados.", false); list(file, context, saved);
        });
    }

    /**
     * Same as writeFrom, but with no dialog to close, since the create form was already dismissed
     * by the helper.
     */
    private void write(String file, JSONObject context, String original, String edited) {
        ui.submit("Guardando variante…", () -> {
            ui.client().writePlaylist(file, edited, context, original);
            return new HaloClient.PlaylistFile(edited, true);
        }, saved -> {
            cached = saved; cachedFile = file; readAt = SystemClock.elapsedRealtime();
            ui.playlistChanged(); ui.message("Variante guardada.", false); list(file, context, saved);
        });
    }

    /**
     * Matches the normalized value against each definition's normalized id or name; the first hit
     * wins, and null means an unknown mode.
     */
    private JSONObject findMode(String value) {
        String wanted = Hpl.normalize(value);
        for (int index = 0; index < definitions.length(); index++) {
            JSONObject item = definitions.optJSONObject(index);
            if (wanted.equals(Hpl.normalize(item.optString("id")))
                    || wanted.equals(Hpl.normalize(item.optString("name")))) return item;
        }
        return null;
    }

    /**
     * Accepts 1 to 16 letters, decimal digits, spaces, underscores or hyphens; "Slayer Pro" passes
     * and "Slayer!" does not.
     */
    private static boolean validName(String value) { return value.matches("[\\p{L}\\p{Nd} _-]{1,16}"); }

    /**
     * Keeps at most the first 10 characters and appends " Copia", so the name passes validName;
     * "Team Slayer Pro" becomes "Team Slaye Copia".
     */
    private static String copyName(String value) { return value.substring(0, Math.min(value.length(), 10)) + " Copia"; }

    private LinearLayout padded() {
        LinearLayout box = ui.column();
        box.setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(5));
        return box;
    }

    /**
     * Wraps a column so long lists scroll inside the dialog.
     */
    private ScrollView scroll(LinearLayout box) {
        ScrollView view = new ScrollView(ui);
        view.addView(box);
        return view;
    }
}
