/*
 * Builds one options screen of a server panel, where the selected Page decides which navigation
 * rows, body and remote query apply. load fetches data through ui.submit and caches each reply in
 * one of two EnumMaps: arrays go to lists, objects go to settings. It then calls ui.render(true),
 * and show redraws from those caches, offering a query button wherever an entry is absent. Edits
 * go through command, mutate or save; these submit a remote call and then either drop a list entry
 * and reload it, or store the returned object directly. clear resets the selection and both
 * caches, so the next show starts at CONFIG with nothing loaded.
 */
package lat.halocol.panel;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server options page. Settings and operational lists each have their own section.
 */
final class ServerOptions {
    /**
     * Masked text input type, used only for the guest password field in guestDialog.
     */
    private static final int PASSWORD =
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    /**
     * Renders server instants in the device's time zone with Spanish month names. It is shared by
     * the name-change cooldown text and the guest expiry subtitles; the middle dot is a literal in
     * the pattern.
     */
    private static final DateTimeFormatter EXPIRY =
        DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm", Locale.forLanguageTag("es-CO"));

    /**
     * Pages with a non-null feature are read and written through the client's feature call and
     * cached in settings. NAME is cached in settings too. MESSAGES, VIP, BANS and GUESTS are
     * arrays cached in lists. CONFIG and ACCESS have no data of their own.
     */
    enum Page {
        CONFIG("Configuración"), MESSAGES("Mensajes"), ACCESS("Acceso"), NAME("Cambiar nombre"),
        VIP("VIP"), BANS("Baneados"), GUESTS("Usuarios"),
        HIT("HitReg", HaloClient.Feature.HIT_REG),
        REWIND("Rewind", HaloClient.Feature.REWIND),
        SPAWN("Reaparición", HaloClient.Feature.SPAWN),
        SHIELD("Escudos", HaloClient.Feature.SHIELD),
        PREMIUM("Premium", HaloClient.Feature.PREMIUM);

        final String title;
        final HaloClient.Feature feature;
        /**
         * Leaves feature null, which load, show and save use to tell feature pages apart from the
         * others.
         */
        Page(String title) { this(title, null); }
        Page(String title, HaloClient.Feature feature) {
            this.title = title;
            this.feature = feature;
        }
    }

    /**
     * Read at call time by navigation, load and show. Changing it does not fetch anything by
     * itself; a later load must be triggered.
     */
    Page selected = Page.CONFIG;

    private final MainActivity ui;
    /**
     * A missing key means the list has not been fetched. show then offers a load button, and
     * load(false) fetches it; mutate removes a key to force a fresh copy.
     */
    private final EnumMap<Page, JSONArray> lists = new EnumMap<>(Page.class);
    /**
     * Holds object replies for NAME and the feature pages. Saves overwrite an entry with the
     * server's reply instead of refetching it.
     */
    private final EnumMap<Page, JSONObject> settings = new EnumMap<>(Page.class);

    ServerOptions(MainActivity ui) {
        this.ui = ui;
    }

    void clear() {
        selected = Page.CONFIG;
        lists.clear();
        settings.clear();
    }

    /**
     * Sub-pages map to their parent section so the top rows highlight the parent. For example,
     * with BANS selected, section is ACCESS: the first row highlights ACCESS, and the extra
     * ACCESS/VIP/BANS row highlights BANS. The feature row is added only when online, and GUESTS
     * gets no navigation at all.
     */
    void navigation(LinearLayout parent, boolean online) {
        if (selected == Page.GUESTS) return;
        Page section = switch (selected) {
            case VIP, BANS -> Page.ACCESS;
            case REWIND -> Page.HIT;
            default -> selected;
        };
        sectionRow(parent, section,
            Page.CONFIG, Page.MESSAGES, Page.ACCESS, Page.NAME);
        if (online) {
            sectionRow(parent, section,
                Page.HIT, Page.SHIELD, Page.SPAWN, Page.PREMIUM);
        }
        if (section == Page.ACCESS) {
            sectionRow(parent, selected, Page.ACCESS, Page.VIP, Page.BANS);
        }
        if (section == Page.HIT) {
            sectionRow(parent, selected, Page.HIT, Page.REWIND);
        }
    }

    /**
     * Each button gets equal weight in one row, and the current page is marked selected. ACCESS is
     * labelled with the alternate title only when the row has exactly three pages, which here is
     * only the access sub-row; the four-page top row keeps the normal title.
     */
    private void sectionRow(LinearLayout parent, Page current, Page... pages) {
        LinearLayout row = ui.row();
        for (Page page : pages) {
            String title = page == Page.ACCESS && pages.length == 3 ? "Chat" : page.title;
            Button button = ui.button(title, current == page, () -> ui.openOption(page));
            button.setSelected(current == page);
            button.setTextSize(11);
            row.addView(button, ui.weight());
        }
        ui.add(parent, row);
    }

    /**
     * The page is captured up front, so a reply is stored under the page that was selected when
     * the query started. force skips the cache check. The branches run in order NAME, feature
     * pages, then list pages, and each returns, so only one query is started per call.
     */
    void load(boolean force) {
        Page page = selected;
        if (page == Page.CONFIG || page == Page.ACCESS) return;
        if (page == Page.NAME) {
            if (force || !settings.containsKey(page)) {
                // Passing null asks for the current name without changing it. The reply is cached,
                // any status message is cleared, and the screen is redrawn.
                ui.submit("Consultando nombre…", () -> ui.client().serverName(null), value -> {
                    settings.put(page, value);
                    ui.message("", false);
                    ui.render(true);
                });
            }
            return;
        }
        if (page.feature != null) {
            if (force || !settings.containsKey(page)) {
                ui.submit("Consultando " + page.title + "…",
                    () -> ui.client().feature(page.feature, null), value -> {
                        settings.put(page, value);
                        ui.message("", false);
                        ui.render(true);
                    });
            }
            return;
        }
        // List pages fall through to here. Without force, an already cached list is left alone.
        if (!force && lists.containsKey(page)) return;
        ui.submit("Consultando " + page.title + "…", () -> fetch(page), value -> {
            lists.put(page, value);
            ui.message("", false);
            ui.render(true);
        });
    }

    /**
     * VIP and BANS share one moderation call, selected by the boolean. Every other page throws
     * here, because load never routes those pages to fetch.
     */
    private JSONArray fetch(Page page) throws Exception {
        return switch (page) {
            case MESSAGES -> ui.client().messages();
            case GUESTS -> ui.client().guests();
            case VIP, BANS -> ui.client().moderationList(page == Page.VIP);
            case CONFIG, ACCESS, NAME,
                HIT, SHIELD, SPAWN, PREMIUM, REWIND -> throw new IllegalArgumentException();
        };
    }

    /**
     * GUESTS is drawn without a title card heading. Dispatch order matters: NAME first, then any
     * page with a feature, then the list pages. When nothing is cached, each of these shows a
     * button that calls load(true).
     */
    void show(LinearLayout parent) {
        Page page = selected;
        LinearLayout body = ui.card(parent);
        if (page != Page.GUESTS) ui.add(body, ui.text(page.title, 20, MainActivity.WHITE, true));
        if (page == Page.NAME) {
            serverName(body, settings.get(page));
            return;
        }
        if (page.feature != null) {
            JSONObject value = settings.get(page);
            if (value == null) {
                ui.add(body, ui.button("Consultar", false, () -> load(true)));
                return;
            }
            feature(body, page, value);
            return;
        }
        JSONArray list = lists.get(page);
        if (list == null) {
            ui.add(body, ui.button("Cargar lista", false, () -> load(true)));
            return;
        }
        switch (page) {
            case MESSAGES -> messages(body, list);
            case GUESTS -> guests(body, list);
            case VIP, BANS -> moderation(body, list, page);
            default -> throw new IllegalStateException();
        }
    }

    /**
     * Draws one of three states. A null state means the name was never queried. A cooldown state
     * shows when the next change is allowed. Otherwise an editable field with a save button is
     * shown.
     */
    private void serverName(LinearLayout parent, JSONObject state) {
        if (state == null) {
            ui.add(parent, ui.button("Consultar nombre", false, () -> load(true)));
            return;
        }
        String current = Json.text(state, "currentName");
        ui.add(parent, ui.text("Actual · " + current, 15, MainActivity.ACCENT, true));
        if (state.optBoolean("cooldown")) {
            String next = Json.text(state, "nextChangeAt");
            try {
                // Instant.parse expects an ISO-8601 instant. If parsing fails, the
                // DateTimeException is swallowed and the raw server text is shown as is.
                next = EXPIRY.format(Instant.parse(next).atZone(ZoneId.systemDefault()));
            } catch (DateTimeException ignored) {
            }
            ui.add(parent, ui.text("Disponible " + next, 13, MainActivity.MUTED, false));
            ui.add(parent, ui.button("Actualizar", false, () -> load(true)));
            return;
        }
        EditText field = ui.field(parent, "Nuevo nombre", current, InputType.TYPE_CLASS_TEXT);
        // The field's length cap comes from the server's maxLength, with 15 used when the key is
        // absent.
        field.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(state.optInt("maxLength", 15))
        });
        ui.add(parent, ui.button("Guardar nombre", true, () -> {
            String name = field.getText().toString().trim();
            // Rejects an empty or unchanged name before asking for confirmation.
            if (name.isEmpty() || name.equals(current)) {
                field.setError("Escribe un nombre distinto.");
                return;
            }
            ui.confirm("¿Cambiar el nombre del servidor?",
                "Esta acción usa el reinicio de la instancia de HaloCol.",
                () -> ui.submit("Guardando nombre y esperando al servidor…",
                    () -> ui.client().serverName(name), value -> {
                        ui.serverNameChanged(Json.text(value, "currentName"));
                        // The cache is rebuilt locally with cooldown forced to true, so the redraw
                        // shows the cooldown view without another query. maxLength is carried over
                        // from the state that was shown.
                        settings.put(Page.NAME, Json.object(
                            "currentName", Json.text(value, "currentName"),
                            "cooldown", true,
                            "nextChangeAt", Json.text(value, "nextChangeAt"),
                            "maxLength", state.optInt("maxLength", 15)
                        ));
                        ui.message(value.optBoolean("restarted")
                                ? "Nombre actualizado y servidor reiniciado." : "Nombre actualizado.",
                            false);
                        ui.render(true);
                    }));
        }));
    }

    /**
     * labels and intervals are parallel arrays indexed by the spinner position. The default index
     * 2 selects the third label and sends "00:05:00".
     */
    private void messages(LinearLayout parent, JSONArray messages) {
        EditText field = ui.field(parent, "Mensaje para los jugadores", "",
            InputType.TYPE_CLASS_TEXT);
        String[] labels = {"1 minuto", "2 minutos", "5 minutos", "10 minutos", "15 minutos"};
        String[] intervals = {"00:01:00", "00:02:00", "00:05:00", "00:10:00", "00:15:00"};
        Spinner interval = ui.spinner(labels, 2, "Intervalo de repetición");
        ui.add(parent, interval);
        ui.add(parent, ui.button("Agregar mensaje", true, () -> {
            String message = field.getText().toString().trim();
            if (message.isEmpty() || message.length() > 240) {
                field.setError("Escribe entre 1 y 240 caracteres.");
                return;
            }
            // Each new message is sent with the chosen interval and a literal "false" as the third
            // argument.
            command(Page.MESSAGES, "AddNewServerMessageEvent",
                message, intervals[interval.getSelectedItemPosition()], "false");
        }));
        if (messages.length() == 0) {
            ui.add(parent, ui.text("No hay mensajes automáticos.", 14, MainActivity.MUTED, false));
        }
        for (int i = 0; i < messages.length(); ++i) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null) continue;
            // Accepts the Key/key/message keys and the Value/value/interval keys, checked in that
            // order. For example, {"key":"Hi","value":"00:05:00"} gives message "Hi" with period
            // "00:05:00".
            String message = item.optString("Key", item.optString("key", item.optString("message")));
            String period = item.optString("Value", item.optString("value", item.optString("interval")));
            // Entries that are blank after trimming get no row and no delete button.
            if (message.trim().isEmpty()) continue;
            item(parent, message, period, "Eliminar", () -> ui.confirm("¿Eliminar el mensaje?", message,
                () -> command(Page.MESSAGES, "DeleteServerMessageEvent", message)));
        }
    }

    /**
     * Adding a VIP is sent immediately, while a ban asks for confirmation first. Both enforce a
     * trimmed gamertag of 1 to 31 characters.
     */
    private void moderation(LinearLayout parent, JSONArray entries, Page page) {
        boolean vip = page == Page.VIP;
        EditText gamertag = ui.field(parent, "Gamertag", "", InputType.TYPE_CLASS_TEXT);
        ui.add(parent, ui.button(vip ? "Añadir a VIP" : "Banear jugador", true, () -> {
            String value = gamertag.getText().toString().trim();
            if (value.isEmpty() || value.length() > 31) {
                gamertag.setError("Escribe un gamertag de hasta 31 caracteres.");
                return;
            }
            if (vip) {
                command(page, "AddVIPPlayerEvent", value);
            } else {
                ui.confirm("¿Banear a " + value + "?", "", () ->
                    command(page, "BanPlayerEvent", value));
            }
        }));
        if (entries.length() == 0) {
            ui.add(parent, ui.text("La lista está vacía.", 14, MainActivity.MUTED, false));
        }
        for (int i = 0; i < entries.length(); ++i) {
            String value = entries.optString(i).trim();
            // Entries that are empty after trimming, or that are JSON null, are skipped.
            if (value.isEmpty() || entries.isNull(i)) continue;
            String label = vip ? "Quitar VIP" : "Desbanear";
            item(parent, value, "", label, () -> ui.confirm("¿" + label + " a " + value + "?", "",
                () -> command(page, vip ? "RemoveVIPPlayerEvent" : "UnBanPlayerEvent", value)));
        }
    }

    /**
     * Each guest with a username gets a row whose subtitle shows its expiry. Entries that are not
     * objects, or that have an empty username, are skipped.
     */
    private void guests(LinearLayout parent, JSONArray guests) {
        ui.add(parent, ui.button("Crear usuario invitado", true, () -> guestDialog(null)));
        if (guests.length() == 0) {
            ui.add(parent, ui.text("No hay cuentas invitadas.", 14, MainActivity.MUTED, false));
        }
        for (int i = 0; i < guests.length(); ++i) {
            JSONObject guest = guests.optJSONObject(i);
            if (guest == null) continue;
            String username = Json.text(guest, "username");
            if (username.isEmpty()) continue;
            String expires = Json.text(guest, "expiresAt");
            // An empty expiresAt means no expiry. If the value cannot be parsed as an instant, it
            // is shown raw after the same prefix.
            if (!expires.isEmpty()) {
                try {
                    expires = "Vence " + EXPIRY.format(Instant.parse(expires)
                        .atZone(ZoneId.systemDefault()));
                } catch (DateTimeException ignored) {
                    expires = "Vence " + expires;
                }
            } else {
                expires = "Sin vencimiento";
            }
            // Item 0 opens the password dialog for this user. Any other item deletes the user
            // after a confirmation.
            item(parent, username, expires, "Gestionar", () ->
                new PanelDialog.Builder(ui).setTitle(username)
                    .setItems(new String[]{"Cambiar contraseña", "Eliminar acceso"},
                        (dialog, which) -> {
                            if (which == 0) {
                                guestDialog(username);
                                return;
                            }
                            ui.confirm("¿Eliminar a " + username + "?",
                                "Se cerrará su sesión y perderá el acceso.",
                                () -> mutate(Page.GUESTS,
                                    () -> { ui.client().deleteGuest(username); return null; }));
                        }).show());
        }
    }

    /**
     * A null username means create mode, which adds a username field and a duration spinner.
     * Otherwise only a new password is asked for, and both user and duration stay null.
     */
    private void guestDialog(String username) {
        LinearLayout panel = ui.column();
        panel.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), 0);
        EditText user = username == null
            ? ui.field(panel, "Usuario", "", InputType.TYPE_CLASS_TEXT) : null;
        EditText password = ui.field(panel, "Contraseña", "", PASSWORD);
        password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // Parallel to the spinner labels. The default index 2 gives 24 hours, and the last entry,
        // 0, stands for no expiry.
        int[] hours = {1, 8, 24, 168, 720, 0};
        Spinner duration = username == null
            ? ui.spinner(new String[]{"1 hora", "8 horas", "1 día", "7 días",
                "30 días", "Sin vencimiento"}, 2, "Duración del acceso") : null;
        if (duration != null) ui.add(panel, duration);
        PanelDialog dialog = new PanelDialog.Builder(ui)
            .setTitle(username == null ? "Crear usuario invitado" : "Cambiar contraseña")
            .setView(panel).setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar", null).create();
        // The save handler is attached once the dialog is shown, and dismiss runs only after every
        // check passes. A validation error therefore leaves the dialog open with the typed values.
        dialog.setOnShowListener(unused -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(ignored -> {
                String value = user == null ? username : user.getText().toString().trim();
                String secret = password.getText().toString();
                if (value.isEmpty()) { user.setError("Escribe un usuario."); return; }
                if (secret.trim().isEmpty()) {
                    password.setError("Escribe una contraseña.");
                    return;
                }
                // Change-password mode always yields 0. In create mode the spinner index selects
                // hours; for example, index 3 gives 168, which is seven days.
                int lifetime = duration == null ? 0
                    : hours[duration.getSelectedItemPosition()];
                dialog.dismiss();
                mutate(Page.GUESTS, () -> {
                    if (username == null) ui.client().createGuest(value, secret, lifetime);
                    else ui.client().changeGuestPassword(value, secret);
                    return null;
                });
            }));
        dialog.show();
    }

    /**
     * Builds one list row: a weighted title column with an optional subtitle, plus a trailing
     * action button. An empty subtitle adds no second line.
     */
    private void item(LinearLayout parent, String title, String subtitle, String action,
                      Runnable click) {
        LinearLayout row = ui.row();
        LinearLayout labels = ui.column();
        labels.setPadding(0, ui.dp(7), ui.dp(8), ui.dp(7));
        labels.addView(ui.text(title, 16, MainActivity.WHITE, true));
        if (!subtitle.isEmpty()) labels.addView(ui.text(subtitle, 13, MainActivity.MUTED, false));
        row.addView(labels, ui.weight());
        row.addView(ui.button(action, false, click));
        ui.add(parent, row);
    }

    /**
     * Wraps a named server action and its string arguments in a job, so every list change reloads
     * through mutate.
     */
    private void command(Page page, String name, String... args) {
        mutate(page, () -> {
            ui.client().action(name, true, args);
            return null;
        });
    }

    /**
     * After success, the list cache for the given page is dropped and the screen is redrawn.
     * load(true) then refetches, but it reloads whichever page is selected at that moment, not
     * necessarily page.
     */
    private void mutate(Page page, MainActivity.Job<Void> job) {
        ui.submit("Guardando…", job, ignored -> {
            lists.remove(page);
            ui.render(true);
            load(true);
        });
    }

    /**
     * Declares each feature page's toggles and numeric fields, with inclusive bounds. SPAWN and
     * PREMIUM have toggles only, and REWIND has its own layout.
     */
    private void feature(LinearLayout parent, Page page, JSONObject state) {
        switch (page) {
            case HIT -> featureForm(parent, page, state,
                List.of(new Flag("enabled", "Activar asistencia de registro")),
                List.of(
                    new Number("meleeGracePercent", "Tolerancia cuerpo a cuerpo (%)", 0, 25),
                    new Number("rewindMaxMs", "Rewind máximo (ms)", 0, 250),
                    new Number("rewindExtraMs", "Rewind adicional (ms)", 0, 50),
                    new Number("rewindRttPercent", "Fracción de RTT (%)", 50, 100)));
            case SHIELD -> featureForm(parent, page, state,
                List.of(new Flag("enabled", "Activar efectos de escudo")),
                List.of(
                    new Number("impactPercent", "Intensidad de impacto (%)", 100, 600),
                    new Number("breakPercent", "Intensidad de ruptura (%)", 100, 600),
                    new Number("impactMs", "Duración de impacto (ms)", 60, 1_800),
                    new Number("breakMs", "Duración de ruptura (ms)", 100, 2_000)));
            case SPAWN -> featureForm(parent, page, state,
                List.of(
                    new Flag("improvedTeamSpawns", "Reapariciones mejoradas por equipos"),
                    new Flag("smartRespawn2v2", "Reaparición inteligente 2v2")),
                List.of());
            case PREMIUM -> featureForm(parent, page, state,
                List.of(
                    new Flag("weaponProjectileEditor", "Editor de armas y proyectiles"),
                    new Flag("returnPointOgh2", "Punto de retorno OGH2")),
                List.of());
            case REWIND -> rewind(parent, state);
            default -> throw new IllegalStateException();
        }
    }

    /**
     * If any declared key is missing or JSON null, only a requery button is shown, so no partial
     * form can be saved. Saving fills an array of alternating keys and values for Json.object. For
     * HIT that is 1 flag and 4 numbers, which makes 10 slots: enabled, true, meleeGracePercent,
     * 10, and so on.
     */
    private void featureForm(LinearLayout parent, Page page, JSONObject state,
                             List<Flag> flags,
                             List<Number> numbers) {
        boolean invalid =
            flags.stream().anyMatch(flag -> state.isNull(flag.key())) ||
                numbers.stream().anyMatch(value -> state.isNull(value.key()));
        if (invalid) {
            ui.add(parent, ui.text("La Central devolvió una configuración incompleta.",
                14, MainActivity.MUTED, false));
            ui.add(parent, ui.button("Volver a consultar", false, () -> load(true)));
            return;
        }
        // Prefers nativeStatus, then smartStatus, then an empty string, which hides the status
        // line.
        String status = state.optString("nativeStatus",
            state.optString("smartStatus", ""));
        // The applied line appears only when the reply includes that key; its value chooses
        // between two wordings.
        if (state.has("applied")) {
            ui.add(parent, ui.text(state.optBoolean("applied")
                    ? "Aplicado por la instancia"
                    : "Sin aplicación confirmada",
                14, MainActivity.ACCENT, true));
        }
        if (!status.trim().isEmpty()) {
            ui.add(parent, ui.text(status, 13, MainActivity.MUTED, false));
        }
        List<Switch> switches = new ArrayList<>();
        for (Flag flag : flags) {
            switches.add(ui.toggle(parent, flag.label(), state.optBoolean(flag.key())));
        }
        List<EditText> inputs = new ArrayList<>();
        for (Number value : numbers) {
            inputs.add(ui.field(parent, value.label(), Json.text(state, value.key()),
                InputType.TYPE_CLASS_NUMBER));
        }
        ui.add(parent, ui.button("Guardar " + page.title, true, () -> {
            Object[] values = new Object[flags.size() * 2 + numbers.size() * 2];
            int index = 0;
            for (int i = 0; i < flags.size(); ++i) {
                values[index++] = flags.get(i).key();
                values[index++] = switches.get(i).isChecked();
            }
            for (int i = 0; i < numbers.size(); ++i) {
                Number value = numbers.get(i);
                EditText input = inputs.get(i);
                try {
                    int number = Integer.parseInt(input.getText().toString().trim());
                    // An out-of-range value is handled the same way as a parse failure. For
                    // example, 40 for rewindRttPercent (range 50 to 100) marks that field with
                    // "Usa un valor de 50 a 100." and aborts the whole save.
                    if (number < value.min() || number > value.max()) {
                        throw new NumberFormatException();
                    }
                    values[index++] = value.key();
                    values[index++] = number;
                } catch (NumberFormatException failure) {
                    input.setError("Usa un valor de " + value.min() +
                        " a " + value.max() + ".");
                    return;
                }
            }
            save(page, Json.object(values));
        }));
    }

    /**
     * Shows the confirmed mode, plus the requested mode while a change is pending. The mode picker
     * and telemetry appear only when ready is true. The refresh button at the end is always added.
     */
    private void rewind(LinearLayout parent, JSONObject state) {
        String mode = state.optString("mode");
        String requested = state.optString("requestedMode");
        ui.add(parent, ui.text("Modo actual · " + rewindLabel(mode),
            16, MainActivity.WHITE, true));
        if (state.optBoolean("pending")) {
            ui.add(parent, ui.text("Cambio pendiente · " + rewindLabel(requested),
                14, MainActivity.ACCENT, false));
        }
        if (!state.optBoolean("ready")) {
            ui.add(parent, ui.text("Rewind no está disponible en esta instancia.",
                14, MainActivity.MUTED, false));
        } else {
            // Preselects the second option only when the requested mode is "safety". Spinner
            // position 0 is saved as "original" and 1 as "safety".
            Spinner spinner = ui.spinner(new String[]{"Original", "Seguridad"},
                "safety".equals(requested) ? 1 : 0, "Modo de Rewind");
            ui.add(parent, spinner);
            ui.add(parent, ui.button("Guardar modo", true, () ->
                save(Page.REWIND, Json.object("mode",
                    spinner.getSelectedItemPosition() == 0 ? "original" : "safety"))));
            JSONObject telemetry = state.optJSONObject("telemetry");
            if (telemetry != null) {
                // Each telemetry line is shown only when its key is present and not JSON null, so
                // absent figures are not printed as zero.
                if (!telemetry.isNull("lastRttMs")) {
                    ui.add(parent, ui.text("Último RTT · " + telemetry.optInt("lastRttMs") +
                        " ms", 14, MainActivity.MUTED, false));
                }
                if (!telemetry.isNull("lastRewindMs")) {
                    ui.add(parent, ui.text("Último Rewind · " + telemetry.optInt("lastRewindMs") +
                        " ms", 14, MainActivity.MUTED, false));
                }
                if (!telemetry.isNull("shotsRewound")) {
                    ui.add(parent, ui.text("Disparos compensados · " +
                        telemetry.optLong("shotsRewound"), 14, MainActivity.MUTED, false));
                }
            }
        }
        ui.add(parent, ui.button("Actualizar estado", false, () -> load(true)));
    }

    /**
     * Any value other than the two known modes, including an empty string, is shown as
     * unconfirmed.
     */
    private static String rewindLabel(String mode) {
        return switch (mode) {
            case "original" -> "Original";
            case "safety" -> "Seguridad";
            default -> "Sin confirmar";
        };
    }

    /**
     * Sends the payload through the page's feature call and stores the reply as the new state
     * without a refetch. The reply's pending flag chooses between the "still applying" message and
     * the "saved" message.
     */
    private void save(Page page, JSONObject payload) {
        ui.submit("Guardando " + page.title + "…",
            () -> ui.client().feature(page.feature, payload), value -> {
                settings.put(page, value);
                ui.message(value.optBoolean("pending")
                    ? "Cambio solicitado. El servidor todavía lo está aplicando."
                    : "Configuración guardada.", false);
                ui.render(true);
            });
    }

    private record Flag(String key, String label) {}
    /**
     * min and max are inclusive bounds checked in featureForm. Within this class, this record's
     * name hides java.lang.Number.
     */
    private record Number(String key, String label, int min, int max) {}
}
