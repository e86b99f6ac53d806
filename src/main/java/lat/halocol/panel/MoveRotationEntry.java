package lat.halocol.panel;

import android.widget.LinearLayout;

/**
 * Runnable holding a MainActivity, an Hpl, two ints, a LinearLayout and a PanelDialog. run()
 * passes them, in constructor order, to MainActivity.moveRotationEntry.
 */
public final class MoveRotationEntry implements Runnable {
    public final MainActivity ui;
    public final Hpl document;
    public final int index;
    public final int direction;
    public final LinearLayout list;
    public final PanelDialog dialog;

    public MoveRotationEntry(MainActivity ui, Hpl document, int index, int direction, LinearLayout list, PanelDialog dialog) {
        this.ui = ui;
        this.document = document;
        this.index = index;
        this.direction = direction;
        this.list = list;
        this.dialog = dialog;
    }

    public void run() {
        MainActivity.moveRotationEntry(ui, document, index, direction, list, dialog);
    }
}
