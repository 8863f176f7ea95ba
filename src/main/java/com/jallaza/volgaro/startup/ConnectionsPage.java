/*
 * Builds a two-column page with Wi-Fi controls and the current connection on the left, and ADB
 * toggles and status on the right. User actions go to DeviceSettingsController, and refresh() then
 * reads controller.state() and repaints every widget. The updating flag mutes the toggle listeners
 * while refresh() sets their checked state, so repainting never sends a change back to the
 * controller. A network-picker dialog scans only after ACCESS_FINE_LOCATION is granted; on a fresh
 * request the scan starts from permissionResult. close() dismisses whichever dialogs are open.
 */
package com.jallaza.volgaro.startup;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class ConnectionsPage {
    /**
     * Request code passed to requestPermissions in requestScan; a permission result carrying this
     * code belongs to this page.
     */
    static final int WIFI_PERMISSION = 81;

    private final Activity activity; private final GeelyUi ui; private final DeviceSettingsController controller; final LinearLayout view;
    private final GeelyUi.Toggle wifi; private final TextView network, networkDetail, choose, notice;
    private final GeelyUi.Toggle adb, wifiAdb; private final TextView adbStatus, adbNotice, adbHelp;
    /**
     * Kept so refresh() can update the list while the picker is open and close() can dismiss both
     * dialogs. networks and searchStatus belong to the current picker and are replaced each time
     * showNetworks builds one.
     */
    private Dialog networksDialog, passwordDialog; private LinearLayout networks; private TextView searchStatus;
    /**
     * networkSignature holds the text of what the list last showed. It is reset to empty for each
     * new picker so the first update always builds rows.
     */
    private boolean updating; private String networkSignature = "";

    ConnectionsPage(Activity activity, GeelyUi ui, DeviceSettingsController controller) {
        this.activity = activity; this.ui = ui; this.controller = controller; view = new LinearLayout(activity);
        view.setBaselineAligned(false);
        LinearLayout wifiLayout = ui.column();
        LinearLayout debugLayout = ui.column();
        wifiLayout.setPadding(0, ui.px(24), ui.px(40), ui.px(24));
        debugLayout.setPadding(ui.px(40), ui.px(24), 0, ui.px(24));
        // Each column gets width 0 and weight 1, so the two split the width equally. The divider
        // between them is at least 1 px wide.
        view.addView(ui.scroll(wifiLayout), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        View divider = new View(activity); divider.setBackgroundColor(ui.divider);
        view.addView(divider, new LinearLayout.LayoutParams(Math.max(1, ui.px(1)), ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(ui.scroll(debugLayout), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        wifi = toggle(wifiLayout, "Wi-Fi", "Включить Wi-Fi");
        // The listener is skipped while refresh() sets the value. Otherwise it forwards the
        // change, hands androidWifi to the controller as a callback, and repaints from the new
        // state.
        wifi.setOnCheckedChangeListener((b, v) -> { if (!updating) { controller.wifiEnabled(v, this::androidWifi); refresh(); } });
        ui.gap(wifiLayout, 20);
        wifiLayout.addView(ui.text("Текущее подключение", 26, false, ui.secondary)); ui.gap(wifiLayout, 16);
        network = ui.text("", 34, true, ui.text); network.setMaxLines(2); wifiLayout.addView(network); ui.gap(wifiLayout, 12);
        networkDetail = ui.text("", 25, false, ui.secondary); wifiLayout.addView(networkDetail); ui.gap(wifiLayout, 28);
        choose = ui.primaryButton("Выбрать сеть"); choose.setOnClickListener(v -> showNetworks());
        wifiLayout.addView(choose, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(72))); ui.gap(wifiLayout, 14);
        secondaryButton(wifiLayout, "Системные настройки Wi-Fi", this::systemWifi); ui.gap(wifiLayout, 20);
        notice = ui.text("", 23, false, ui.secondary); wifiLayout.addView(notice);

        adb = toggle(debugLayout, "Отладка ADB", "Включить отладку ADB"); adb.setOnCheckedChangeListener((b, v) -> {
            if (!updating) { controller.adbEnabled(v, this::systemAdb); refresh(); }
        }); ui.gap(debugLayout, 24);
        wifiAdb = toggle(debugLayout, "ADB по Wi-Fi", "Включить ADB по Wi-Fi"); wifiAdb.setOnCheckedChangeListener((b, v) -> {
            if (!updating) { controller.wifiAdbEnabled(v); refresh(); }
        }); ui.gap(debugLayout, 24);
        adbStatus = ui.text("", 25, true, ui.text); debugLayout.addView(adbStatus);
        adbNotice = ui.text("", 23, false, ui.secondary); debugLayout.addView(adbNotice);
        adbHelp = secondaryButton(debugLayout, "Как разрешить доступ", this::showAdbHelp);
        ui.gap(debugLayout, 24); secondaryButton(debugLayout, "Настройки разработчика", this::systemAdb);
        // Fills texts and replaces the unchecked placeholders on the toggles with real state.
        refresh();
    }

    /**
     * The label has weight 1 so it pushes the toggle to the row's right edge. The toggle starts
     * unchecked until refresh() sets it.
     */
    private GeelyUi.Toggle toggle(LinearLayout parent, String label, String description) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(ui.text(label, 32, true, ui.text), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        GeelyUi.Toggle result = ui.new Toggle(description, false); row.addView(result); parent.addView(row); return result;
    }

    private TextView button(LinearLayout parent, String label, Runnable action) {
        TextView result = ui.button(label); result.setOnClickListener(v -> action.run());
        parent.addView(result, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(72))); return result;
    }

    private TextView secondaryButton(LinearLayout parent, String label, Runnable action) {
        TextView result = ui.secondaryButton(label); result.setOnClickListener(v -> action.run());
        parent.addView(result, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(72))); return result;
    }

    /**
     * A disabled view is also dimmed to 40% alpha, so the state is visible as well as enforced.
     */
    private void enabled(View view, boolean enabled) { view.setEnabled(enabled); view.setAlpha(enabled ? 1 : .4f); }

    /**
     * State values are nullable Booleans. Null means unknown, so the toggle shows unchecked and
     * disabled, and busy disables every toggle. The choose button needs Wi-Fi to be on.
     */
    void refresh() {
        DeviceSettingsController.State state = controller.state(); updating = true;
        wifi.setChecked(Boolean.TRUE.equals(state.wifi)); enabled(wifi, state.wifi != null && !state.busy);
        adb.setChecked(Boolean.TRUE.equals(state.adb)); enabled(adb, state.adb != null && !state.busy);
        wifiAdb.setChecked(Boolean.TRUE.equals(state.wifiAdb)); enabled(wifiAdb, state.wifiAdb != null && !state.busy);
        enabled(choose, Boolean.TRUE.equals(state.wifi) && !state.busy);
        network.setText(state.ssid.isEmpty() ? state.wifiStatus : state.ssid);
        networkDetail.setText(state.ssid.isEmpty() ? "" : state.wifiStatus + (state.ip.isEmpty() ? "" : " · " + state.ip));
        networkDetail.setVisibility(networkDetail.length() == 0 ? View.GONE : View.VISIBLE);
        adbStatus.setText(state.adbStatus + "\n" + state.adbAddress);
        // A general message shows here unless it is flagged for ADB; otherwise the scan status
        // shows. Either text hides the view when it is empty.
        notice.setText(!state.messageAdb && !state.message.isEmpty() ? state.message : state.scanStatus);
        notice.setVisibility(notice.length() == 0 ? View.GONE : View.VISIBLE);
        adbNotice.setText(state.messageAdb ? state.message : ""); adbNotice.setVisibility(adbNotice.length() == 0 ? View.GONE : View.VISIBLE);
        // The help button appears only when the ADB message contains the same phrase as the button
        // label.
        adbHelp.setVisibility(state.messageAdb && state.message.contains("Как разрешить доступ") ? View.VISIBLE : View.GONE);
        // The list is updated only while the picker is showing, and updating is cleared only after
        // that.
        if (networksDialog != null && networksDialog.isShowing()) updateNetworks(state); updating = false;
    }

    private void showAdbHelp() {
        new GeelyDialog.Builder(activity).setTitle("Доступ к системным настройкам").setMessage(
                "Подключите компьютер к ГУ по USB, разрешите отладку и выполните команду:\n\n" +
                "adb shell pm grant com.jallaza.volgaro.startup android.permission.WRITE_SECURE_SETTINGS\n\n" +
                "Затем снова включите ADB по Wi-Fi."
        ).setPositiveButton("Понятно", null).show();
    }

    /**
     * If no activity can handle the intent, or it is refused with a SecurityException, a long
     * toast shows instead of the app crashing.
     */
    private void open(String action, String missing) { try { activity.startActivity(new Intent(action)); } catch (ActivityNotFoundException | SecurityException error) { Toast.makeText(activity, missing, Toast.LENGTH_LONG).show(); } }
    /**
     * The picker is dismissed first so it does not stay over the system screen.
     */
    private void systemWifi() { if (networksDialog != null) networksDialog.dismiss(); controller.openWifi(this::androidWifi); }
    private void androidWifi() { open(Settings.ACTION_WIFI_SETTINGS, "Штатный Wi-Fi сейчас недоступен. Попробуйте значок Wi-Fi в верхней панели."); }
    private void systemAdb() { open(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, "Экран разработчика недоступен в этой прошивке"); }
    /**
     * Without fine location, permission is requested instead of scanning. The scan then depends on
     * permissionResult being called with the outcome.
     */
    private void requestScan() { if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, WIFI_PERMISSION); else controller.scan(); }

    void permissionResult(boolean granted) { if (granted) controller.scan(); else Toast.makeText(activity, "Без разрешения Android скрывает список Wi-Fi сетей", Toast.LENGTH_LONG).show(); }

    /**
     * The window is sized after show(). Width and height go through ui.px and are clamped to the
     * display size minus ui.px(48) and ui.px(64), so a dialog never touches the screen edges. A
     * transparent window background lets the rounded body shape show.
     */
    private Dialog dialog(LinearLayout body, int width, int height, boolean scroll) {
        Dialog dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); body.setPadding(ui.px(40), ui.px(32), ui.px(40), ui.px(32));
        body.setBackground(ui.shape(ui.color(R.color.geely_dialog), 28)); dialog.setContentView(scroll ? ui.scroll(body) : body); dialog.show(); Window window = dialog.getWindow();
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.4f);
            window.setLayout(Math.min(ui.px(width), activity.getResources().getDisplayMetrics().widthPixels - ui.px(48)), Math.min(ui.px(height), activity.getResources().getDisplayMetrics().heightPixels - ui.px(64))); }
        return dialog;
    }

    /**
     * Returns early so a second tap cannot stack another picker on an open one.
     */
    private void showNetworks() { if (networksDialog != null && networksDialog.isShowing()) return; LinearLayout body = ui.column();
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); header.addView(ui.text("Сети Wi-Fi", 36, true, ui.text), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView scan = ui.button("Обновить"); scan.setOnClickListener(v -> requestScan()); header.addView(scan, new LinearLayout.LayoutParams(ui.px(220), ui.px(64))); body.addView(header); ui.gap(body, 16);
        searchStatus = ui.text("", 24, false, ui.secondary); body.addView(searchStatus); ui.gap(body, 16);
        networks = ui.column(); body.addView(ui.scroll(networks), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); ui.gap(body, 16);
        button(body, "Штатный Wi-Fi", this::systemWifi); ui.gap(body, 12); button(body, "Закрыть", () -> networksDialog.dismiss());
        // networksDialog is assigned before refresh() so its isShowing check passes and the list
        // fills at once from the current state. requestScan then asks for fresh results.
        networkSignature = ""; networksDialog = dialog(body, 1000, 600, false); refresh(); requestScan(); }

    private void updateNetworks(DeviceSettingsController.State state) {
        // The status follows a priority order: scan status, then Wi-Fi status when Wi-Fi is not
        // on, then a non-ADB message, then a hint for an empty list, and otherwise a prompt to
        // choose.
        searchStatus.setText(!state.scanStatus.isEmpty() ? state.scanStatus : !Boolean.TRUE.equals(state.wifi) ? state.wifiStatus :
                !state.messageAdb && !state.message.isEmpty() ? state.message : state.networks.isEmpty() ? "Сети пока не найдены. Включите точку доступа и нажмите «Обновить»." : "Выберите сеть для подключения");
        // The list is rebuilt only when something shown in it has changed
        StringBuilder signature = new StringBuilder(state.ssid).append(state.wifi).append(state.location);
        // Signal level is part of the signature, so a change in strength alone also rebuilds the
        // rows.
        for (ScanResult scan : state.networks) signature.append(scan.SSID).append(scan.capabilities).append(scan.level);
        if (signature.toString().equals(networkSignature)) return; networkSignature = signature.toString(); networks.removeAllViews();
        for (ScanResult scan : state.networks) {
            // UNSUPPORTED networks open the system Wi-Fi screen when tapped; OPEN and PSK networks
            // open the password dialog.
            WifiCredentials.Security security = WifiCredentials.security(scan.capabilities);
            String description = security == WifiCredentials.Security.OPEN ? "Открытая сеть" : security == WifiCredentials.Security.PSK ?
                    "Защищённая сеть" : "Подключение в системных настройках";
            LinearLayout row = ui.column(); row.setPadding(ui.px(20), ui.px(14), ui.px(20), ui.px(14)); row.setBackground(ui.ripple(ui.segment, 14)); row.setFocusable(true); row.setClickable(true);
            row.setContentDescription("Сеть " + scan.SSID); row.addView(ui.text(scan.SSID, 28, true, ui.text)); ui.gap(row, 6);
            // A network is marked as connected when its SSID equals the current one.
            row.addView(ui.text(description + (scan.SSID.equals(state.ssid) ? " · подключено" : ""), 22, false, ui.secondary));
            row.setOnClickListener(v -> { if (security == WifiCredentials.Security.UNSUPPORTED) systemWifi(); else password(scan, security); });
            networks.addView(row); ui.gap(networks, 12);
        }
    }

    /**
     * PSK networks get a password field; open networks get a confirmation text instead and connect
     * with the field's empty text.
     */
    private void password(ScanResult scan, WifiCredentials.Security security) {
        LinearLayout body = ui.column(); body.addView(ui.text(scan.SSID, 34, true, ui.text)); ui.gap(body, 24);
        EditText input = new EditText(activity); input.setTypeface(ui.regular); input.setTextColor(ui.text); input.setHintTextColor(ui.secondary);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(28)); input.setSingleLine(true); input.setHint("Пароль сети"); input.setContentDescription("Пароль Wi-Fi"); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); input.setTypeface(ui.regular);
        // Autofill and saved view state are both off, so the password is neither offered for
        // autofill nor kept across re-creation.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setSaveEnabled(false);
        if (security == WifiCredentials.Security.PSK) body.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(72)));
        else body.addView(ui.text("Подключиться к открытой сети?", 28, false, ui.secondary));
        ui.gap(body, 16); TextView error = ui.text("", 23, false, ui.secondary); body.addView(error); ui.gap(body, 16);
        // Only PSK input is checked. On failure an error is shown and the dialog stays open; the
        // text asks for 8 to 63 bytes.
        button(body, "Подключиться", () -> { String password = input.getText().toString(); if (security == WifiCredentials.Security.PSK && !WifiCredentials.validPassword(password)) { error.setText("Введите пароль от 8 до 63 байт"); return; }
            // After handing off the connection, the field is cleared and both dialogs close.
            controller.connect(scan, password, this::androidWifi); input.setText(""); passwordDialog.dismiss(); if (networksDialog != null) networksDialog.dismiss(); });
        ui.gap(body, 12); button(body, "Отмена", () -> passwordDialog.dismiss());
        passwordDialog = dialog(body, 900, 580, true);
        // Any dismissal, including Cancel or a tap outside, clears the typed password.
        passwordDialog.setOnDismissListener(dismissed -> input.setText(""));
        // FLAG_SECURE keeps the dialog out of screenshots and screen recordings.
        if (passwordDialog.getWindow() != null) passwordDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    void close() { if (passwordDialog != null) passwordDialog.dismiss(); if (networksDialog != null) networksDialog.dismiss(); }
}
