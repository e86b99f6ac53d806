/*
 * Shows a dialog gallery of map cards for two jobs: switching the live map, or collecting several
 * maps for a rotation through a callback. For a live switch, live() reads the server's current
 * playlist file and adds a variant selector and player-count fields above the gallery. Tapping a
 * map promotes it into that rotation, saves the playlist with Shuffle set to Off, and asks the
 * server to play it. Custom-map names are fetched lazily on one background thread and cached for
 * the current client. clear() discards the cache and any pending result, and close() stops the
 * fetch thread.
 */
package lat.halocol.panel;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;

/** Lets the user pick maps, either to switch the live map or to add them to a rotation. */
final class MapPicker {

    private final MainActivity ui;
    /**
     * A single thread runs catalog fetches one after another, so two loads never overlap.
     */
    private final ExecutorService catalog = Executors.newSingleThreadExecutor();
    /**
     * The client whose maps are cached in remote; when ui.client() returns a different object,
     * loadCustom resets the cache first.
     */
    private HaloClient catalogClient;
    /**
     * Bumped by clear(); a finished fetch whose recorded generation no longer matches is dropped
     * on the UI thread.
     */
    private int generation;
    /**
     * loaded and loading together stop repeat fetches: once either is true, loadCustom returns
     * early until clear() resets both.
     */
    private boolean loaded;
    private boolean loading;
    private List<String> remote = Collections.emptyList();

    MapPicker(MainActivity ui) {
        this.ui = ui;
    }

    /**
     * Invalidates the cache without stopping a fetch already running; that fetch still completes,
     * but its result is ignored because generation has moved on.
     */
    void clear() {
        generation++;
        catalogClient = null;
        loaded = false;
        loading = false;
        remote = Collections.emptyList();
    }

    /**
     * shutdownNow interrupts a running fetch, and the executor rejects any later execute call, so
     * this belongs at the end of the picker's use.
     */
    void close() {
        catalog.shutdownNow();
    }

    /** Promotes a selected map to the current live playlist and asks Halo to switch to it. */
    void live(JSONObject status) {
        if (!ui.acceptsAction()) return;
        // Backslashes become slashes and everything up to the last slash is dropped, so a path
        // like "a\b\rot" yields "rot".
        String playlistPath = Json.text(status, "CurrentPlaylist").replace('\\', '/');
        String playlist = playlistPath.replaceFirst(".*/", "");
        if (playlist.isEmpty()) {
            ui.message("El servidor aún no informó la playlist activa.", true);
            return;
        }
        ui.submit("Leyendo la playlist…", () -> ui.client().playlistFile(playlist, status), opened -> {
            ui.message("", false);
            // Only an editable playlist can take the promoted map; read-only ones stop here with
            // an error message.
            if (!opened.editable()) {
                ui.message("Esta playlist es de solo lectura. Duplícala desde Playlists para editar su rotación.",
                        true);
                return;
            }
            Hpl document = new Hpl(opened.content());
            // Variants are gathered from the declared variants first, then from entries, in
            // first-seen order without case-insensitive repeats.
            List<String> variants = new ArrayList<>();
            for (Hpl.Variant variant : document.variants()) addVariant(variants, variant.name());
            for (Hpl.Entry entry : document.entries()) addVariant(variants, entry.variant());
            if (variants.isEmpty()) {
                ui.message("La playlist no tiene variantes disponibles.", true);
                return;
            }
            LinearLayout extra = ui.column();
            ui.add(extra, ui.kicker("VARIANTE OBJETIVO"));
            ui.add(extra, ui.text(playlist, 12, MainActivity.MUTED, false));
            // CurrentVariantName is preferred, with CurrentName as the fallback; the last
            // case-insensitive match is preselected, and the first variant is used if none match.
            String active = Json.text(status, "CurrentVariantName");
            if (active.isEmpty()) active = Json.text(status, "CurrentName");
            int preselected = 0;
            for (int i = 0; i < variants.size(); i++) {
                if (variants.get(i).equalsIgnoreCase(active)) preselected = i;
            }
            Spinner variantSelector = ui.spinner(variants.toArray(new String[0]), preselected,
                    "Variante objetivo");
            ui.add(extra, variantSelector);
            LinearLayout playerRow = ui.row();
            LinearLayout minSlot = ui.column();
            LinearLayout maxSlot = ui.column();
            // Fields start at 1 and 16, the full range the checks below accept.
            EditText minimum = ui.field(minSlot, "Mín. jugadores", "1", InputType.TYPE_CLASS_NUMBER);
            EditText maximum = ui.field(maxSlot, "Máx. jugadores", "16", InputType.TYPE_CLASS_NUMBER);
            playerRow.addView(minSlot, ui.weight());
            LinearLayout.LayoutParams gap = ui.weight();
            gap.leftMargin = ui.dp(8);
            playerRow.addView(maxSlot, gap);
            ui.add(extra, playerRow);
            ui.add(extra, ui.text("El mapa elegido se guardará primero en la rotación y se activará.", 12, MainActivity.MUTED, false));
            // The gallery calls this with the tapped card's code or a typed exact name, plus its
            // own dialog, so errors appear inside the gallery.
            SelectMap selectMap = (code, dialog) -> {
                if (!ui.acceptsAction()) return;
                int min;
                int max;
                try {
                    min = Integer.parseInt(minimum.getText().toString());
                    max = Integer.parseInt(maximum.getText().toString());
                } catch (NumberFormatException ignored) {
                    dialog.feedback("Escribe un cupo válido de 1 a 16.", true);
                    return;
                }
                // For example, a minimum of 4 with a maximum of 2, a minimum of 0, or a maximum of
                // 17 are all refused here.
                if (min < 1 || max > 16 || min > max) {
                    dialog.feedback("El mínimo y el máximo deben estar entre 1 y 16.", true);
                    return;
                }
                String variant = variants.get(variantSelector.getSelectedItemPosition());
                // A fresh Hpl is parsed from the original content on every tap, so a refused or
                // repeated attempt never builds on an earlier edit.
                Hpl target = new Hpl(opened.content());
                try {
                    target.promoteMap(code, variant, min, max, ui.maps()::identity);
                } catch (IllegalArgumentException e) {
                    dialog.feedback(e.getMessage(), true);
                    return;
                }
                // The promoted content is parsed again and its Shuffle setting forced to Off
                // before saving.
                String edited = new Hpl(target.content()).editPlaylist(Map.of("Shuffle", "Off"));
                // The client is captured so the UI check below can tell whether the panel switched
                // servers while the write ran.
                HaloClient client = ui.client();
                ui.submit("Guardando la rotación…", () -> {
                    // The unedited original content is passed along with the edited text.
                    client.writePlaylist(playlist, edited, status, opened.content());
                    // Map-change watching is posted after the save and before the play request,
                    // only while the same client is still active and ready and the activity is
                    // alive.
                    ui.runOnUiThread(() -> {
                        if (ui.client() == client && client.ready() && !ui.isDestroyed()) {
                            ui.watchMapChange(status);
                        }
                    });
                    try {
                        client.playSavedMap(playlist, HaloClient.isPlaying(status));
                        return code;
                    } catch (IOException changeFailed) {
                        throw new IOException(
                                "Se guardó la rotación, pero Halo no confirmó el cambio. " +
                                        "Consulta el estado antes de repetirlo.", changeFailed);
                    }
                }, selected -> {
                    // On success the returned code is used to label the message, the gallery
                    // closes, and a fresh snapshot is requested.
                    ui.playlistChanged();
                    dialog.dismiss();
                    ui.message(ui.maps().find(selected).label() + " · cambio enviado", false);
                    ui.requestSnapshot();
                });
            };
            new Gallery(document, extra, "Elegir mapa", null, selectMap).show();
        });
    }

    /**
     * Skips empty names and names already present in any letter case; for "Slayer" then "slayer",
     * only "Slayer" is kept.
     */
    private static void addVariant(List<String> variants, String variant) {
        if (!variant.isEmpty() && variants.stream().noneMatch(variant::equalsIgnoreCase)) {
            variants.add(variant);
        }
    }

    /**
     * Opens the gallery in multi-select mode with no header; onSelect gets the chosen codes in the
     * order they were picked.
     */
    void rotation(Hpl document, Consumer<List<String>> onSelect) {
        new Gallery(document, null, "Agregar mapas a la rotación", onSelect, null).show();
    }

    /**
     * Runs on the UI thread, so the flag checks and updates need no locking.
     */
    private void loadCustom(Runnable updated) {
        HaloClient client = ui.client();
        if (catalogClient != client) {
            clear();
            catalogClient = client;
        }
        if (loaded || loading) return;
        loading = true;
        // Each source's failure is swallowed on its own, so names from one still arrive if the
        // other fails. A load where both fail still counts as loaded with an empty list.
        int expected = generation;
        catalog.execute(() -> {
            List<String> names = new ArrayList<>();
            try {
                names.addAll(client.rememberedMaps());
            } catch (Exception ignored) {
            }
            try {
                names.addAll(client.installedMaps());
            } catch (Exception ignored) {
            }
            ui.runOnUiThread(() -> {
                // Results from an older generation or a destroyed activity are discarded without
                // touching the flags.
                if (expected != generation || ui.isDestroyed()) return;
                loading = false;
                loaded = true;
                remote = names;
                updated.run();
            });
        });
    }

    /**
     * One dialog instance. In the two callers above, exactly one of multi (rotation mode) and live
     * (switch mode) is non-null, and that decides what a tap does.
     */
    private final class Gallery {
        private final Hpl playlist;
        private final LinearLayout header;
        private final String title;
        private final Consumer<List<String>> multi;
        private final SelectMap live;
        /**
         * Keyed by map identity and valued by the code to return. Insertion order keeps the pick
         * order, and two codes with the same identity occupy one slot.
         */
        private final LinkedHashMap<String, String> selected = new LinkedHashMap<>();
        /**
         * cards, labels and visible are parallel by index: card() appends to all three, and draw()
         * clears them before rebuilding.
         */
        private final List<LinearLayout> cards = new ArrayList<>();
        private final List<TextView> labels = new ArrayList<>();
        private final List<String> visible = new ArrayList<>();
        private PanelDialog window;
        private LinearLayout body;
        private LinearLayout grid;
        private TextView queue;
        private EditText exactName;
        private boolean custom;
        /**
         * How many choices are drawn; starts at 48 and grows by 48 with each "show more".
         */
        private int shown = 48;

        Gallery(Hpl playlist, LinearLayout header, String title,
                Consumer<List<String>> multi, SelectMap live) {
            this.playlist = playlist;
            this.header = header;
            this.title = title;
            this.multi = multi;
            this.live = live;
        }

        /**
         * Height 0 with weight 1 lets the scroll area fill the remaining space, keeping the
         * selection summary pinned below it.
         */
        void show() {
            LinearLayout content = ui.column();
            ScrollView scroll = new ScrollView(ui);
            scroll.setFillViewport(false);
            body = ui.column();
            if (header != null) ui.add(body, header);
            grid = ui.column();
            ui.add(body, grid);
            scroll.addView(body);
            content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            if (multi != null) {
                queue = ui.text("", 12, MainActivity.MUTED, false);
                ui.add(content, queue);
            }
            PanelDialog.Builder builder = new PanelDialog.Builder(ui)
                    .setTitle(title)
                    .setView(content)
                    .editor()
                    .setNegativeButton("Cerrar", null);
            // A copy of the selected codes is handed over, so later changes to the map do not
            // reach the receiver.
            if (multi != null) builder.setPositiveButton("Agregar seleccionados", (dialog, button) ->
                    multi.accept(new ArrayList<>(selected.values())));
            window = builder.create();
            window.show();
            // Drawn only after window is assigned, because updateSelection reads its positive
            // button in rotation mode.
            draw();
        }

        private void draw() {
            // The grid is torn down on every redraw, so typed text and focus in the exact-name
            // field are saved here and restored on the new field.
            String typed = exactName == null ? "" : exactName.getText().toString();
            boolean focused = exactName != null && exactName.hasFocus();
            grid.removeAllViews();
            visible.clear();
            cards.clear();
            labels.clear();
            LinearLayout tabs = ui.row();
            tabs.addView(ui.button("CLÁSICOS", !custom, () -> changeTab(false)), ui.weight());
            tabs.addView(ui.button("PERSONALIZADOS", custom, () -> changeTab(true)), ui.weight());
            ui.add(grid, tabs);
            if (custom) {
                LinearLayout manual = ui.row();
                LinearLayout field = ui.column();
                EditText exact = ui.field(field, "Nombre exacto del mapa", typed,
                        InputType.TYPE_CLASS_TEXT);
                exactName = exact;
                if (focused) {
                    exact.requestFocus();
                    exact.setSelection(exact.length());
                }
                manual.addView(field, ui.weight());
                manual.addView(ui.button(multi == null ? "Activar" : "Seleccionar", false, () -> {
                    String name = exact.getText().toString().trim();
                    // The name must be 1 to 100 letters, digits, underscores, spaces, dots or
                    // hyphens, and not "." or ".."; "my_map-2" passes, "a/b" does not.
                    if (!name.matches("[\\p{L}\\p{Nd}_ .-]{1,100}") || name.equals(".") ||
                            name.equals("..")) {
                        exact.setError("Escribe el nombre exacto del mapa.");
                        return;
                    }
                    ui.closeKeyboard(exact);
                    if (multi == null) {
                        live.apply(name, window);
                        return;
                    }
                    // Typed names are keyed by identity like cards, so a name matching a card's
                    // identity shares that card's selection slot.
                    selected.put(ui.maps().identity(name), name);
                    exact.setText("");
                    updateSelection();
                }));
                ui.add(grid, manual);
            }
            List<MapCatalog.Choice> catalogChoices = custom
                    ? ui.maps().custom(playlist, remote)
                    : ui.maps().classics();
            // The placeholder text depends on whether a custom-map fetch is still pending.
            if (catalogChoices.isEmpty()) {
                ui.add(grid, ui.text(loading && custom
                                ? "Consultando mapas del servidor…"
                                : "No hay mapas personalizados en el catálogo.",
                        13, MainActivity.MUTED, false));
            }
            // Three columns at 565dp or wider, otherwise two. With 7 choices and 3 columns, rows
            // start at 0, 3 and 6, and the last row is padded with two empty Views to keep card
            // widths equal.
            int columns = ui.getResources().getConfiguration().screenWidthDp >= 565 ? 3 : 2;
            for (int index = 0; index < Math.min(shown, catalogChoices.size()); index += columns) {
                LinearLayout row = ui.row();
                for (int column = 0; column < columns; column++) {
                    int choiceIndex = index + column;
                    LinearLayout.LayoutParams slot = ui.weight();
                    slot.setMargins(ui.dp(3), 0, ui.dp(3), 0);
                    if (choiceIndex < Math.min(shown, catalogChoices.size())) {
                        row.addView(card(catalogChoices.get(choiceIndex)), slot);
                    } else {
                        row.addView(new View(ui), slot);
                    }
                }
                ui.add(grid, row);
            }
            // The button appears only while choices remain hidden, e.g. "Mostrar más · 48/60";
            // pressing it redraws the whole grid with 48 more.
            if (catalogChoices.size() > shown) ui.add(grid,
                    ui.button("Mostrar más · " + shown + "/" + catalogChoices.size(), false, () -> {
                        shown += 48;
                        draw();
                    }));
            updateSelection();
        }

        /**
         * Switching tabs resets paging. Custom names are requested, and the grid is drawn at once
         * with whatever is cached.
         */
        private void changeTab(boolean personal) {
            custom = personal;
            shown = 48;
            // When the fetch lands, the grid is redrawn only if the dialog is still open and the
            // custom tab is still chosen.
            if (personal) loadCustom(() -> {
                if (window.isShowing() && custom) draw();
            });
            draw();
        }

        /**
         * Builds one card and registers it, with its label and identity, at the same index in the
         * parallel lists.
         */
        private LinearLayout card(MapCatalog.Choice choice) {
            LinearLayout card = ui.column();
            card.setClipToOutline(true);
            ImageView preview = new ImageView(ui);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setImageBitmap(ui.maps().image(choice.entry().image()));
            card.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(77)));
            TextView label = ui.text(choice.entry().label(), 12, MainActivity.WHITE, true);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(ui.dp(7), 0, ui.dp(4), 0);
            card.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(37)));
            card.setFocusable(true);
            card.setContentDescription(choice.entry().label());
            // In switch mode a tap applies the map at once; in rotation mode it toggles the card's
            // identity in and out of the selection.
            card.setOnClickListener(ignored -> {
                if (multi == null) {
                    live.apply(choice.code(), window);
                    return;
                }
                String identity = ui.maps().identity(choice.code());
                if (selected.containsKey(identity)) selected.remove(identity);
                else selected.put(identity, choice.code());
                updateSelection();
            });
            visible.add(ui.maps().identity(choice.code()));
            cards.add(card);
            labels.add(label);
            return card;
        }

        /**
         * Restyles every visible card from the selection and, in rotation mode, refreshes the
         * summary line and enables the add button only when something is chosen.
         */
        private void updateSelection() {
            for (int index = 0; index < cards.size(); index++) {
                boolean chosen = selected.containsKey(visible.get(index));
                cards.get(index).setSelected(chosen);
                cards.get(index).setBackground(new RippleDrawable(ColorStateList.valueOf(0x4478cbe6),
                        ui.shape(chosen ? 0xff23433a : 0xff0a2233, chosen ? 0xff9fbd60 : 0xff34586b,
                                ui.dp(6)), null));
                labels.get(index).setTextColor(chosen ? 0xffd7ed9d : MainActivity.WHITE);
            }
            if (multi != null) {
                // The summary shows the count and the labels in pick order, such as "2 · A, B".
                queue.setText(selected.isEmpty() ? "Selecciona uno o varios mapas."
                        : selected.size() + " · " + TextUtils.join(", ",
                        selected.values().stream().map(code -> ui.maps().find(code).label())
                                .collect(Collectors.toList())));
                window.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!selected.isEmpty());
            }
        }
    }

    /**
     * Callback for switch mode: it receives the chosen map code and the gallery dialog, so it can
     * report errors or close the dialog.
     */
    @FunctionalInterface
    interface SelectMap {
        void apply(String code, PanelDialog window);
    }
}
