/*
 * Builds the phone-priority page: a header with a back button, a status line, a scrollable device
 * list and a footnote. `refresh` takes phones and message from the controller's current state.
 * `render` always updates the message but rebuilds the rows only when a signature of the phones
 * differs from the last one built. Each row's buttons and toggle call back into the controller,
 * which re-sorts and polls again.
 */
package com.jallaza.volgaro.startup;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallaza.volgaro.startup.carplay.DesayDevicesProtocol;

import java.util.List;

final class CarPlayPhonesPage {
    private final GeelyUi ui;
    private final CarPlayController controller;
    private final TextView status;
    private final LinearLayout devices;
    /**
     * Signature of the rows last built. It starts empty, so an empty list causes no rebuild.
     */
    private String rendered = "";
    final View view;

    CarPlayPhonesPage(GeelyUi ui, CarPlayController controller, Runnable back) {
        this.ui = ui;
        this.controller = controller;
        var root = ui.column();
        view = root;

        var header = new LinearLayout(ui.context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        var previous = ui.button("Назад к CarPlay");
        previous.setOnClickListener(v -> back.run());
        header.addView(previous, new LinearLayout.LayoutParams(ui.px(300), ui.px(64)));
        var info = ui.text("Подключаем по порядку. Текущее соединение сохраняется.",
                25, false, ui.secondary);
        info.setPadding(ui.px(28), 0, 0, 0);
        // Width 0 with weight 1 lets the text take the width left after the button; -2 is
        // WRAP_CONTENT.
        header.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(header);

        ui.gap(root, 20);
        status = ui.text("", 27, false, ui.secondary);
        root.addView(status);
        ui.gap(root, 16);
        devices = ui.column();
        // Height 0 with weight 1 makes the list fill the space between the status line and the
        // note.
        root.addView(ui.scroll(devices), new LinearLayout.LayoutParams(
                -1, 0, 1));
        var note = ui.text("Выключение запрещает только автоподключение из Старт. Штатный CarPlay может подключить телефон самостоятельно.",
                23, false, ui.secondary);
        ui.gap(root, 14);
        root.addView(note);
    }

    void refresh() {
        render(controller.state().phones, controller.state().phonesStatus);
    }

    void render(List<DesayDevicesProtocol.Phone> phones, String message) {
        status.setText(message);
        var signature = new StringBuilder();
        // The signature includes each phone's enabled flag, so flipping a toggle also forces a
        // rebuild.
        for (var phone : phones) {
            signature.append(phone.address).append(phone.name)
                    .append(phone.knownCarPlay).append(phone.appleCandidate)
                    .append(controller.order.enabled(phone.address));
        }
        // An unchanged list keeps its existing views instead of recreating them on every refresh.
        if (signature.toString().equals(rendered)) return;
        rendered = signature.toString();
        devices.removeAllViews();
        for (var i = 0; i < phones.size(); i++) {
            var phone = phones.get(i);
            var row = new LinearLayout(ui.context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.px(20), ui.px(14), ui.px(16), ui.px(14));
            row.setBackground(ui.shape(ui.segment, 16));
            // Rank is 1-based, so the first phone shows "1".
            var rank = ui.text(String.valueOf(i + 1), 36, true, ui.accent);
            row.addView(rank, new LinearLayout.LayoutParams(ui.px(65), -2));
            var labels = ui.column();
            var name = ui.text(phone.name, 30, true, ui.text);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(name);
            var reason = phone.knownCarPlay ? "CarPlay" : phone.appleCandidate
                    ? "iPhone · первое подключение CarPlay"
                    : "Bluetooth · CarPlay не подтверждён";
            ui.gap(labels, 7);
            // Shows the address from index 12 on: for "AA:BB:CC:DD:EE:FF" that is "EE:FF".
            labels.addView(ui.text(reason + " · …" + phone.address.substring(12),
                    23, false, ui.secondary));
            row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            var up = ui.button("Выше");
            var down = ui.button("Ниже");
            up.setContentDescription("Повысить приоритет " + phone.name);
            down.setContentDescription("Понизить приоритет " + phone.name);
            // The first row cannot move up and the last cannot move down. With 3 phones, row 0
            // loses "up" and row 2 loses "down"; disabled buttons are dimmed to 0.30.
            up.setEnabled(i > 0);
            down.setEnabled(i < phones.size() - 1);
            up.setAlpha(i > 0 ? 1 : .30f);
            down.setAlpha(i < phones.size() - 1 ? 1 : .30f);
            // Direction -1 moves a phone earlier in the priority order and 1 moves it later.
            up.setOnClickListener(v -> controller.move(phone.address, -1));
            down.setOnClickListener(v -> controller.move(phone.address, 1));
            row.addView(up, new LinearLayout.LayoutParams(ui.px(142), ui.px(64)));
            row.addView(down, new LinearLayout.LayoutParams(ui.px(142), ui.px(64)));
            var allow = ui.new Toggle("Автоподключение " + phone.name,
                    controller.order.enabled(phone.address));
            allow.setOnCheckedChangeListener((v, value) ->
                    controller.allow(phone.address, value));
            row.addView(allow);
            devices.addView(row, new LinearLayout.LayoutParams(-1, ui.px(112)));
            ui.gap(devices, 12);
        }
    }

}
