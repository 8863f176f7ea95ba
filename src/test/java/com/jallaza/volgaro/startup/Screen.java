/*
 * Reads and taps a view tree the way a test looks at the screen. texts gathers the visible
 * TextViews depth-first, and shows, find, click, toggle and dump all search that list. first
 * instead searches every view breadth-first, whatever its visibility. Every tap goes through tap,
 * which fails on a disabled view.
 */
package com.jallaza.volgaro.startup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and taps what the activity shows, as a person would. */
final class Screen {
    /**
     * Every search starts here. For an activity this is the window's decor view, so the whole
     * window is searched and not only the content layout.
     */
    private final View root;

    Screen(Activity activity) { this(activity.getWindow().getDecorView()); }

    Screen(View root) { this.root = root; }

    /** The dialog shown last. */
    static Screen dialog() { return new Screen(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()); }

    List<TextView> texts() {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<TextView> out) {
        // A hidden view prunes its whole subtree, so a visible label inside a gone container never
        // counts as shown.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and switches extend TextView, so their captions are found too.
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    boolean shows(String text) {
        // This is a substring match, unlike find, so a short phrase finds a longer status line.
        for (TextView view : texts()) if (view.getText().toString().contains(text)) return true;
        return false;
    }

    TextView find(String text) {
        // This is an exact match, line breaks included, which is why labels such as
        // "Всегда\nвыключен" are passed with their newline. The first match in depth-first order
        // wins.
        for (TextView view : texts()) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("Нет на экране: " + text + " в " + dump());
    }

    /** A disabled control takes no tap, so tapping one fails the test. */
    void click(String text) { tap(find(text), text); }

    private static void tap(View view, String label) {
        if (!view.isEnabled()) throw new AssertionError("Недоступно: " + label);
        // On a CompoundButton, performClick also flips the checked state.
        view.performClick();
    }

    /** Taps the switch in the row that shows this label. */
    void toggle(String label) {
        // Only the direct children of the label's parent are checked, so a switch nested one level
        // deeper is not found.
        View row = (View) find(label).getParent();
        for (View view : all((ViewGroup) row)) if (view instanceof android.widget.CompoundButton) { tap(view, label); return; }
        throw new AssertionError("Нет переключателя: " + label);
    }

    /** The first view of this type, in layout order. */
    <T extends View> T first(Class<T> type) {
        // The queue gives breadth-first order: shallower views come first, and siblings come in
        // child order.
        List<View> queue = new ArrayList<>(List.of(root));
        while (!queue.isEmpty()) {
            View view = queue.remove(0);
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof ViewGroup) queue.addAll(all((ViewGroup) view));
        }
        throw new AssertionError("Нет на экране: " + type.getSimpleName());
    }

    private static List<View> all(ViewGroup group) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(group.getChildAt(i));
        return out;
    }

    String dump() {
        StringBuilder out = new StringBuilder();
        // Empty texts are skipped so that the failure message lists only readable labels, one per
        // line.
        for (TextView view : texts()) if (view.getText().length() > 0) out.append(view.getText()).append('\n');
        return out.toString();
    }
}
