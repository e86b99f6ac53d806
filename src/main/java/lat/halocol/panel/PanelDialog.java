/*
 * Builds the app's modal panels. A Builder collects a title, message, item list, custom view,
 * editor and menu flags and up to two footer buttons, and create() or show() hands that same
 * Builder to a PanelDialog, which reads it in onCreate and again in show(). onCreate stacks a
 * header, body, hidden feedback line and optional footer using MainActivity's view helpers; show()
 * then sizes and places the window, and show() and dismiss() report the panel to MainActivity
 * through panelOpened and panelClosed. Every item and footer button dismisses the panel before
 * running its listener, and feedback() and getButton() only have views to work on after onCreate
 * has run.
 */
package lat.halocol.panel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PanelDialog extends Dialog {
    /**
     * Plain settings holder: the dialog keeps a reference to it rather than copying its fields, so
     * its values are read when the panel is built and sized.
     */
    static final class Builder {
        private final MainActivity ui;
        private String title = "";
        private CharSequence message;
        private View view;
        /**
         * The body takes the remaining height and show() gives the window a taller fixed height;
         * onCreate sets layout params on the custom view, so a view is expected with this flag.
         */
        private boolean editor;
        /**
         * Only changes placement: the window hangs from the top instead of being centered.
         */
        private boolean menu;
        private CharSequence[] items;
        private OnClickListener onItem;
        private String positive;
        private OnClickListener onPositive;
        private String negative;
        private OnClickListener onNegative;
        Builder(MainActivity ui) {
            this.ui = ui;
        }
        Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }
        Builder setView(View view) {
            this.view = view;
            return this;
        }
        Builder editor() {
            this.editor = true;
            return this;
        }
        Builder menu() {
            this.menu = true;
            return this;
        }
        Builder setItems(CharSequence[] items, OnClickListener onItem) {
            this.items = items;
            this.onItem = onItem;
            return this;
        }
        Builder setPositiveButton(String text, OnClickListener click) {
            this.positive = text;
            this.onPositive = click;
            return this;
        }
        Builder setNegativeButton(String text, OnClickListener click) {
            this.negative = text;
            this.onNegative = click;
            return this;
        }
        PanelDialog create() {
            return new PanelDialog(this);
        }
        /**
         * Returns the dialog so the caller can later use feedback() or getButton(), whose views
         * exist only once onCreate has run during this show().
         */
        PanelDialog show() {
            PanelDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
    private final Builder config;
    /**
     * All three stay null until onCreate; a button also stays null when its text was never set.
     */
    private TextView feedback;
    private Button positive;
    private Button negative;
    private PanelDialog(Builder config) {
        super(config.ui);
        this.config = config;
        // Window features have to be requested before content is set, so this is done in the
        // constructor; the panel draws its own header row instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        MainActivity ui = config.ui;
        LinearLayout root = ui.column();
        root.setBackground(ui.panelSurface());
        // Clipping to the outline keeps child views within the outline of the panelSurface
        // background.
        root.setClipToOutline(true);
        // Lets requestFocus() further down put focus on the root itself, so no field inside the
        // body takes focus when the panel opens.
        root.setFocusableInTouchMode(true);
        LinearLayout header = ui.row();
        header.setPadding(ui.dp(15), ui.dp(6), ui.dp(8), ui.dp(5));
        TextView title = ui.text(config.title, 19, MainActivity.WHITE, true);
        // setAccessibilityHeading exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        title.setMaxLines(2);
        title.setLetterSpacing(0.055f);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        // The weighted title takes whatever row width the fixed-size close button leaves.
        header.addView(title, ui.weight());
        header.addView(ui.iconButton("×", "Cerrar", this::dismiss),
                new LinearLayout.LayoutParams(ui.dp(42), ui.dp(42)));
        root.addView(header);
        View divider = new View(ui);
        divider.setBackgroundColor(0xFF345974);
        root.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(1)));
        LinearLayout body = ui.column();
        body.setPadding(ui.dp(13), ui.dp(9), ui.dp(13), ui.dp(9));
        // An optional message; null or empty adds nothing. It is passed on as a plain String, so
        // any spans in the CharSequence are dropped.
        if (config.message != null && config.message.length() > 0) {
            TextView text = ui.text(config.message.toString(), 14, MainActivity.MUTED, false);
            text.setLineSpacing(ui.dp(2), 1f);
            ui.add(body, text);
        }
        if (config.items != null) {
            for (int i = 0; i < config.items.length; i++) {
                // Capturing the index hands each listener its item's position, e.g. tapping the
                // third item calls onItem with 2, after the panel has been dismissed.
                final int which = i;
                Button item = ui.button(config.items[i].toString(), false, () -> {
                    dismiss();
                    config.onItem.onClick(this, which);
                });
                item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                item.setPadding(ui.dp(12), 0, ui.dp(7), 0);
                ui.add(body, item);
            }
        }
        if (config.view != null) body.addView(config.view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Picks one of three layouts. A custom ScrollView gets weight 1, so it fills the fixed
        // height set in show() and scrolls on its own. An editor view is stretched the same way.
        // Anything else is wrapped in a new ScrollView at wrap-content height, so long messages or
        // item lists scroll inside a window that otherwise wraps its content.
        if (config.view instanceof ScrollView) {
            root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            config.view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        } else if (config.editor) {
            root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            config.view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            ScrollView middle = new ScrollView(ui);
            middle.addView(body);
            root.addView(middle, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Sits between body and footer and stays hidden until feedback() gives it non-empty text;
        // the polite live region makes screen readers announce each change.
        feedback = ui.text("", 12, MainActivity.ACCENT, false);
        feedback.setPadding(ui.dp(10), ui.dp(3), ui.dp(10), ui.dp(3));
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(View.GONE);
        root.addView(feedback);
        // The footer and its divider are added only when at least one button text was set.
        // Negative is added first, so positive sits to its right, and both get equal weight.
        if (config.positive != null || config.negative != null) {
            LinearLayout footer = ui.row();
            footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            View footerDivider = new View(ui);
            footerDivider.setBackgroundColor(0xFF2F5267);
            root.addView(footerDivider, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(1)));
            footer.setPadding(ui.dp(12), ui.dp(2), ui.dp(12), ui.dp(4));
            if (config.negative != null) {
                // perform() dismisses first and skips a null listener, so a button without a
                // listener only closes the panel.
                negative = ui.button(config.negative, false, () -> perform(config.onNegative, DialogInterface.BUTTON_NEGATIVE));
                footer.addView(negative, ui.weight());
            }
            if (config.positive != null) {
                positive = ui.button(config.positive, true, () -> perform(config.onPositive, DialogInterface.BUTTON_POSITIVE));
                footer.addView(positive, ui.weight());
            }
            root.addView(footer);
        }
        setContentView(root);
        root.requestFocus();
        // A tap outside the panel does not close it. The ×, the items and the footer buttons all
        // close it through dismiss().
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // The transparent window background lets the root's own panelSurface background show
            // as the panel's shape, and the activity behind it is dimmed. ALWAYS_HIDDEN keeps the
            // keyboard closed when the panel opens, and ADJUST_RESIZE resizes the window once the
            // keyboard does open.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.72f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }
    @Override public void show() {
        super.show();
        // Runs on every show(), before sizing, and pairs with panelClosed in dismiss(). A null
        // window skips only the sizing.
        config.ui.panelOpened(this);
        if (getWindow() == null) return;
        MainActivity ui = config.ui;
        // Width is the smaller of ui.dp(560) and the screen width minus ui.dp(20); e.g. if those
        // are 1540 and 55 on a 1080px-wide screen, the width is 1025.
        int width = Math.min(ui.dp(560),
                ui.getResources().getDisplayMetrics().widthPixels - ui.dp(20));
        // Editor and custom-ScrollView panels get a fixed height: the smaller of ui.dp(760) and
        // 88% of the screen height for an editor, or ui.dp(570) and 73% for a ScrollView. On a
        // 2400px-tall screen the percentage terms are 2112 and 1752. Every other panel wraps its
        // content.
        int height = config.editor || config.view instanceof ScrollView
                ? Math.min(ui.dp(config.editor ? 760 : 570),
                Math.round(ui.getResources().getDisplayMetrics().heightPixels * (config.editor ? 0.88f : 0.73f)))
                : WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setLayout(width, height);
        Window window = getWindow();
        // With TOP gravity the window's y attribute is an offset from the top edge, so menu panels
        // hang ui.dp(54) below it.
        if (config.menu) {
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams parameters = window.getAttributes();
            parameters.y = ui.dp(54);
            window.setAttributes(parameters);
        } else {
            window.setGravity(Gravity.CENTER);
        }
    }
    /**
     * MainActivity is told first, then the dialog closes. The ×, item and footer actions all
     * arrive here.
     */
    @Override public void dismiss() {
        config.ui.panelClosed(this);
        super.dismiss();
    }
    /**
     * Shows a status line under the body, and empty text hides it again; error swaps the accent
     * color for a separate error color. Calls made before onCreate are ignored because the view
     * does not exist yet.
     */
    void feedback(String text, boolean error) {
        if (feedback == null) return;
        feedback.setText(text);
        feedback.setTextColor(error ? 0xFFFFABA1 : MainActivity.ACCENT);
        feedback.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
    /**
     * Any value other than BUTTON_POSITIVE returns the negative button. Either can be null before
     * onCreate or when that button was not configured.
     */
    Button getButton(int which) {
        return which == DialogInterface.BUTTON_POSITIVE ? positive : negative;
    }
    private void perform(OnClickListener listener, int which) {
        dismiss();
        if (listener != null) listener.onClick(this, which);
    }
}
