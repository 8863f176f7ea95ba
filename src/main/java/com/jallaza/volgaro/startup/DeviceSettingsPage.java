/*
 * Builds a two-column device settings screen. The left column switches app visibility in the
 * launcher list and dock, and switches hold-AQS toggling; the right column picks a
 * passenger-screen mode; a footer opens help and an about dialog that can start an uninstall. The
 * toggle and mode handlers write their change and then call refresh, which reads the real state
 * back and redraws the checks, enabled flags, visibility and status text. While refresh sets the
 * toggles, the updating flag stops their listeners from treating those changes as user input. The
 * constructor ends with refresh, so a new page already shows the current state.
 */
package com.jallaza.volgaro.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class DeviceSettingsPage {
    private final Activity activity;
    private final PassengerDisplayController passenger;
    final LinearLayout view;
    private final LinearLayout iconsControls, passengerControls;
    private final GeelyUi.Toggle icons, aqs;
    private final TextView iconsStatus, passengerStatus, passengerUpdate, resetPassenger;
    /**
     * Holds one choice per PassengerDisplayMode constant, in values() order; the label array below
     * has exactly three entries, and the loop indexes it by that same position.
     */
    private final GeelyUi.Choice[] passengerModes = new GeelyUi.Choice[PassengerDisplayMode.values().length];
    /**
     * True only while refresh sets the toggles, so that setChecked calls do not write settings
     * back.
     */
    private boolean updating;

    DeviceSettingsPage(Activity activity, GeelyUi ui, PassengerDisplayController passenger, Runnable help, Runnable uninstall) {
        this.activity = activity; this.passenger = passenger;
        view = ui.column();
        LinearLayout columns = new LinearLayout(activity);
        // Stops the row from aligning its columns by text baseline, so each scroll column starts
        // at the top.
        columns.setBaselineAligned(false);
        LinearLayout left = ui.column(), right = ui.column();
        left.setPadding(0, ui.px(24), ui.px(40), ui.px(16)); right.setPadding(ui.px(40), ui.px(24), 0, ui.px(16));
        // Width 0 with weight 1 splits the width evenly between the two scroll columns, and -1 is
        // full height; the divider is kept at least one pixel wide even if ui.px(1) rounds to
        // zero.
        columns.addView(ui.scroll(left), new LinearLayout.LayoutParams(0, -1, 1)); View divider = new View(activity); divider.setBackgroundColor(ui.divider); columns.addView(divider, new LinearLayout.LayoutParams(Math.max(1, ui.px(1)), -1));
        // Height 0 with weight 1 lets the columns take whatever height the footer added later
        // leaves free.
        columns.addView(ui.scroll(right), new LinearLayout.LayoutParams(0, -1, 1)); view.addView(columns, new LinearLayout.LayoutParams(-1, 0, 1));
        left.addView(ui.text("Показ приложений", 32, true, ui.text)); ui.gap(left, 18);
        iconsControls = ui.column(); left.addView(iconsControls);
        icons = toggle(ui, iconsControls, "В списке и доке", "Приложения в списке и доке");
        // On an unsupported unit the toggle is disabled here, and refresh hides the whole icon
        // block as well.
        icons.setEnabled(LauncherIcons.supported());
        icons.setOnCheckedChangeListener((b, checked) -> {
            // Ignores the change refresh makes while setting the check state; only a user tap
            // writes the setting.
            if (!updating) {
                LauncherIconsService.setEnabled(activity, checked);
                refresh();
            }
        });
        iconsStatus = ui.text("", 23, false, ui.secondary); left.addView(iconsStatus);
        ui.gap(iconsControls, 12);
        aqs = toggle(ui, iconsControls, "Переключать удержанием AQS", "Переключать показ приложений удержанием AQS");
        aqs.setEnabled(LauncherIcons.supported());
        aqs.setOnCheckedChangeListener((b, checked) -> {
            if (updating) return;
            // If the write throws, a toast explains the failure and the refresh below puts the
            // toggle back to the state that is actually stored.
            try { StatusBarButton.setEnabled(activity, checked); }
            catch (RuntimeException e) { Log.w("RenlenorAqs", "Could not change AQS setting", e); Toast.makeText(activity, "Не удалось изменить действие AQS. Попробуйте после перезагрузки ГУ.", 1).show(); }
            refresh();
        });
        ui.gap(left, 18);
        TextView details = ui.secondaryButton("О показе приложений и AQS"); left.addView(details);
        details.setOnClickListener(v -> new GeelyDialog.Builder(activity).setTitle("Показ приложений и AQS")
                .setMessage("Приложения появляются в общем списке и меню выбора дока. Выбранная настройка сохраняется после перезагрузки.\n\nУдерживайте AQS, чтобы показать или скрыть приложения и наши виджеты на главном экране. Скрытые виджеты также исчезают из меню добавления; их расстановка сохраняется. При отключении управления с AQS виджеты снова видны. Обычное нажатие сохраняет штатное действие. После обновления Старт перезагрузите ГУ, чтобы применить изменения AQS.")
                .setPositiveButton("Закрыть", null).show());

        right.addView(ui.text("Экран пассажира", 32, true, ui.text)); ui.gap(right, 18);
        passengerControls = ui.column(); right.addView(passengerControls);
        LinearLayout modeRow = new LinearLayout(activity); modeRow.setBaselineAligned(false);
        String[] labels = { "Не менять", "Всегда\nвыключен", "Всегда\nвключён" };
        for (int i = 0; i < passengerModes.length; i++) {
            PassengerDisplayMode mode = PassengerDisplayMode.values()[i];
            // The spoken label joins the two-line caption with a space, so "Всегда\nвыключен" is
            // read as "Всегда выключен".
            GeelyUi.Choice choice = ui.new Choice(labels[i], "Экран пассажира: " + labels[i].replace('\n', ' '));
            choice.filledStyle(); choice.setMaxLines(2);
            // Each lambda captures its own loop mode, so the tapped choice selects that mode, and
            // then the page is redrawn.
            choice.setOnClickListener(v -> { passenger.selectMode(mode); refresh(); });
            passengerModes[i] = choice;
            // The three choices share the row equally at 96 px high; only the second and third get
            // a 10 px left gap.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ui.px(96), 1); if (i > 0) p.leftMargin = ui.px(10);
            modeRow.addView(choice, p);
        }
        passengerControls.addView(modeRow); ui.gap(passengerControls, 18);
        passengerStatus = ui.text("", 23, false, ui.secondary); right.addView(passengerStatus); ui.gap(right, 18);
        passengerUpdate = ui.secondaryButton("Обновить состояние"); passengerUpdate.setOnClickListener(v -> passenger.refresh()); right.addView(passengerUpdate);
        resetPassenger = ui.secondaryButton("Отключить автоматику экрана");
        resetPassenger.setOnClickListener(v -> passenger.selectMode(PassengerDisplayMode.NONE)); right.addView(resetPassenger);

        ui.divider(view);
        LinearLayout footer = new LinearLayout(activity); footer.setGravity(Gravity.CENTER_VERTICAL);
        TextView help2 = ui.secondaryButton("Как это работает");
        help2.setOnClickListener(v -> help.run());
        footer.addView(help2, new LinearLayout.LayoutParams(ui.px(320), ui.px(64)));
        // This zero-width weighted spacer takes the spare width, pushing the about button to the
        // right edge.
        View spacer = new View(activity); footer.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        TextView about = ui.secondaryButton("О приложении"); about.setOnClickListener(v -> showAbout(ui, uninstall));
        footer.addView(about, new LinearLayout.LayoutParams(ui.px(280), ui.px(64))); view.addView(footer);
        refresh();
    }

    private void showAbout(GeelyUi ui, Runnable uninstall) {
        String version;
        // If the package lookup fails, the dialog shows the version line with an empty version.
        try { version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { version = ""; }
        // The remove button is fetched from the dialog that show() returns, so it can be restyled
        // with a ripple background and a destructive color.
        TextView remove = new GeelyDialog.Builder(activity).setTitle("О приложении")
                .setMessage("Штурман Старт\nВерсия " + version)
                .setNegativeButton("Закрыть", null)
                .setPositiveButton("Удалить Штурман", (d, w) -> { d.dismiss(); uninstall.run(); })
                .show().getButton(DialogInterface.BUTTON_POSITIVE);
        remove.setBackground(ui.ripple(0, 14));
        remove.setTextColor(ui.color(R.color.geely_destructive));
    }
    /**
     * Adds a row to parent with a weighted title and an unchecked toggle, and returns the toggle
     * so the caller can attach its listener.
     */
    private GeelyUi.Toggle toggle(GeelyUi ui, LinearLayout parent, String label, String a11y) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = ui.text(label, 28, true, ui.text); title.setPadding(0, 0, ui.px(16), 0);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        GeelyUi.Toggle toggle = ui.new Toggle(a11y, false); row.addView(toggle); parent.addView(row); return toggle;
    }
    void refresh() {
        updating = true;
        // The finally block clears updating even if reading a setting throws, so later taps still
        // reach the listeners.
        try { icons.setChecked(LauncherIcons.enabled(activity)); aqs.setChecked(StatusBarButton.enabled(activity)); }
        finally { updating = false; }
        boolean supported = LauncherIcons.supported();
        iconsControls.setVisibility(supported ? View.VISIBLE : View.GONE);
        iconsStatus.setText(supported ? LauncherIconsService.status() : "Недоступно на этом ГУ");
        PassengerDisplayController.State state = passenger.state();
        for (int i = 0; i < passengerModes.length; i++) {
            // A choice is enabled only when no change is in progress, and the first choice also
            // stays enabled when the screen is unsupported; for example, with busy false and
            // supported false, index 0 shows at alpha 1 and indexes 1 and 2 at 0.7.
            passengerModes[i].select(PassengerDisplayMode.values()[i] == state.mode);
            boolean enabled = !state.busy && (i == 0 || state.supported); passengerModes[i].setEnabled(enabled); passengerModes[i].setAlpha(enabled ? 1f : .7f);
        }
        passengerControls.setVisibility(state.supported ? View.VISIBLE : View.GONE);
        // The update button is dimmed to 0.4 and disabled while the controller reports busy.
        passengerUpdate.setVisibility(state.supported ? View.VISIBLE : View.GONE); passengerUpdate.setEnabled(!state.busy); passengerUpdate.setAlpha(state.busy ? .4f : 1f);
        passengerStatus.setText(state.supported ? state.message : "Недоступно на этом ГУ");
        // Offers a way out of a selected automation mode while the screen is reported unsupported.
        resetPassenger.setVisibility(state.supported || state.mode == PassengerDisplayMode.NONE ? View.GONE : View.VISIBLE);
    }
}
