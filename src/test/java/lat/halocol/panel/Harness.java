/*
 * Starts one Central server process for the whole test run and drives MainActivity under
 * Robolectric the way a user would. Views are found by a text or description prefix across the
 * activity window and every showing dialog, fields are filled by the label before them, and clicks
 * run the main looper at once. until keeps idling the main looper while background jobs finish,
 * and login chains launch, connect, signIn and the wait for the instance screen. side opens a
 * separate HaloClient over HttpsExchange for setup and checks outside the UI.
 */
package lat.halocol.panel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreProvider;

/** Starts the Central stand-in once per run and drives MainActivity through its views. */
final class Harness {
    /**
     * Initialized when Harness is first used, so every test in the run shares the same process and
     * address.
     */
    static final String CENTRAL = start();

    private Harness() {
    }

    /**
     * Binds port 0 to get a free port number, then closes that socket so the child process can
     * bind the port itself.
     */
    private static String start() {
        try {
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            // Runs Central.java as a source file with the chosen port and the keystore given as a
            // system property; stderr is merged into stdout so one reader sees all of its output.
            Process central = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/java/stubs/Central.java",
                Integer.toString(port), System.getProperty("central.keystore")).redirectErrorStream(true).start();
            // Destroys the child process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(central::destroy));
            BufferedReader output = new BufferedReader(new InputStreamReader(central.getInputStream()));
            String line = output.readLine();
            while (line != null && !line.startsWith("Central stand-in at")) line = output.readLine();
            assertNotNull("the Central stand-in did not start", line);
            return "https://localhost:" + port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MainActivity launch() {
        // The provider is added only when none named AndroidKeyStore is registered, so repeated
        // launches in one JVM add it once.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app, connects to the stand-in and logs in. */
    static MainActivity login(String user, String password) {
        MainActivity ui = launch();
        connect(ui);
        signIn(ui, user, password);
        // Waits for the screen that shows the active instance, then for any job that is still
        // running.
        until(ui, () -> find(ui, "Instancia activa") != null);
        settle(ui);
        return ui;
    }

    static void connect(MainActivity ui) {
        // Settles first so the start-up work is done before the address is typed.
        settle(ui);
        type(ui, "Dirección de la Central", CENTRAL);
        click(ui, "Conectar");
        until(ui, () -> find(ui, "Ingresar") != null);
    }

    static void signIn(MainActivity ui, String user, String password) {
        // No wait here; callers wait for whichever screen they expect after the login attempt.
        type(ui, "Usuario", user);
        type(ui, "Contraseña", password);
        click(ui, "Ingresar");
    }

    /** Runs the UI thread's queue until the condition holds, for at most 20 s. */
    static void until(MainActivity ui, BooleanSupplier condition) {
        // Each pass idles the main looper so posted UI work runs, then checks the condition. The
        // 20 ms sleep lets background threads progress, and after 20 s the test fails with the
        // visible texts.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out. Screen: " + texts(ui));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until no job runs. */
    static void settle(MainActivity ui) {
        until(ui, ui::acceptsAction);
    }

    static List<View> roots(MainActivity ui) {
        // The activity window comes first and showing dialogs follow in shown order, so a
        // pre-order walk of these roots puts dialog views last.
        List<View> roots = new ArrayList<>();
        roots.add(ui.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** The last shown view whose text (not a field's) or description starts with the prefix; dialogs come last. */
    static View find(MainActivity ui, String prefix) {
        List<View> all = new ArrayList<>();
        for (View root : roots(ui)) collect(root, all);
        // Scanning from the end makes the last match win, which prefers dialogs and later
        // siblings. EditText is excluded so typed values never match a prefix meant for a label or
        // button.
        for (int i = all.size() - 1; i >= 0; i--) {
            View view = all.get(i);
            CharSequence description = view.getContentDescription();
            if ((view instanceof TextView text && !(view instanceof EditText) && text.getText().toString().startsWith(prefix))
                    || (description != null && description.toString().startsWith(prefix)))
                return view;
        }
        return null;
    }

    static List<TextView> all(MainActivity ui) {
        List<View> all = new ArrayList<>();
        for (View root : roots(ui)) collect(root, all);
        List<TextView> texts = new ArrayList<>();
        for (View view : all) if (view instanceof TextView text) texts.add(text);
        return texts;
    }

    private static void collect(View view, List<View> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    static String texts(MainActivity ui) {
        StringBuilder out = new StringBuilder();
        // Empty texts are left out, so failure messages list only what a user could read.
        for (TextView view : all(ui)) if (view.getText().length() > 0) out.append(view.getText()).append(" | ");
        return out.toString();
    }

    static void click(MainActivity ui, String prefix) {
        View view = find(ui, prefix);
        if (view == null) fail("No view \"" + prefix + "\". Screen: " + texts(ui));
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with the text that stands nearest to the view holding {@code near}. */
    static void clickIn(MainActivity ui, String near, String prefix) {
        View anchor = find(ui, near);
        if (anchor == null) fail("No view \"" + near + "\". Screen: " + texts(ui));
        // Widens outward one ancestor at a time and clicks the first TextView with the prefix, in
        // pre-order, within the smallest ancestor that holds one. EditText counts here because it
        // is a TextView, and the matched view is clicked directly without climbing to a clickable
        // parent.
        for (View parent = anchor; parent.getParent() instanceof ViewGroup group; parent = group) {
            List<View> inside = new ArrayList<>();
            collect(group, inside);
            for (View view : inside) {
                if (view instanceof TextView text && text.getText().toString().startsWith(prefix)) {
                    view.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        fail("No \"" + prefix + "\" near \"" + near + "\". Screen: " + texts(ui));
    }

    /** A client of its own, logged in to the stand-in, to set up and check what a test needs. */
    static HaloClient side(String user, String password) throws Exception {
        HaloClient client = new HaloClient(java.net.URI.create(CENTRAL), HttpsExchange::new);
        // Logs in at the first bootstrap location, the same one the UI offers first.
        client.login(client.bootstrap().locations().get(0), user, password);
        return client;
    }

    /** Types into the field that follows the label. */
    static void type(MainActivity ui, String label, String value) {
        List<TextView> all = all(ui);
        // all holds only TextViews in pre-order, so the field must be the very next TextView after
        // a label equal to the given text; starting at size minus 2 keeps i + 1 in range, and the
        // last matching label wins.
        for (int i = all.size() - 2; i >= 0; i--) {
            if (all.get(i).getText().toString().equals(label) && all.get(i + 1) instanceof EditText field) {
                field.setText(value);
                return;
            }
        }
        fail("No field \"" + label + "\". Screen: " + texts(ui));
    }
}
