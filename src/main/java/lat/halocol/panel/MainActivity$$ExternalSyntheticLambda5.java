package lat.halocol.panel;

import android.widget.LinearLayout;

/**
 * Runnable holding a MainActivity and six more values. run() passes all seven, unchanged and in
 * constructor order, to one static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda5(MainActivity mainActivity, String str, boolean z, LinearLayout linearLayout, String str2, boolean z2, String str3) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = z;
        this.f$3 = linearLayout;
        this.f$4 = str2;
        this.f$5 = z2;
        this.f$6 = str3;
    }

    public final void run() {
        MainActivity.$r8$lambda$_6cZvJliKgANZUFCmof7w8qrQsY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
