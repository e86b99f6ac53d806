/*
 * Drives the whole panel from one activity. A Central address is checked as HTTPS and
 * bootstrapped, then a location and credentials are sent to log in. After that, one server's
 * status, playlists, match history and options are drawn as tabs into a single scrolling column
 * that is rebuilt on each render. Every network call goes through submit(), which runs jobs one at
 * a time on a background thread and posts each result or failure back to the UI thread. Cached
 * server data sits in fields where null means "not loaded", and sign-out clears all of it.
 */
package lat.halocol.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity. It owns every screen: the login, then the panel of one server with its
 * status, playlists, history and options tabs. Network work runs on one background thread through
 * submit(), and its result comes back on the UI thread.
 */
public final class MainActivity extends Activity {
    /**
     * ARGB color ints that other panel classes can reach; WHITE is also the enabled-button text
     * color, MUTED the label color and ACCENT the normal message color.
     */
    static final int WHITE = 0xFFFFFFFF;
    static final int MUTED = 0xff9ab7c9;
    static final int ACCENT = 0xff8dd6ed;
    /**
     * Request code for the document picker; onActivityResult compares against it so any other
     * result is ignored.
     */
    private static final int UPLOAD = 41;
    /**
     * Privacy choices for the settings spinner; the chosen string itself is sent as the new value,
     * and a reported privacy matching none of them case-insensitively falls back to index 0.
     */
    private static final String[] PRIVACY = {"Open", "Friends", "Invite Only"};
    /**
     * Formats a match's end instant in the device's zone with Spanish (Colombia) month names; it
     * is applied only when endedAt parses as an ISO instant.
     */
    private static final DateTimeFormatter PLAYED =
        DateTimeFormatter.ofPattern("d MMM · HH:mm", Locale.forLanguageTag("es-CO"));

    /**
     * The tab render() draws; statusArrived() also uses it to decide whether an arriving status
     * redraws the page.
     */
    enum Tab { STATUS, PLAYLISTS, HISTORY, OPTIONS }

    /**
     * Background work for submit(); it may throw, and any exception becomes a failed() call on the
     * UI thread.
     */
    interface Job<T> {
        T run() throws Exception;
    }

    /**
     * A single thread, so jobs run in the order submitted and never overlap; the clients' close
     * calls are queued here too.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<PanelDialog> panels = new ArrayList<>();
    /**
     * Submitted jobs whose result has not yet been posted back; it is changed only on the UI
     * thread (up in submit, down in the posted runnable), and acceptsAction() requires it to be
     * zero.
     */
    private int running;
    /**
     * The message bar above the scroll view; message() hides it whenever its text is empty.
     */
    private TextView line;
    private ScrollView scroll;
    /**
     * The column that every screen clears and refills; only its children change after onCreate.
     */
    private LinearLayout page;
    private MapCatalog maps;
    private MapPicker mapPicker;
    private ServerOptions options;
    private VariantEditor variants;
    private SavedAccounts accounts;
    /**
     * The connected client; null before a bootstrap succeeds and after sign-out or destroy.
     * Callbacks compare it with the instance they captured so results from a replaced client are
     * dropped.
     */
    private HaloClient client;
    /**
     * Prefilled on the first screen and replaced by the accepted address in ASCII form once a
     * bootstrap succeeds; it also selects which saved accounts are listed and is stored with each
     * saved one.
     */
    private String central = BuildConfig.PANEL_URL;
    /**
     * Set only after a bootstrap that returned at least one location, so loginForm always has a
     * first entry to fall back to.
     */
    private HaloClient.Bootstrap bootstrap;
    /**
     * The signed-in account; null means no panel is shown, and render() then draws nothing.
     */
    private HaloClient.Account account;
    private String serverName = "";
    private Tab tab = Tab.STATUS;
    /**
     * The last status read or pushed; null until the first one arrives, which drawStatus shows as
     * a loading line.
     */
    private JSONObject status;
    private JSONArray players;
    /**
     * null means not loaded; drawPlaylists then shows a loading line, and playlistChanged() sets
     * it back to null to force a reload.
     */
    private List<HaloClient.Playlist> playlists;
    private JSONArray history;
    /**
     * Chat access settings being edited; the switch and list buttons change this object in place
     * until Guardar, and null makes drawChat read them again.
     */
    private JSONObject chat;
    /** The map a skip or a map change started from; null while no change is awaited. */
    private String watching;

    /**
     * Builds the fixed frame once: the message line on top and a scroll view that takes all
     * remaining height (height 0, weight 1). Later screens only replace the children of page.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setBackgroundDrawable(new HaloBackdrop(getResources().getDisplayMetrics().density));
        maps = new MapCatalog(getAssets());
        mapPicker = new MapPicker(this);
        options = new ServerOptions(this);
        variants = new VariantEditor(this);
        accounts = new SavedAccounts(getSharedPreferences("panel", MODE_PRIVATE));
        LinearLayout root = column();
        line = text("", 13, ACCENT, false);
        line.setPadding(dp(16), dp(6), dp(16), dp(6));
        line.setVisibility(View.GONE);
        // A polite live region, so screen readers announce progress and error text as it changes.
        line.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(line);
        scroll = new ScrollView(this);
        page = column();
        page.setPadding(dp(14), dp(10), dp(14), dp(24));
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The login screen comes first; the panel appears only after connect() and login()
        // succeed.
        start();
    }

    /**
     * The field is cleared before the close is queued, so a late status push no longer matches
     * client and is dropped. The close runs on the work thread after any job already queued, and
     * shutdown() still lets queued work finish.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        HaloClient closing = client;
        client = null;
        if (closing != null) work.execute(closing::close);
        work.shutdown();
        mapPicker.close();
    }

    // ----- Login -----

    /** The first screen: the logo, the Central's address and "Conectar". */
    private void start() {
        // Clearing first lets the same method serve launch, sign-out and "Cambiar de Central".
        page.removeAllViews();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.halocol_logo);
        logo.setContentDescription("HaloCol");
        page.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96)));
        TextView title = text("Panel HaloCol", 26, WHITE, true);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        add(page, title);
        LinearLayout form = card(page);
        // Prefilled with the last accepted Central address, or the build's default before any has
        // been accepted.
        EditText address = field(form, "Dirección de la Central", central, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        add(form, button("Conectar", true, () -> connect(address)));
    }

    /**
     * Validates the address as HTTPS, then bootstraps a fresh client. The new client replaces the
     * old one only if the Central lists at least one location; otherwise the earlier client and
     * address stay as they were.
     */
    private void connect(EditText field) {
        // Ignored while any job is pending, so a double tap cannot start two bootstraps.
        if (!acceptsAction()) return;
        URI uri;
        try {
            uri = Address.https(field.getText().toString());
        } catch (IllegalArgumentException e) {
            // A rejected address shows the exception's message on the field, and nothing is sent.
            field.setError(e.getMessage());
            return;
        }
        closeKeyboard(field);
        HaloClient next = new HaloClient(uri, HttpsExchange::new);
        submit("Conectando con la Central…", next::bootstrap, loaded -> {
            if (loaded.locations().isEmpty()) {
                message("La Central no tiene ubicaciones disponibles.", true);
                return;
            }
            // Assigned only here, on the UI thread and after success, so a failed bootstrap leaves
            // an earlier client untouched.
            client = next;
            central = uri.toASCIIString();
            bootstrap = loaded;
            loginForm();
        });
    }

    /**
     * Each input is tagged so that login() and useSavedAccount() can find it in the form by tag
     * instead of keeping references.
     */
    private void loginForm() {
        page.removeAllViews();
        add(page, kicker("CENTRAL"));
        add(page, text(central, 15, WHITE, true));
        LinearLayout form = card(page);
        List<HaloClient.Location> locations = bootstrap.locations();
        String[] names = new String[locations.size()];
        int preferred = 0;
        // Preselects the location whose address equals the Central's preferred one; with no match
        // index 0 stays, and with several matches the last one wins.
        for (int i = 0; i < names.length; i++) {
            names[i] = locations.get(i).name();
            if (locations.get(i).address().equals(bootstrap.preferred())) preferred = i;
        }
        add(form, text("Ubicación", 12, MUTED, true));
        Spinner location = spinner(names, preferred, "Ubicación");
        location.setTag("location");
        add(form, location);
        field(form, "Usuario", "", InputType.TYPE_CLASS_TEXT).setTag("user");
        field(form, "Contraseña", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).setTag("password");
        CheckBox remember = new CheckBox(this);
        remember.setText(getString(R.string.remember_account));
        remember.setTextColor(WHITE);
        remember.setTag("remember");
        add(form, remember);
        add(form, button("Ingresar", true, () -> login(form)));
        add(page, button("Cambiar de Central", false, this::start));
        // The saved accounts get their own column, so that removing one redraws only this list and
        // leaves the typed fields alone.
        LinearLayout saved = column();
        add(page, saved);
        drawSaved(saved, form);
    }

    /** The saved accounts of this Central, each with "Usar" and "Quitar". */
    private void drawSaved(LinearLayout list, LinearLayout form) {
        // Cleared first because "Quitar" calls this method again to redraw the list in place.
        list.removeAllViews();
        List<SavedAccounts.Profile> profiles;
        try {
            profiles = accounts.forCentral(central);
        } catch (Exception e) {
            message("No se pudieron leer las cuentas guardadas.", true);
            return;
        }
        // With no accounts for this Central, not even the heading is drawn.
        if (profiles.isEmpty()) return;
        add(list, kicker("CUENTAS GUARDADAS"));
        for (SavedAccounts.Profile profile : profiles) {
            LinearLayout row = row();
            row.addView(text(profile.user() + " · " + profile.location(), 15, WHITE, true), weight());
            // The click runs a UseSavedAccount built with this profile's address, user and
            // password, and with both boolean flags set to true.
            row.addView(button("Usar", true, new UseSavedAccount(this, profile.address(), true, form,
                profile.user(), true, profile.password())));
            row.addView(button("Quitar", false, () -> {
                try {
                    // A failed removal still redraws, so the list shows whatever storage now
                    // reports.
                    accounts.remove(profile);
                } catch (Exception e) {
                    message("No se pudo quitar la cuenta.", true);
                }
                drawSaved(list, form);
            }));
            add(list, row);
        }
    }

    /** "Usar": fills the login form with a saved account and, when asked, logs in at once. */
    static void useSavedAccount(MainActivity ui, String address, boolean remember,
            LinearLayout form, String user, boolean now, String password) {
        // Selects the location whose address text equals the saved one; when none matches, the
        // spinner keeps its current choice.
        List<HaloClient.Location> locations = ui.bootstrap.locations();
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).address().toASCIIString().equals(address)) {
                ((Spinner) form.findViewWithTag("location")).setSelection(i);
            }
        }
        ((EditText) form.findViewWithTag("user")).setText(user);
        ((EditText) form.findViewWithTag("password")).setText(password);
        ((CheckBox) form.findViewWithTag("remember")).setChecked(remember);
        // Going through login() keeps its checks: nothing is sent while a job is pending or while
        // either field is empty.
        if (now) ui.login(form);
    }

    /**
     * Checks the fields, then logs in with the client captured here. On success it saves the
     * account if asked, stores the account and server name, starts the status watch, opens the
     * status tab and asks for a first snapshot.
     */
    private void login(LinearLayout form) {
        if (!acceptsAction()) return;
        EditText userField = form.findViewWithTag("user");
        EditText passwordField = form.findViewWithTag("password");
        // The user name is trimmed, but the password is sent exactly as typed.
        String user = userField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (user.isEmpty()) {
            userField.setError("Escribe el usuario.");
            return;
        }
        if (password.isEmpty()) {
            passwordField.setError("Escribe la contraseña.");
            return;
        }
        closeKeyboard(form);
        // The spinner position indexes bootstrap.locations() directly, because loginForm filled
        // the spinner in that same order.
        HaloClient.Location location = bootstrap.locations()
            .get(((Spinner) form.findViewWithTag("location")).getSelectedItemPosition());
        boolean remember = ((CheckBox) form.findViewWithTag("remember")).isChecked();
        HaloClient current = client;
        submit("Ingresando…", () -> current.login(location, user, password), signed -> {
            if (remember) {
                // Saving happens only after a successful login, and a failed save shows an error
                // but the session still continues.
                try {
                    accounts.save(new SavedAccounts.Profile(central, location.address().toASCIIString(),
                        location.name(), user, password));
                } catch (Exception e) {
                    message("Ingresaste, pero la cuenta no se pudo guardar.", true);
                }
            }
            account = signed;
            serverName = signed.server().name();
            // Pushed statuses are handed to the UI thread; each one is dropped once client is no
            // longer this instance, for example after sign-out or a later login.
            current.watchStatus(value -> runOnUiThread(() -> {
                if (client == current) statusArrived(value);
            }));
            tab = Tab.STATUS;
            render(false);
            // status is null at this point, so the status tab shows its loading line until this
            // snapshot or a push arrives.
            requestSnapshot();
        });
    }

    /** "Salir" and an ended session: closes the client off the UI thread and returns to the login. */
    private void signOut(String reason) {
        // The client is closed on the work thread, and every cached field is reset, so the next
        // login starts from loading lines.
        HaloClient closing = client;
        client = null;
        if (closing != null) work.execute(closing::close);
        mapPicker.clear();
        options.clear();
        variants.invalidate();
        // Iterates over a copy, so changes to panels while dialogs are dismissed cannot disturb
        // the loop.
        for (PanelDialog panel : new ArrayList<>(panels)) panel.dismiss();
        account = null;
        status = null;
        players = null;
        playlists = null;
        history = null;
        chat = null;
        // Dropping the awaited map change keeps a "new map" message from appearing after a later
        // login.
        watching = null;
        start();
        // An empty reason hides the bar; a non-empty one, such as a SessionEnded message, is shown
        // as an error.
        message(reason, !reason.isEmpty());
    }

    // ----- Panel -----

    void render(boolean keepScroll) {
        // Rebuilds the whole panel page from the cached fields: header, tab row and the current
        // tab's body. Without an account it does nothing, which also absorbs late results after
        // sign-out. With keepScroll the previous offset is restored, so refreshes from pushes and
        // loads do not jump back to the top.
        if (account == null) return;
        int y = keepScroll ? scroll.getScrollY() : 0;
        page.removeAllViews();
        LinearLayout header = row();
        LinearLayout names = column();
        names.addView(text(getString(R.string.active_instance, serverName), 18, WHITE, true));
        names.addView(text(account.username() + " · " + account.role(), 12, MUTED, false));
        header.addView(names, weight());
        header.addView(button("Salir", false, () -> signOut("")));
        add(page, header);
        LinearLayout tabs = row();
        tabs.addView(glyphButton("▶", "Estado", tab == Tab.STATUS, () -> open(Tab.STATUS)), weight());
        tabs.addView(glyphButton("▤", "Playlists", tab == Tab.PLAYLISTS, () -> open(Tab.PLAYLISTS)), weight());
        tabs.addView(glyphButton("☰", "Historial", tab == Tab.HISTORY, () -> open(Tab.HISTORY)), weight());
        tabs.addView(glyphButton("⚙", "Opciones", tab == Tab.OPTIONS, () -> open(Tab.OPTIONS)), weight());
        add(page, tabs);
        switch (tab) {
            case STATUS -> drawStatus();
            case PLAYLISTS -> drawPlaylists();
            case HISTORY -> drawHistory();
            case OPTIONS -> drawOptions();
        }
        // Posted so that the scroll runs after the new children have been laid out; when
        // keepScroll is false, y is 0 and the page returns to the top.
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    private void open(Tab next) {
        // Switching tabs discards unsaved chat edits and the playlist cache, then draws at once
        // with loading lines. History keeps its previous list on screen until the new one arrives.
        tab = next;
        chat = null;
        if (next == Tab.PLAYLISTS) playlists = null;
        render(false);
        if (next == Tab.PLAYLISTS) loadPlaylists();
        if (next == Tab.HISTORY) {
            // The loaded history is cached even if the user has moved to another tab meanwhile;
            // render then simply redraws whichever tab is current.
            submit("Consultando el historial…", client::matchHistory, loaded -> {
                history = loaded;
                render(true);
            });
        }
    }

    void requestSnapshot() {
        // Reads players and status in one job; with no client, as after sign-out, nothing is sent.
        // The empty progress text means the bar is left as it is.
        HaloClient current = client;
        if (current == null) return;
        submit("", current::snapshot, snapshot -> {
            players = snapshot.players();
            statusArrived(snapshot.status());
        });
    }

    /** A status read or pushed: kept, checked against an awaited map change and shown. */
    private void statusArrived(JSONObject value) {
        // first marks the first status since login; it is used below to draw the settings form
        // once without overwriting later choices.
        boolean first = status == null;
        status = value;
        // Maps are compared through maps.identity, so two names that MapCatalog treats as the same
        // map do not count as a change. Only a different map ends the wait and announces the new
        // map's label.
        if (watching != null && !maps.identity(watching).equals(maps.identity(Json.text(value, "CurrentMap")))) {
            watching = null;
            message("Nuevo mapa en juego · " + maps.find(Json.text(value, "CurrentMap")).label(), false);
        }
        // The settings form is drawn from the first status; later ones leave what the user is choosing.
        if (tab == Tab.STATUS || (first && tab == Tab.OPTIONS && options.selected == ServerOptions.Page.CONFIG)) render(true);
    }

    /** Waits for a pushed status whose map differs from the one in {@code from}. */
    void watchMapChange(JSONObject from) {
        // Records the starting map; checking the cached status right away catches a change that
        // arrived before this call.
        watching = Json.text(from, "CurrentMap");
        if (status != null) statusArrived(status);
    }

    private void drawStatus() {
        // Without a status, only a loading line replaces the map card; a missing player list
        // counts as zero players.
        LinearLayout card = card(page);
        add(card, kicker("ESTADO DEL SERVIDOR"));
        if (status == null) {
            add(card, text("Consultando el estado…", 14, MUTED, false));
        } else {
            MapCatalog.Entry map = maps.find(Json.text(status, "CurrentMap"));
            ImageView image = new ImageView(this);
            image.setImageBitmap(maps.image(map.image()));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(map.label());
            card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
            add(card, text(map.label(), 22, WHITE, true));
            add(card, text("Estado · " + Json.text(status, "GameState"), 14, ACCENT, false));
            add(card, text("Playlist · " + Json.text(status, "CurrentPlaylist"), 14, MUTED, false));
            add(card, text("Variante · " + Json.text(status, "CurrentVariantName"), 14, MUTED, false));
        }
        LinearLayout actions = row();
        actions.addView(glyphButton("↻", "Actualizar", false, this::requestSnapshot), weight());
        actions.addView(glyphButton("▱", "Cambiar mapa", false, () -> {
            // Ignored until a status exists, because the picker is opened from the current status.
            if (status != null) mapPicker.live(status);
        }), weight());
        actions.addView(glyphButton("➜", "Saltar", false, this::skip), weight());
        add(page, actions);
        LinearLayout list = card(page);
        int count = players == null ? 0 : players.length();
        add(list, kicker("JUGADORES · " + count));
        if (count == 0) add(list, text("No hay jugadores conectados.", 14, MUTED, false));
        for (int i = 0; i < count; i++) {
            JSONObject player = players.optJSONObject(i);
            // Entries that are not objects are skipped, although they still count in the heading's
            // total.
            if (player != null) add(list, text(Json.text(player, "Name"), 15, WHITE, false));
        }
    }

    private void skip() {
        // A status is needed to know the starting map, and nothing else may be pending.
        if (status == null || !acceptsAction()) return;
        // The status and client are captured at the tap, so the watch compares against the map
        // shown when the user confirmed.
        JSONObject from = status;
        HaloClient current = client;
        confirm("¿Saltar la partida?", "La partida actual termina y empieza la siguiente de la rotación.", () ->
            submit("Saltando la partida…", () -> {
                // The runnable passed to action starts the map watch on the UI thread whenever
                // HaloClient runs it; the job's return value only satisfies submit.
                current.action("SkipServerEvent", true, () -> runOnUiThread(() -> watchMapChange(from)), new String[0]);
                return from;
            }, ignored -> {
                // Shown only when the watch has started and no new map has ended it yet; otherwise
                // the bar is left alone.
                if (watching != null) message("Partida saltada. Esperando el nuevo mapa…", false);
            }));
    }

    void playlistChanged() {
        // Called after a rotation save or an upload; the list reloads at once on the playlists tab
        // and otherwise on the next visit.
        playlists = null;
        if (tab == Tab.PLAYLISTS) loadPlaylists();
    }

    private void loadPlaylists() {
        // Without a status, an empty object is passed as the context for the read.
        JSONObject at = status == null ? new JSONObject() : status;
        // No progress line: the page says it is loading, and a message just shown stays.
        HaloClient current = client;
        submit("", () -> current.playlists(at), loaded -> {
            playlists = loaded;
            render(true);
        });
    }

    private void drawPlaylists() {
        // The action buttons are drawn even while the list is loading; among the cards, the one
        // whose name matches the current playlist is marked with ▶ in the accent color.
        JSONObject at = status == null ? new JSONObject() : status;
        LinearLayout actions = row();
        actions.addView(button("Nueva playlist", true, () -> variants.newPlaylist(at)), weight());
        actions.addView(button("Subir HPL", false, this::pickPlaylistFile), weight());
        add(page, actions);
        if (playlists == null) {
            add(page, text("Consultando playlists…", 14, MUTED, false));
            return;
        }
        String current = Json.text(at, "CurrentPlaylist").replace('\\', '/').replaceFirst(".*/", "");
        for (HaloClient.Playlist playlist : playlists) {
            LinearLayout card = card(page);
            boolean active = playlist.name().equalsIgnoreCase(current);
            add(card, text((active ? "▶ " : "") + playlist.name(), 17, active ? ACCENT : WHITE, true));
            List<String> names = new ArrayList<>();
            // optString never throws, so an odd variant entry shows as text instead of breaking
            // the card.
            for (int i = 0; i < playlist.variants().length(); i++) names.add(playlist.variants().optString(i));
            add(card, text(String.join(", ", names), 13, MUTED, false));
            add(card, text(playlist.editable() ? "Editable" : "Solo lectura", 12, MUTED, true));
            LinearLayout row = row();
            row.addView(button("Variantes", false, () -> variants.open(playlist.name(), at)), weight());
            row.addView(button("Rotación", false, () -> rotation(playlist.name(), at)), weight());
            add(card, row);
        }
    }

    /** "Rotación": the playlist's matches in order, moved with ↑ and ↓, then saved. */
    private void rotation(String name, JSONObject at) {
        HaloClient current = client;
        // The text read from the Central becomes the editor's Hpl, and that unchanged text is
        // passed again when the rotation is saved.
        submit("Leyendo la rotación…", () -> current.playlistContent(name, at), original -> {
            Hpl document = new Hpl(original);
            LinearLayout list = column();
            PanelDialog dialog = new PanelDialog.Builder(this).setTitle("Rotación · " + name).setView(list)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar", (ignored, which) -> submit("Guardando la rotación…", () -> {
                    current.writePlaylist(name, document.content(), at, original);
                    return name;
                }, saved -> {
                    message("Rotación guardada.", false);
                    playlistChanged();
                })).create();
            drawRotation(document, list, dialog);
            dialog.show();
        });
    }

    private void drawRotation(Hpl document, LinearLayout list, PanelDialog dialog) {
        // Redrawn after every move. The first row's ↑ and the last row's ↓ are disabled, so no
        // button asks for a move past either end. Rows are numbered from 1.
        list.removeAllViews();
        List<Hpl.Entry> entries = document.entries();
        for (int index = 0; index < entries.size(); index++) {
            Hpl.Entry entry = entries.get(index);
            LinearLayout row = row();
            row.addView(text((index + 1) + ". " + maps.find(entry.map()).label() + " · " + entry.variant(), 14, WHITE, false), weight());
            // Each click runs a MoveRotationEntry built with the row index and a direction of -1
            // for up or 1 for down.
            Button up = button("↑", false, new MoveRotationEntry(this, document, index, -1, list, dialog));
            up.setContentDescription("Subir");
            up.setEnabled(index > 0);
            row.addView(up);
            Button down = button("↓", false, new MoveRotationEntry(this, document, index, 1, list, dialog));
            down.setContentDescription("Bajar");
            down.setEnabled(index < entries.size() - 1);
            row.addView(down);
            add(list, row);
        }
    }

    static void moveRotationEntry(MainActivity ui, Hpl document, int index, int direction,
            LinearLayout list, PanelDialog dialog) {
        // Only the in-memory document changes here; nothing is sent until Guardar, which the
        // feedback line reminds the user of.
        document.move(index, direction);
        ui.drawRotation(document, list, dialog);
        dialog.feedback("Guarda para aplicar el nuevo orden.", false);
    }

    private void pickPlaylistFile() {
        // Asks the system picker for any openable document; the choice comes back to
        // onActivityResult under the UPLOAD request code.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, UPLOAD);
    }

    /** "Subir HPL": the chosen file's text is uploaded under its display name. */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Returns early for other request codes, a cancelled pick, a missing URI and a signed-out
        // panel.
        if (request != UPLOAD || result != RESULT_OK || data == null || data.getData() == null || client == null) return;
        Uri uri = data.getData();
        JSONObject at = status == null ? new JSONObject() : status;
        HaloClient current = client;
        submit("Subiendo HPL…", () -> {
            // The last path segment is the fallback name when the provider reports no display
            // name.
            String name = uri.getLastPathSegment();
            // Both the name lookup and the read run on the work thread, so a slow provider does
            // not block the UI.
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("No se pudo leer el archivo.");
                // The whole file is read into memory and decoded below as UTF-8.
                input.transferTo(text);
            }
            // null is passed in the last position, where a rotation save passes the text it
            // originally read.
            current.writePlaylist(name, text.toString(StandardCharsets.UTF_8), at, null);
            return name;
        }, name -> {
            message(name + " subido.", false);
            playlistChanged();
        });
    }

    private void drawHistory() {
        LinearLayout card = card(page);
        add(card, kicker("HISTORIAL DE PARTIDAS"));
        if (history == null) {
            add(card, text("Consultando el historial…", 14, MUTED, false));
            return;
        }
        if (history.length() == 0) add(card, text("Aún no hay partidas registradas.", 14, MUTED, false));
        for (int i = 0; i < history.length(); i++) {
            JSONObject match = history.optJSONObject(i);
            if (match == null) continue;
            // Instant.parse throws DateTimeParseException, a DateTimeException, so any endedAt
            // that is not an ISO-8601 instant is shown as received.
            String time = Json.text(match, "endedAt");
            try {
                time = PLAYED.format(Instant.parse(time).atZone(ZoneId.systemDefault()));
            } catch (DateTimeException ignored) {
                // Shown as received.
            }
            LinearLayout row = row();
            row.addView(text(maps.find(Json.text(match, "map")).label(), 15, WHITE, true), weight());
            row.addView(text(Json.text(match, "variant") + " · " + time, 12, MUTED, false));
            add(card, row);
        }
    }

    // ----- Options -----

    void openOption(ServerOptions.Page option) {
        // Chooses the page and redraws first, so the new page appears before ServerOptions loads
        // its data.
        options.selected = option;
        // The chat access page reads the Central again, so it shows only what was saved.
        chat = null;
        render(false);
        options.load(false);
    }

    private void drawOptions() {
        // The top button switches between the users page (GUESTS) and the settings: from GUESTS it
        // goes back to CONFIG.
        boolean guests = options.selected == ServerOptions.Page.GUESTS;
        add(page, button(guests ? "‹ Opciones" : "Usuarios", false,
            () -> openOption(guests ? ServerOptions.Page.CONFIG : ServerOptions.Page.GUESTS)));
        options.navigation(page, client.ready());
        switch (options.selected) {
            case CONFIG -> drawConfig();
            case ACCESS -> drawChat();
            // Every page other than CONFIG and ACCESS is drawn by ServerOptions itself.
            default -> options.show(page);
        }
    }

    /** CONFIG: the settings that the last status reports; only changed ones are sent. */
    private void drawConfig() {
        LinearLayout card = card(page);
        add(card, text(ServerOptions.Page.CONFIG.title, 20, WHITE, true));
        // The form depends only on the last status; when it reports neither setting, a note is
        // shown instead.
        if (status == null || (!status.has("Privacy") && !status.has("MaxPlayers"))) {
            add(card, text("El estado del servidor no informa ajustes.", 14, MUTED, false));
            return;
        }
        Map<String, Spinner> fields = new LinkedHashMap<>();
        Map<String, String> current = new LinkedHashMap<>();
        if (status.has("Privacy")) {
            String privacy = Json.text(status, "Privacy");
            int selected = 0;
            // A privacy value that is not in PRIVACY keeps index 0, "Open".
            for (int i = 0; i < PRIVACY.length; i++) if (PRIVACY[i].equalsIgnoreCase(privacy)) selected = i;
            add(card, text("Privacidad", 12, MUTED, true));
            fields.put("SetPrivacyEvent", spinner(PRIVACY, selected, "Privacidad"));
            add(card, fields.get("SetPrivacyEvent"));
            current.put("SetPrivacyEvent", privacy);
        }
        if (status.has("MaxPlayers")) {
            String[] counts = new String[16];
            for (int i = 0; i < counts.length; i++) counts[i] = Integer.toString(i + 1);
            // Clamped to 1..16, with 16 used when the value is missing: a reported 20 shows 16 and
            // a reported 0 shows 1.
            int max = Math.max(1, Math.min(16, status.optInt("MaxPlayers", 16)));
            add(card, text("Máximo de jugadores", 12, MUTED, true));
            fields.put("SetMaxPlayersEvent", spinner(counts, max - 1, "Máximo de jugadores"));
            add(card, fields.get("SetMaxPlayersEvent"));
            // The baseline stores the clamped value, so with a reported 20 and the spinner left at
            // 16, nothing is sent.
            current.put("SetMaxPlayersEvent", Integer.toString(max));
        }
        add(card, button("Guardar", true, () -> {
            Map<String, String> changes = new LinkedHashMap<>();
            // Only spinners whose choice differs case-insensitively from the baseline are sent;
            // picking Friends while privacy is Open sends just SetPrivacyEvent=Friends.
            fields.forEach((event, field) -> {
                String value = field.getSelectedItem().toString();
                if (!value.equalsIgnoreCase(current.get(event))) changes.put(event, value);
            });
            if (changes.isEmpty()) {
                message("Sin cambios.", false);
                return;
            }
            HaloClient active = client;
            submit("Guardando ajustes…", () -> {
                active.saveOptions(changes);
                return changes;
            }, saved -> {
                // Updates the baseline in place, so pressing Guardar again before a redraw reports
                // "Sin cambios".
                current.putAll(saved);
                message("Ajustes guardados.", false);
                // The refreshed status is cached, but on this tab it does not redraw the form,
                // which is why the baseline is updated above.
                requestSnapshot();
            });
        }));
    }

    /** ACCESS: who may use the chat commands, edited in place and saved as a whole. */
    private void drawChat() {
        LinearLayout card = card(page);
        add(card, text(ServerOptions.Page.ACCESS.title, 20, WHITE, true));
        // With nothing loaded, a loading line is drawn and a read is started; render(true) then
        // redraws the page from the loaded object.
        if (chat == null) {
            add(card, text("Consultando accesos del chat…", 14, MUTED, false));
            submit("Consultando accesos del chat…", client::chatSettings, loaded -> {
                chat = loaded;
                render(true);
            });
            return;
        }
        Switch enabled = toggle(card, "Comandos del chat activos", chat.optBoolean("enabled"));
        // The switch writes straight into chat, so a redraw after adding or removing a player
        // keeps its state.
        enabled.setOnCheckedChangeListener((view, checked) -> put(chat, "enabled", checked));
        add(card, text("Quién puede usarlos", 12, MUTED, true));
        Spinner mode = spinner(new String[]{"Todos", "Solo la lista"}, "list".equals(chat.optString("mode")) ? 1 : 0, "Modo");
        add(card, mode);
        JSONArray list = chat.optJSONArray("players");
        for (int i = 0; i < list.length(); i++) {
            int index = i;
            LinearLayout row = row();
            row.addView(text(list.optString(i), 15, WHITE, false), weight());
            row.addView(button("Quitar", false, () -> {
                // The spinner's choice is copied into chat before the redraw, because the rebuilt
                // spinner takes its position from chat.
                put(chat, "mode", mode.getSelectedItemPosition() == 1 ? "list" : "all");
                // JSONArray.remove shifts later entries down; index is this row's position in the
                // current drawing, and the redraw renumbers the rest.
                list.remove(index);
                render(true);
            }));
            add(card, row);
        }
        EditText gamertag = field(card, "Gamertag", "", InputType.TYPE_CLASS_TEXT);
        add(card, button("Añadir a la lista", false, () -> {
            String value = gamertag.getText().toString().trim();
            if (value.isEmpty()) {
                gamertag.setError("Escribe un gamertag.");
                return;
            }
            put(chat, "mode", mode.getSelectedItemPosition() == 1 ? "list" : "all");
            list.put(value);
            render(true);
        }));
        add(card, button("Guardar", true, () -> {
            String selected = mode.getSelectedItemPosition() == 1 ? "list" : "all";
            HaloClient current = client;
            // The switch, the mode and the edited list are sent together; the object the job
            // returns replaces chat and is drawn.
            submit("Guardando accesos del chat…", () -> current.saveChat(enabled.isChecked(), selected, list), saved -> {
                chat = saved;
                message("Accesos del chat guardados.", false);
                render(true);
            });
        }));
    }

    /**
     * Wraps the checked JSONException from JSONObject.put so it can be called inside click
     * lambdas; the callers here pass fixed keys with boolean or string values.
     */
    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException unreachable) {
            throw new IllegalArgumentException(unreachable);
        }
    }

    void serverNameChanged(String name) {
        // An empty name is ignored, so the last known server name stays in the header.
        if (!name.isEmpty()) serverName = name;
    }

    // ----- Jobs, messages and panels -----

    <T> void submit(String progress, Job<T> job, Consumer<T> done) {
        // Runs job on the work thread and posts either done(value) or failed(exception) back to
        // the UI thread. Progress text is shown now and cleared on completion only if the bar
        // still shows that same text, so a message set meanwhile stays visible.
        running++;
        if (!progress.isEmpty()) message(progress, false);
        work.execute(() -> {
            Runnable next;
            try {
                T value = job.run();
                next = () -> done.accept(value);
            } catch (Exception failure) {
                next = () -> failed(failure);
            }
            Runnable result = next;
            main.post(() -> {
                running--;
                // After destroy the result is dropped, but running has already been decremented
                // above.
                if (isDestroyed()) return;
                if (!progress.isEmpty() && progress.contentEquals(line.getText())) message("", false);
                result.run();
            });
        });
    }

    private void failed(Exception failure) {
        // Walks the cause chain for a HaloClient.SessionEnded; if one is found at any depth, the
        // panel signs out with its message, otherwise the failure's own message, or a generic one,
        // is shown.
        Throwable cause = failure;
        while (cause != null && !(cause instanceof HaloClient.SessionEnded)) cause = cause.getCause();
        if (cause != null) {
            signOut(cause.getMessage());
            return;
        }
        String text = failure.getMessage();
        message(text == null || text.isEmpty() ? "No se pudo completar la operación." : text, true);
    }

    boolean acceptsAction() {
        // connect, login and skip check this, so none of them can start while a submitted job is
        // still pending.
        return running == 0;
    }

    void message(String text, boolean error) {
        // An empty text hides the bar; errors use a light red and every other message uses ACCENT.
        line.setText(text);
        line.setTextColor(error ? 0xFFFFABA1 : ACCENT);
        line.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    HaloClient client() {
        return client;
    }

    MapCatalog maps() {
        return maps;
    }

    MapPicker mapPicker() {
        return mapPicker;
    }

    /**
     * Together with panelClosed, this keeps the list that signOut() uses to dismiss every open
     * dialog.
     */
    void panelOpened(PanelDialog panel) {
        panels.add(panel);
    }

    void panelClosed(PanelDialog panel) {
        panels.remove(panel);
    }

    void confirm(String title, String message, Runnable yes) {
        // yes runs only on Confirmar; Cancelar just closes the dialog.
        new PanelDialog.Builder(this).setTitle(title).setMessage(message)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Confirmar", (dialog, which) -> yes.run())
            .show();
    }

    void closeKeyboard(View view) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs a window token, which is why any view that is attached to
        // the window will do.
        if (keyboard != null) keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ----- View helpers -----

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    int dp(int value) {
        // Converts dp to pixels with rounding: 14 dp at density 2.0 is 28 px, and at 1.5 it is 21
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void add(LinearLayout parent, View view) {
        // Every child added this way gets full width, its own height and a 4 dp gap above it.
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        size.topMargin = dp(4);
        parent.addView(view, size);
    }

    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    TextView kicker(String value) {
        TextView view = text(value, 11, ACCENT, true);
        view.setLetterSpacing(0.12f);
        return view;
    }

    Button button(String label, boolean primary, Runnable click) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        // Disabled buttons get a dim text color; the empty state set covers every other state with
        // WHITE.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
            new int[]{0xff5f7a8c, WHITE}));
        // Primary buttons get a teal fill and an ACCENT outline; the others get a dark fill and a
        // muted outline.
        button.setBackground(shape(primary ? 0xff1f6f8b : 0xff0b2233, primary ? ACCENT : 0xff34586b, dp(6)));
        button.setOnClickListener(ignored -> click.run());
        return button;
    }

    Button iconButton(String symbol, String description, Runnable click) {
        // A symbol button with a spoken description, larger text and no padding, so the symbol
        // fills the button.
        Button button = button(symbol, false, click);
        button.setContentDescription(description);
        button.setTextSize(18);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    /** A button with a HaloGlyph icon, for the tabs and the status actions. */
    private Button glyphButton(String symbol, String label, boolean selected, Runnable click) {
        // selected doubles as the primary flag, so the current tab is drawn with the filled style
        // and a white glyph.
        Button button = button(label, selected, click);
        Drawable glyph = new HaloGlyph(symbol, selected ? WHITE : ACCENT, selected ? 0xff174f66 : 0xff0a1a28);
        // setCompoundDrawables uses the drawable's bounds as given, so they have to be set to 22
        // dp here.
        glyph.setBounds(0, 0, dp(22), dp(22));
        button.setCompoundDrawables(null, glyph, null, null);
        button.setCompoundDrawablePadding(dp(2));
        button.setTextSize(12);
        return button;
    }

    EditText field(LinearLayout parent, String label, String value, int inputType) {
        // The label is drawn above the input and also becomes its content description; the input
        // is returned so callers can tag it or read it.
        add(parent, text(label, 12, MUTED, true));
        EditText input = new EditText(this);
        input.setInputType(inputType);
        input.setText(value);
        input.setTextColor(WHITE);
        input.setHintTextColor(MUTED);
        input.setContentDescription(label);
        add(parent, input);
        return input;
    }

    Spinner spinner(String[] items, int selected, String description) {
        Spinner spinner = new Spinner(this);
        // Only the collapsed view is forced to white text; dropdown rows keep the system layout
        // set below.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items) {
            @Override public View getView(int position, View reuse, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, reuse, parent);
                view.setTextColor(WHITE);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // selected must be a valid index into items; callers pass a position they computed from
        // the same array.
        spinner.setSelection(selected);
        spinner.setContentDescription(description);
        return spinner;
    }

    Switch toggle(LinearLayout parent, String label, boolean checked) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextColor(WHITE);
        toggle.setChecked(checked);
        add(parent, toggle);
        return toggle;
    }

    LinearLayout card(LinearLayout parent) {
        // Adds itself to parent with a 10 dp top margin before returning, so callers only fill it.
        LinearLayout card = column();
        card.setBackground(shape(0xcc0b1d2c, 0xff2f5267, dp(8)));
        card.setPadding(dp(12), dp(10), dp(12), dp(12));
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        size.topMargin = dp(10);
        parent.addView(card, size);
        return card;
    }

    Drawable shape(int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        // The stroke is at least 1 px, so an outline still appears where dp(1) would round to 0.
        shape.setStroke(Math.max(1, dp(1)), stroke);
        shape.setCornerRadius(radius);
        return shape;
    }

    Drawable panelSurface() {
        // A dark surface with a 10 dp radius, kept package-private for use outside this class.
        return shape(0xff0b1d2c, 0xff345974, dp(10));
    }
}
