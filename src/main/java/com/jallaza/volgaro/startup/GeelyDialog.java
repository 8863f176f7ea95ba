/*
 * Builds a modal card dialog out of GeelyUi widgets. The Builder only records the title, message,
 * custom view, list items and up to three buttons, and create assembles the views, wires the click
 * handlers and sizes the window. The body is the item list if items were set, otherwise the
 * message, otherwise the custom view. It is always placed in a ScrollView that absorbs any height
 * the card cannot fit. The buttons made in create are registered on the dialog, so getButton can
 * reach them afterwards.
 */
package com.jallaza.volgaro.startup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/** Диалог в оформлении приложения. */
final class GeelyDialog extends Dialog {
    /**
     * Filled only by Builder.create and keyed by the DialogInterface button codes; its insertion
     * order is the left-to-right order of the button row.
     */
    private final java.util.Map<Integer, TextView> buttons = new java.util.LinkedHashMap<>();

    private GeelyDialog(Context context) {
        super(context);
    }

    /** Возвращает кнопку диалога по коду which или null. */
    TextView getButton(int which) {
        return buttons.get(which);
    }

    static final class Builder {
        private final Context context;
        private String title = "", message;
        private View content;
        private String[] items;
        private DialogInterface.OnClickListener itemClick;
        /**
         * Keyed by button code, so setting the same button twice replaces its label and listener
         * but keeps its first position in the row.
         */
        private final java.util.Map<Integer, String> labels = new java.util.LinkedHashMap<>();
        private final java.util.Map<Integer, DialogInterface.OnClickListener> actions = new java.util.LinkedHashMap<>();

        Builder(Context context) {
            this.context = context;
        }

        Builder setTitle(String value) {
            title = value;
            return this;
        }

        Builder setMessage(String value) {
            message = value;
            return this;
        }

        Builder setView(View value) {
            content = value;
            return this;
        }

        Builder setItems(String[] value, DialogInterface.OnClickListener listener) {
            items = value;
            itemClick = listener;
            return this;
        }

        private Builder action(int which, String label, DialogInterface.OnClickListener listener) {
            labels.put(which, label);
            actions.put(which, listener);
            return this;
        }

        Builder setPositiveButton(String label, DialogInterface.OnClickListener listener) {
            return action(DialogInterface.BUTTON_POSITIVE, label, listener);
        }

        Builder setNegativeButton(String label, DialogInterface.OnClickListener listener) {
            return action(DialogInterface.BUTTON_NEGATIVE, label, listener);
        }

        Builder setNeutralButton(String label, DialogInterface.OnClickListener listener) {
            return action(DialogInterface.BUTTON_NEUTRAL, label, listener);
        }

        GeelyDialog create() {
            GeelyUi ui = new GeelyUi(context);
            GeelyDialog dialog = new GeelyDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Высота карточки не больше высоты экрана за вычетом полей;
            // длинное содержимое прокручивается во вложенном ScrollView.
            LinearLayout root = new LinearLayout(context) {
                @Override
                protected void onMeasure(int width, int height) {
                    // Example at scale 1 on a 720-pixel-high screen: the cap is 640 pixels,
                    // lowered further if the parent offers less. The result is always passed on as
                    // AT_MOST, so the card can still be shorter.
                    int maxHeight = context.getResources().getDisplayMetrics().heightPixels - ui.px(80);
                    if (MeasureSpec.getMode(height) != MeasureSpec.UNSPECIFIED) {
                        maxHeight = Math.min(maxHeight, MeasureSpec.getSize(height));
                    }
                    super.onMeasure(width, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
                }
            };
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(ui.px(32), ui.px(28), ui.px(32), ui.px(24));
            root.setBackground(ui.shape(ui.surface, 28));
            // The title view is added even when no title was set, in which case it shows the empty
            // default.
            root.addView(ui.text(title, 32, true, ui.text));
            ui.gap(root, 20);

            View body = content;
            if (items != null) {
                LinearLayout list = ui.column();
                for (int index = 0; index < items.length; index++) {
                    // Copied into an effectively final local so each lambda reports its own
                    // position.
                    int selected = index;
                    TextView item = ui.button(items[index]);
                    item.setOnClickListener(v -> {
                        // The dialog is dismissed before the item listener runs, the opposite
                        // order from the action buttons below.
                        dialog.dismiss();
                        if (itemClick != null) itemClick.onClick(dialog, selected);
                    });
                    list.addView(item);
                    ui.gap(list, 10);
                }
                // Items take precedence, so message and content are ignored whenever a list is
                // shown.
                body = ui.scroll(list);
            } else if (message != null) {
                body = ui.scroll(ui.text(message, 26, false, ui.text));
            }
            if (body != null) {
                if (!(body instanceof ScrollView)) body = ui.scroll(body);
                // Weight 1 with wrap-content height lets LinearLayout shrink only the body when
                // the capped height is exceeded. The title and button row stay fully visible while
                // the body scrolls.
                root.addView(body, new LinearLayout.LayoutParams(-1, -2, 1));
            }

            if (!labels.isEmpty()) {
                ui.gap(root, 20);
                LinearLayout row = new LinearLayout(context);
                for (java.util.Map.Entry<Integer, String> action : labels.entrySet()) {
                    int which = action.getKey();
                    TextView button = ui.button(action.getValue());
                    button.setOnClickListener(v -> {
                        DialogInterface.OnClickListener listener = actions.get(which);
                        // A null listener is allowed and just closes the dialog; when present it
                        // runs before dismiss.
                        if (listener != null) listener.onClick(dialog, which);
                        dialog.dismiss();
                    });
                    // Zero width with equal weight splits the row evenly among the buttons, and
                    // every button after the first gets a 12-unit left gap.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                    if (row.getChildCount() > 0) params.leftMargin = ui.px(12);
                    row.addView(button, params);
                    dialog.buttons.put(which, button);
                }
                root.addView(row);
            }
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the rounded card corners show instead of a
                // rectangular frame.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.40f);
                // The width is the smaller of 1200 scaled units and the screen width minus 80; at
                // scale 1 on a 1920-pixel screen the card is 1200 pixels wide.
                window.setLayout(Math.min(ui.px(1200), context.getResources().getDisplayMetrics().widthPixels - ui.px(80)),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        /**
         * Shorthand for create followed by show; the returned dialog already has its buttons
         * registered for getButton.
         */
        GeelyDialog show() {
            GeelyDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
