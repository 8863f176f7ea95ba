/*
 * Builds a scrolling settings page that chooses what a short press of the steering-wheel voice
 * button starts: the stock assistant or an installed custom voice app, with an optional lab
 * variant. Every click writes its choice through VoiceRoutingService and then relies on refresh,
 * which rereads the stored "custom" and "lab" flags and the VoiceApps install state. From these,
 * refresh redraws the selection, greying, lab row and status line. The updating flag keeps the
 * toggle listener from reacting while refresh sets the toggle in code.
 */
package com.jallaza.volgaro.startup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallaza.volgaro.startup.voice.VoiceRoutingService;

final class VoicePage {
    final View view;
    private final Activity activity;
    private final GeelyUi.Choice stock, custom;
    private final GeelyUi.Toggle lab;
    private final LinearLayout labRow;
    private final TextView labLabel;
    private final TextView state;
    private final TextView setup;
    /**
     * True only inside refresh(VoiceApps), so the lab listener ignores the setChecked call refresh
     * makes.
     */
    private boolean updating;

    VoicePage(Activity activity, GeelyUi ui) {
        this.activity = activity;
        LinearLayout p = ui.column();
        view = ui.scroll(p);
        p.addView(ui.text("Кнопка голосового помощника", 32, true, ui.text));
        ui.gap(p, 18);
        p.addView(ui.text("Выберите, кого вызывать коротким нажатием кнопки на руле.",
            26, false, ui.secondary));
        ui.gap(p, 24);

        LinearLayout tabs = new LinearLayout(activity);
        tabs.setBackground(ui.shape(ui.segment, 12));
        stock = ui.new Choice("Штатный", "Штатный голосовой помощник");
        custom = ui.new Choice("Штурман", "Штурман Голос по кнопке руля");
        tabs.addView(stock, new LinearLayout.LayoutParams(0, ui.px(76), 1));
        tabs.addView(custom, new LinearLayout.LayoutParams(0, ui.px(76), 1));
        p.addView(tabs);
        // Switching back to stock is always allowed, whatever is installed.
        stock.setOnClickListener(v -> { VoiceRoutingService.select(activity, false); refresh(); });
        custom.setOnClickListener(v -> {
            boolean labMode = VoiceRoutingService.prefs(activity).getBoolean("lab", false);
            // Custom is stored only if the variant that matches the saved lab flag is installed;
            // otherwise refresh just redraws the greyed state.
            if (VoiceApps.read(activity).selected(labMode)) VoiceRoutingService.select(activity, true);
            refresh();
        });

        labRow = new LinearLayout(activity); labRow.setGravity(Gravity.CENTER_VERTICAL);
        labLabel = ui.text("Использовать Hybrid Lab", 28, true, ui.text);
        labRow.addView(labLabel, new LinearLayout.LayoutParams(0, -2, 1));
        lab = ui.new Toggle("Использовать Hybrid Lab", false); labRow.addView(lab);
        lab.setOnCheckedChangeListener((button, checked) -> {
            if (updating) return;
            // If the variant for the new toggle position is missing, nothing is saved and refresh
            // puts the toggle back to the stored flag.
            if (VoiceApps.read(activity).selected(checked)) VoiceRoutingService.selectLab(activity, checked);
            else refresh();
        });
        p.addView(labRow);
        ui.gap(p, 24);

        state = ui.text("", 26, true, ui.text); p.addView(state);
        // The dialog opens only when refresh has left the status line clickable, that is, when the
        // detail text adds something.
        state.setOnClickListener(v -> new GeelyDialog.Builder(activity)
            .setTitle("Состояние голосового помощника")
            .setMessage(VoiceRoutingService.detail(activity))
            .setPositiveButton("Закрыть", null)
            .show());
        ui.gap(p, 24);
        p.addView(ui.text("В режиме «Штурман» штатное пробуждение голосом отключается.",
            24, false, ui.secondary));
        ui.gap(p, 24);
        setup = ui.button("Настроить Штурман Голос");
        p.addView(setup, new LinearLayout.LayoutParams(-1, ui.px(72)));
        setup.setOnClickListener(v -> {
            boolean labMode = VoiceRoutingService.prefs(activity).getBoolean("lab", false);
            // Installation is checked again on click, since the app may have been removed after
            // the last refresh.
            if (!VoiceApps.read(activity).selected(labMode)) { refresh(); return; }
            try {
                // The package comes from VoiceRoutingService.target and the activity class name is
                // fixed.
                activity.startActivity(new Intent()
                    .setComponent(new ComponentName(
                        VoiceRoutingService.target(activity), "ru.dimones.volgaro.voice.MainActivity")));
            } catch (RuntimeException failure) {
                state.setText("Не удалось открыть Штурман Голос · проверьте приложение в разделе «Приложения»");
            }
        });
        ui.gap(p, 16);
        TextView details = ui.button("Требования и ограничения");
        details.setOnClickListener(v -> new GeelyDialog.Builder(activity)
            .setTitle("Голосовой помощник")
            .setMessage("Нужен Штурман Голос 0.8.2 или новее с доступом к микрофону и показу "
                + "поверх приложений.\n\nКлючевое слово и штатная экранная кнопка не "
                + "переназначаются. Длинное нажатие кнопки руля сохраняет штатное действие.\n\n"
                + "Поддержка K50 экспериментальная и зависит от прошивки.")
            .setPositiveButton("Закрыть", null).show());
        p.addView(details, new LinearLayout.LayoutParams(-1, ui.px(72)));
        // The first draw matches the stored state before any click.
        refresh();
    }

    /**
     * Reads the install state again on every call instead of caching it.
     */
    void refresh() { refresh(VoiceApps.read(activity)); }

    void refresh(VoiceApps apps) {
        boolean customActive = VoiceRoutingService.prefs(activity)
            .getBoolean("custom", false);
        boolean labActiveOrSaved = VoiceRoutingService.prefs(activity)
            .getBoolean("lab", false);
        boolean selectedInstalled = apps.selected(labActiveOrSaved);
        updating = true;
        stock.select(!customActive);
        custom.select(customActive);
        custom.setEnabled(selectedInstalled);
        custom.setAlpha(selectedInstalled ? 1f : 0.4f);
        setup.setEnabled(selectedInstalled);
        setup.setAlpha(selectedInstalled ? 1f : 0.4f);

        // The row also stays visible when a lab choice is saved but the lab app is gone, so the
        // user can still uncheck it.
        labRow.setVisibility(apps.lab || labActiveOrSaved ? View.VISIBLE : View.GONE);
        labLabel.setText(!apps.lab && labActiveOrSaved
            ? "Hybrid Lab удалён · снимите выбор для основного Голоса"
            : "Использовать Hybrid Lab");
        lab.setChecked(labActiveOrSaved);
        // A checked toggle can be cleared only if the standard app exists, and an unchecked toggle
        // can be set only if the lab app exists. For example, with the lab flag saved, the lab app
        // removed and the standard app installed, the row shows the warning and the toggle is
        // enabled for unchecking.
        lab.setEnabled(labActiveOrSaved ? apps.standard : apps.lab);
        String status = selectedInstalled ? VoiceRoutingService.status(activity)
            : apps.lab ? "Установлен Hybrid Lab · выберите его выше для настройки"
            : apps.standard ? "Выбранный Hybrid Lab не установлен · снимите его выбор выше"
                : "Штурман Голос не установлен";
        // The "more" suffix and clickability appear only when the full detail differs from the
        // short status.
        boolean details = selectedInstalled
            && !status.equals(VoiceRoutingService.detail(activity));
        state.setText(status + (details ? " · Подробнее" : ""));
        state.setClickable(details);
        state.setFocusable(details);
        updating = false;
    }
}
