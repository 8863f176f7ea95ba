/*
 * Builds a settings page for a notch overlay shown in CarPlay. Each toggle writes a boolean to
 * shared preferences and then calls refresh. Refresh keeps no state of its own: it rereads the
 * config and redraws the preview, hint, status text and both action rows from it. The constructor
 * calls refresh only after every view field is assigned, since refresh touches all of them.
 */
package com.jallaza.volgaro.startup;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallaza.volgaro.startup.notch.CarPlayNotchService;
import com.jallaza.volgaro.startup.notch.NotchConfig;
import com.jallaza.volgaro.startup.notch.NotchPreferences;

final class NotchPage {
    private final Activity activity;
    private final GeelyUi ui;
    private final SharedPreferences prefs;
    final View view;
    private final TextView preview, previewHint, status;
    private final LinearLayout permissionActions, repairActions;

    NotchPage(Activity activity, GeelyUi ui) {
        this.activity = activity;
        this.ui = ui;
        prefs = NotchPreferences.store(activity);
        LinearLayout body = ui.column();
        view = ui.scroll(body);
        NotchConfig config = NotchPreferences.read(prefs);
        toggle(body, "Показывать чёлку в CarPlay", "enabled", config.enabled);
        body.addView(ui.text("Появляется сверху только в штатном CarPlay.", 24, false, ui.secondary));
        ui.divider(body);
        body.addView(ui.text("Что показывать", 30, true, ui.text));
        toggle(body, "Остаток топлива, л", "fuel", config.fuel);
        toggle(body, "Подключение Wi-Fi ГУ", "wifi", config.wifi);
        ui.gap(body, 20);
        body.addView(ui.text("Предпросмотр", 28, true, ui.text));
        LinearLayout stage = new LinearLayout(activity);
        stage.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        stage.setBackground(ui.shape(ui.background, 14));
        preview = ui.text("", 24, true, Color.WHITE);
        preview.setGravity(Gravity.CENTER);
        preview.setSingleLine();
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.BLACK);
        float r = ui.px(24);
        // The first four values set the top corners to square and the last four round the bottom
        // corners by r, so the preview hangs from the top edge like a notch.
        shape.setCornerRadii(new float[] { 0, 0, 0, 0, r, r, r, r });
        preview.setBackground(shape);
        // This starting width is replaced in refresh by one computed from the config.
        stage.addView(preview, new LinearLayout.LayoutParams(ui.px(510), ui.px(63)));
        // -1 is MATCH_PARENT, so the stage spans the full body width.
        body.addView(stage, new LinearLayout.LayoutParams(-1, ui.px(110)));
        previewHint = ui.text("", 23, false, ui.secondary);
        body.addView(previewHint);
        ui.divider(body);
        status = ui.text("", 24, false, ui.secondary);
        body.addView(status);
        permissionActions = ui.column();
        body.addView(permissionActions);
        ui.gap(permissionActions, 12);
        TextView open = ui.button("Разрешить показ чёлки");
        open.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(activity, "Специальные возможности недоступны на этом ГУ",
                        Toast.LENGTH_LONG).show();
            }
        });
        permissionActions.addView(open, new LinearLayout.LayoutParams(-1, ui.px(72)));
        ui.gap(permissionActions, 12);
        permissionActions.addView(ui.text("Включите «Шторман — чёлка CarPlay» в специальных возможностях.",
                23, false, ui.secondary));
        repairActions = ui.column();
        body.addView(repairActions);
        ui.gap(repairActions, 12);
        TextView repair = ui.button("Восстановить разрешения Старт");
        repair.setOnClickListener(v -> PermissionSetup.repair(activity));
        repairActions.addView(repair, new LinearLayout.LayoutParams(-1, ui.px(72)));
        refresh();
    }

    private void toggle(LinearLayout parent, String text, String key, boolean value) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A zero width with weight 1 lets the label take the rest of the row, which pushes the
        // toggle to the right edge.
        row.addView(ui.text(text, 28, true, ui.text), new LinearLayout.LayoutParams(0, -2, 1));
        GeelyUi.Toggle toggle = ui.new Toggle(text, value);
        row.addView(toggle);
        parent.addView(row, new LinearLayout.LayoutParams(-1, ui.px(76)));
        toggle.setOnCheckedChangeListener((v, checked) -> {
            // apply() updates the in-memory preferences at once, so the refresh that follows
            // already reads the new value.
            prefs.edit().putBoolean(key, checked).apply();
            refresh();
        });
    }

    void refresh() {
        NotchConfig config = NotchPreferences.read(prefs);
        // INVISIBLE rather than GONE keeps the preview's space in the stage, so the layout does
        // not shift when it hides.
        preview.setVisibility(config.visible() ? View.VISIBLE : View.INVISIBLE);
        preview.setText(config.label("Топливо: 42 л", "Wi-Fi подключён"));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) preview.getLayoutParams();
        // Integer math scales the width by 3/2, truncating odd products: 340 gives 510 and 341
        // gives 1023 / 2 = 511.
        params.width = ui.px(config.widthDp() * 3 / 2);
        preview.setLayoutParams(params);
        previewHint.setText(config.enabled && !config.visible()
                ? "Выберите хотя бы один показатель."
                : "Пример с условными данными.");
        previewHint.setVisibility(config.enabled ? View.VISIBLE : View.GONE);
        boolean permission = false;
        AccessibilityManager manager = activity.getSystemService(AccessibilityManager.class);
        if (manager != null) {
            // Each enabled service id is parsed into a component and compared with this app's
            // notch service. The |= keeps the flag true once a match is found. A null from
            // unflattenFromString never equals the component.
            for (AccessibilityServiceInfo service : manager.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                permission |= new ComponentName(activity, CarPlayNotchService.class)
                        .equals(ComponentName.unflattenFromString(service.getId()));
            }
        }
        boolean connected = CarPlayNotchService.connected();
        // The permission row shows only when the notch is on and the service is not enabled. The
        // repair row shows only when it is enabled but not connected, so at most one row is
        // visible.
        permissionActions.setVisibility(config.enabled && !permission ? View.VISIBLE : View.GONE);
        repairActions.setVisibility(config.enabled && permission && !connected
                ? View.VISIBLE : View.GONE);
        // The first failing check picks the message. For example, enabled with permission but no
        // connection gives the waiting message before the metric check is reached.
        String text = !config.enabled ? "Чёлка выключена"
                : !permission ? "Нужно разрешение в специальных возможностях"
                : !connected ? "Ожидаем подключения службы чёлки"
                : !config.visible() ? "Чёлка скрыта: показатели не выбраны"
                : "Готово к показу в CarPlay";
        // Extra detail from PermissionSetup is added only while the notch is on but the service is
        // not connected.
        if (config.enabled && !connected && !PermissionSetup.status.isEmpty()) {
            text += "\n" + PermissionSetup.status;
        }
        status.setText(text);
    }
}
