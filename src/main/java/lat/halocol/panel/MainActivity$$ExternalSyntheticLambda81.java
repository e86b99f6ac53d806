package lat.halocol.panel;

import android.widget.LinearLayout;

/**
 * Runnable holding a MainActivity, an Hpl, two ints, a LinearLayout and a PanelDialog. run()
 * passes them, in constructor order, to one static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda81 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Hpl f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ LinearLayout f$4;
    public final /* synthetic */ PanelDialog f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda81(MainActivity mainActivity, Hpl hpl, int i, int i2, LinearLayout linearLayout, PanelDialog panelDialog) {
        this.f$0 = mainActivity;
        this.f$1 = hpl;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = linearLayout;
        this.f$5 = panelDialog;
    }

    public final void run() {
        MainActivity.$r8$lambda$VeHT7rA8548B1F93n3l60df6Y1o(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
