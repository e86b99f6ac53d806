// Host that runs the app here, where no device is: MainActivity under Robolectric, with the Central
// stand-in started and the keystore stand-in registered (both through the test Harness). It prints
// the texts of the first screen and writes it as target/start.png; given a user and a password it
// also connects to the stand-in, logs in and does the same for the status screen (target/status.png).
//   mvn -q -B test-compile exec:exec [-Dstart.login="LOCAL hubpass"]
package lat.halocol.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public final class Start {
    public static void main(String[] args) {
        // The host runs in Robolectric's own class loader, so the login goes through a property.
        System.setProperty("start.login", String.join(" ", args).trim());
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h760dp-xhdpi")
    public static final class Host {
        @Test public void run() throws Exception {
            MainActivity ui = Harness.launch();
            show(ui, "start");
            String[] login = System.getProperty("start.login", "").split("\\s+", 2);
            if (login.length < 2) return;
            System.out.println("Central stand-in: " + Harness.CENTRAL);
            Harness.connect(ui);
            Harness.signIn(ui, login[0], login[1]);
            Harness.until(ui, () -> Harness.find(ui, "Instancia activa") != null && Harness.find(ui, "Estado ·") != null);
            show(ui, "status");
        }

        private static void show(MainActivity ui, String name) throws Exception {
            System.out.println("== " + name + " ==");
            Harness.all(ui).forEach(view -> {
                if (view.getText().length() > 0) System.out.println(view.getText());
            });
            View screen = ui.getWindow().getDecorView();
            Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(image));
            try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(target/" + name + ".png)");
        }
    }
}
