/*
 * Builds a scrollable page of two-column tiles, each pairing a tinted icon with a label. A tap
 * hands that tile's fixed page number to the open callback. The voice-assistant tile is kept in a
 * field so refresh can grey it out when no voice app is available.
 */
package com.jallaza.volgaro.startup;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Страница дополнительных разделов с плитками-переходами. */
final class MorePage {
    final ScrollView view;
    final TextView voice;
    private final GeelyUi ui;
    private final IntConsumer open;

    MorePage(GeelyUi ui, IntConsumer open) {
        this.ui = ui;
        this.open = open;
        final var content = ui.column();
        content.setPadding(0, ui.px(24), 0, ui.px(24));
        // The numbers are page ids passed to open on tap, not positions on the page.
        row(content, tile("Шторка панорамы", 1, R.drawable.icon_menu_sunroof_normal),
                tile("Климат", 4, R.drawable.ic_climate_recirculation));
        row(content, tile("Настройки", 3, R.drawable.icon_menu_system_normal),
                tile("Подключения", 11, R.drawable.ic_connections));
        voice = tile("Голосовой помощник", 8, R.drawable.ic_more);
        row(content, tile("Чёлка", 6, R.drawable.ic_notch), voice);
        row(content, tile("Видеорегистратор", 9, R.drawable.ic_dvr),
                tile("Зеркала", 10, R.drawable.ic_icon_menu_adas_normal));
        view = ui.scroll(content);
    }

    private TextView tile(String label, int page, int icon) {
        final var view = ui.button(label);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(ui.px(28), ui.px(16), ui.px(28), ui.px(16));
        view.setMaxLines(2);
        view.setContentDescription(label);
        // mutate gives this tile its own drawable state, so tinting it does not recolour other
        // users of the same resource.
        final Drawable image = ui.context.getDrawable(icon).mutate();
        image.setTint(ui.text);
        // setCompoundDrawables draws with these bounds, so they must be set first.
        image.setBounds(0, 0, ui.px(56), ui.px(56));
        view.setCompoundDrawables(image, null, null, null);
        view.setCompoundDrawablePadding(ui.px(24));
        view.setOnClickListener(v -> open.accept(page));
        return view;
    }

    private void row(LinearLayout content, TextView left, TextView right) {
        final var line = new LinearLayout(ui.context);
        line.setBaselineAligned(false);
        // Both cells get weight 1 and width 0, so each takes half the row.
        line.addView(left, new LinearLayout.LayoutParams(0, ui.px(116), 1));
        final var parameters = new LinearLayout.LayoutParams(0, ui.px(116), 1);
        parameters.leftMargin = ui.px(20);
        // A null right tile gets an empty placeholder view so the left tile stays at half width.
        line.addView(right == null ? new View(ui.context) : right, parameters);
        content.addView(line);
        ui.gap(content, 20);
    }

    void refresh(VoiceApps voice) {
        if (this.voice == null) return;
        // Without any voice app, the tile is disabled, shown at 40% opacity and given a second
        // line of text saying none is installed.
        this.voice.setEnabled(voice.any());
        this.voice.setAlpha(voice.any() ? 1 : 0.4F);
        this.voice.setText(voice.any() ? "Голосовой помощник"
                : "Голосовой помощник\nНе установлен");
    }
}
