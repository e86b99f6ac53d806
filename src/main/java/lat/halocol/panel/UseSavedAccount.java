package lat.halocol.panel;

import android.widget.LinearLayout;

/**
 * Runnable holding a MainActivity and six more values. run() passes all seven, unchanged and in
 * constructor order, to MainActivity.useSavedAccount.
 */
public final class UseSavedAccount implements Runnable {
    public final MainActivity ui;
    public final String address;
    public final boolean remember;
    public final LinearLayout form;
    public final String user;
    public final boolean now;
    public final String password;

    public UseSavedAccount(MainActivity ui, String address, boolean remember, LinearLayout form, String user, boolean now, String password) {
        this.ui = ui;
        this.address = address;
        this.remember = remember;
        this.form = form;
        this.user = user;
        this.now = now;
        this.password = password;
    }

    public void run() {
        MainActivity.useSavedAccount(ui, address, remember, form, user, now, password);
    }
}
