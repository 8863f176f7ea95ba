/*
 * Builds the settings screen for speed-based air recirculation: a header with an on/off toggle, a
 * description, two scrollable columns of stepped sliders split by a divider, and a tappable status
 * line. The toggle writes the enabled flag to Preferences, adjusts StartupService and redraws the
 * status. Each slider turns its position into a value and stores it under its own key. refresh
 * picks a status message from the enabled flag and the stored climate status.
 */
package com.jallaza.volgaro.startup;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class ClimatePage {
    final LinearLayout view;
    private final Preferences prefs;
    private final TextView status;

    ClimatePage(Context context, GeelyUi ui, Preferences prefs) {
        this.prefs = prefs;
        view = ui.column();
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = ui.text("Рециркуляция по скорости", 30, true, ui.text);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        GeelyUi.Toggle enabled = ui.new Toggle("Автоматическая рециркуляция", prefs.climate().enabled);
        header.addView(enabled);
        view.addView(header);
        enabled.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.setClimateEnabled(isChecked);
            // Keeps the service running while any background feature is on. Otherwise it stops the
            // service, unless shadeBusy reports it still in use.
            if (prefs.backgroundEnabled()) StartupService.start(context, false);
            else if (!StartupService.shadeBusy()) context.stopService(new Intent(context, StartupService.class));
            refresh();
        });
        TextView description = ui.text("Закрывает приток на высокой скорости, затем проветривает салон. "
                + "Ручной выбор рециркуляции сохраняется.", 23, false, ui.secondary);
        view.addView(description);
        ui.gap(view, 16);
        LinearLayout row = new LinearLayout(context);
        LinearLayout left = ui.column();
        LinearLayout right = ui.column();
        row.setBaselineAligned(false);
        left.setPadding(0, 0, ui.px(32), ui.px(12));
        right.setPadding(ui.px(32), 0, 0, ui.px(12));
        // Width 0 with weight 1 and height -1 (MATCH_PARENT) make both columns share the row's
        // width equally and fill its height.
        row.addView(ui.scroll(left), new LinearLayout.LayoutParams(0, -1, 1));
        View divider = new View(context);
        divider.setBackgroundColor(ui.divider);
        // Math.max keeps the divider at least one pixel wide even if px(1) rounds down to zero.
        row.addView(divider, new LinearLayout.LayoutParams(Math.max(1, ui.px(1)), -1));
        row.addView(ui.scroll(right), new LinearLayout.LayoutParams(0, -1, 1));
        // Height 0 with weight 1 lets the slider row take whatever vertical space the header,
        // description and status leave.
        view.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
        ClimateConfig c = prefs.climate();
        parameter(ui, left, "Порог скорости", "speed", "км/ч", 20, 180, 5, c.speed);
        parameter(ui, left, "Закрыто не дольше", "closed", "мин", 1, 30, 1, c.closedMinutes);
        parameter(ui, right, "Проветривание", "fresh", "мин", 1, 10, 1, c.freshMinutes);
        parameter(ui, right, "Ниже порога до открытия", "low", "сек", 5, 120, 5, c.lowSeconds);
        // The status must be assigned before the refresh call below, which writes to it.
        status = ui.text("", 23, false, ui.secondary);
        status.setMaxLines(2);
        ui.gap(view, 12);
        view.addView(status);
        refresh();
    }

    private void parameter(GeelyUi ui, LinearLayout parent, String label, String key, String unit, int min, int max,
                           int step, int value) {
        LinearLayout heading = new LinearLayout(ui.context);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(ui.text(label, 25, true, ui.text), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView current = ui.text(value + " " + unit, 30, true, ui.accent);
        current.setPadding(ui.px(20), 0, 0, 0);
        heading.addView(current);
        parent.addView(heading);
        ui.gap(parent, 8);
        SeekBar slider = ui.shadeSlider();
        // The slider counts steps, not units. For speed, 20 to 180 in steps of 5 gives a maximum
        // of 32, and progress p means 20 + 5p km/h.
        slider.setMax((max - min) / step);
        slider.setKeyProgressIncrement(1);
        slider.setContentDescription(label);
        // Integer division puts an off-step value on the step below. For example, 93 gives
        // progress 14, the 90 position, while the label set above keeps reading 93 until the
        // slider moves.
        slider.setProgress((value - min) / step);
        slider.setStateDescription(value + " " + unit);
        parent.addView(slider, new LinearLayout.LayoutParams(-1, ui.px(64)));
        LinearLayout ends = new LinearLayout(ui.context);
        ends.addView(ui.text(min + " " + unit, 21, false, ui.secondary),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView maximum = ui.text(max + " " + unit, 21, false, ui.secondary);
        maximum.setGravity(Gravity.END);
        ends.addView(maximum);
        parent.addView(ends);
        ui.gap(parent, 26);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While a touch drag is in progress, saving is skipped and done once when the drag
            // stops. User changes without a touch, such as key presses, save at once.
            private boolean dragging;

            @Override
            public void onProgressChanged(SeekBar item, int progress, boolean fromUser) {
                String text = (min + progress * step) + " " + unit;
                current.setText(text);
                item.setStateDescription(text);
                if (fromUser && !dragging) save();
            }

            @Override
            public void onStartTrackingTouch(SeekBar item) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar item) {
                dragging = false;
                save();
            }

            private void save() {
                // The stored value is rebuilt from the slider's current progress, so it is always
                // min plus a whole number of steps.
                prefs.set("climate.config." + key, min + slider.getProgress() * step);
            }
        });
    }

    void refresh() {
        String result;
        // Enabled shows the engine's latest status. Disabled while ClimateEngine still owns the
        // state shows that status behind an "off" prefix. Otherwise it only says the settings are
        // kept.
        if (prefs.climate().enabled) {
            result = prefs.get("status.climate", "Ожидание данных автомобиля");
        } else if (ClimateEngine.owns(prefs)) {
            result = "Выключено · " + prefs.get("status.climate", "возвращаем приток свежего воздуха");
        } else {
            result = "Выключено · параметры сохранены";
        }
        status.setText(UserStatus.vehicle(result));
        // The listener is replaced on each refresh, so the dialog always shows the message from
        // the latest call.
        status.setOnClickListener(ignored -> new GeelyDialog.Builder(view.getContext())
                .setTitle("Состояние климата").setMessage(result).setPositiveButton("Закрыть", null).show());
    }
}
