/*
 * Collects the sizing, fonts, colors and widget factories shared by the screens and by
 * GeelyDialog. A single scale factor, fixed at construction from the display size, feeds px, which
 * every factory uses for text sizes, padding, radii and spacing. The palette colors are likewise
 * read once in the constructor. The factories return configured views not yet attached to a
 * parent, and the caller adds them to its own layouts. The inner Choice and Toggle classes use
 * this instance's context, fonts and colors, so they can only be created through a GeelyUi.
 */
package com.jallaza.volgaro.startup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/** Общий язык экрана: масштаб, шрифты, палитра, крупные контролы и доступность. */
final class GeelyUi {
    final Context context;
    final float scale;
    final Typeface regular;
    final Typeface medium;
    final int background;
    final int surface;
    final int text;
    final int secondary;
    final int accent;
    final int segment;
    final int selected;
    final int divider;

    GeelyUi(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scale is relative to a 1920 by 720 reference, limited by the tighter dimension and never
        // below 0.5. For example 1280 by 720 gives min(0.667, 1) = 0.667, and 640 by 480 gives
        // 0.333, which is raised to 0.5.
        scale = Math.max(0.5f, Math.min(metrics.widthPixels / 1920f, metrics.heightPixels / 720f));
        regular = context.getResources().getFont(R.font.alibaba_puhuiti_regular);
        medium = context.getResources().getFont(R.font.alibaba_puhuiti_medium);
        background = color(R.color.geely_background);
        surface = color(R.color.geely_surface);
        text = color(R.color.geely_text);
        secondary = color(R.color.geely_secondary);
        accent = color(R.color.geely_accent);
        segment = color(R.color.geely_segment);
        selected = color(R.color.geely_selected);
        divider = color(R.color.geely_divider);
    }

    int color(int id) {
        return context.getColor(id);
    }

    int px(float size) {
        // Rounded to whole pixels, so px(28) at scale 0.667 is 19.
        return Math.round(size * scale);
    }

    /** Размер масштабируется под экран и под системный размер шрифта. */
    TextView text(String value, int sizePt, boolean bold, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                px(sizePt) * context.getResources().getConfiguration().fontScale);
        view.setTypeface(bold ? medium : regular);
        view.setIncludeFontPadding(false);
        // Adds px(4) of extra spacing between lines and keeps the multiplier at 1.
        view.setLineSpacing(px(4), 1);
        return view;
    }

    TextView button(String title) {
        TextView button = text(title, 28, true, text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(px(16), px(10), px(16), px(10));
        button.setMinHeight(px(64));
        button.setBackground(ripple(segment, 14));
        button.setFocusable(true);
        button.setClickable(true);
        return button;
    }

    TextView primaryButton(String title) {
        TextView button = button(title);
        button.setTextColor(Color.WHITE);
        // Same size and padding as button; only the text color and fill change.
        button.setBackground(ripple(color(R.color.geely_switch_on), 14));
        return button;
    }

    TextView secondaryButton(String title) {
        TextView button = button(title);
        button.setTextColor(accent);
        button.setBackground(ripple(Color.TRANSPARENT, 14));
        return button;
    }

    GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(px(radiusDp));
        return shape;
    }

    RippleDrawable ripple(int color, int radiusDp) {
        // The white mask has the same rounded shape, so the touch ripple stays inside the rounded
        // corners instead of filling the view's rectangle.
        return new RippleDrawable(ColorStateList.valueOf(0x227F8FA8), shape(color, radiusDp), shape(Color.WHITE, radiusDp));
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    ScrollView scroll(View child) {
        ScrollView scroll = new ScrollView(context);
        // Содержимое не растягивается на высоту окна и открывается с начала.
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(child);
        return scroll;
    }

    void gap(LinearLayout parent, int heightDp) {
        View gap = new View(context);
        // A fixed spacer one pixel wide and px(heightDp) tall, meant to add vertical space inside
        // a vertical LinearLayout.
        parent.addView(gap, new LinearLayout.LayoutParams(1, px(heightDp)));
    }

    void divider(LinearLayout parent) {
        View divider = new View(context);
        divider.setBackgroundColor(this.divider);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                Math.max(1, px(1)));
        params.topMargin = px(22);
        params.bottomMargin = px(22);
        parent.addView(divider, params);
    }

    /** Ползунок затемнения с явно заданными дорожкой, заливкой и бегунком. */
    SeekBar shadeSlider() {
        SeekBar slider = new SeekBar(context);
        slider.setMax(100);
        // Each key press moves 4 of 100, so 25 presses cross the whole range.
        slider.setKeyProgressIncrement(4);
        slider.setSplitTrack(false);
        slider.setPadding(px(20), 0, px(20), 0);
        ClipDrawable progress = new ClipDrawable(shape(color(R.color.geely_switch_on), 4),
                Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable track = new LayerDrawable(new Drawable[]{shape(segment, 4), progress});
        // These ids let SeekBar find the background and progress layers. The ClipDrawable on the
        // progress layer is then revealed from the start edge in proportion to the progress.
        track.setId(0, android.R.id.background);
        track.setId(1, android.R.id.progress);
        for (int layer = 0; layer < 2; layer++) {
            // Both layers are 8 units tall and vertically centered, so the track stays thinner
            // than the 36-unit thumb.
            track.setLayerHeight(layer, px(8));
            track.setLayerGravity(layer, Gravity.CENTER_VERTICAL);
        }
        slider.setProgressDrawable(track);
        GradientDrawable thumb = shape(Color.WHITE, 20);
        // A 36-unit square with a 20-unit corner radius draws as a circle, outlined by a 3-unit
        // ring.
        thumb.setSize(px(36), px(36));
        thumb.setStroke(px(3), color(R.color.geely_switch_on));
        slider.setThumb(thumb);
        return slider;
    }

    /** Текстовая плитка выбора: обычная, карточкой или с заливкой. */
    final class Choice extends TextView {
        private boolean card;
        private boolean filled;

        Choice(String title, String description) {
            super(context);
            setText(title);
            setContentDescription(description);
            setTypeface(regular);
            setIncludeFontPadding(false);
            setGravity(Gravity.CENTER);
            // Одна строка; длинные названия автоматически уменьшаются до 22.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(26));
            setPadding(px(7), px(6), px(7), px(6));
            setMinHeight(px(64));
            setFocusable(true);
            setClickable(true);
            setMaxLines(1);
            // Auto-sizing between px(22) and px(26) in 1-pixel steps overrides the size set above;
            // unlike text() and cardStyle, the system font scale is not applied here.
            setAutoSizeTextTypeUniformWithConfiguration(px(22), px(26), 1, TypedValue.COMPLEX_UNIT_PX);
        }

        void cardStyle() {
            card = true;
            // Card tiles wrap onto as many lines as needed, at a fixed size that does follow the
            // system font scale.
            setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_NONE);
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(25) *
                    context.getResources().getConfiguration().fontScale);
            setMinHeight(px(68));
            setPadding(px(12), px(12), px(12), px(12));
        }

        void filledStyle() {
            filled = true;
            setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_NONE);
            // Fixed px(24) with no font scale, and still limited to one line by the constructor.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(24));
        }

        void select(boolean value) {
            setSelected(value);
            // Card and filled tiles show white text when selected and plain tiles switch to the
            // accent color; unselected tiles use the normal text color.
            setTextColor(card || filled ? (value ? Color.WHITE : text) : (value ? accent : text));
            setTypeface(value ? medium : regular);
            // card is checked first, so a tile with both styles takes the card colors. Selected
            // card and filled tiles use the switch-on color, and selected plain tiles use the
            // selected palette color. Unselected tiles fall back to surface, segment or
            // transparent.
            setBackground(ripple(card ? (value ? color(R.color.geely_switch_on) : surface) :
                    filled ? (value ? color(R.color.geely_switch_on) : segment) :
                         (value ? selected : Color.TRANSPARENT), 12));
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reported to accessibility as a checkable radio button whose checked state mirrors
            // the selected state set by select.
            info.setClassName("android.widget.RadioButton");
            info.setCheckable(true);
            info.setChecked(isSelected());
        }
    }

    /** Простой переключатель, рисуемый на Canvas. */
    final class Toggle extends CompoundButton {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Toggle(String description, boolean checked) {
            super(context);
            // Removes the default check mark so that only onDraw paints the control.
            setButtonDrawable(null);
            setBackgroundColor(Color.TRANSPARENT);
            setContentDescription(description);
            setChecked(checked);
            setFocusable(true);
            setClickable(true);
            setMinHeight(px(64));
            setMinWidth(px(104));
        }

        @Override
        protected void onMeasure(int width, int height) {
            // Ignores the parent's measure specs and always takes 104 by 64 units, the same as the
            // minimum sizes.
            setMeasuredDimension(px(104), px(64));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Centers an 80 by 40 track in the view; at scale 1 with the 104 by 64 size, left and
            // top are both 12.
            float left = (getWidth() - px(80)) / 2f;
            float top = (getHeight() - px(40)) / 2f;
            paint.setColor(color(isChecked() ? R.color.geely_switch_on : R.color.geely_switch_off));
            canvas.drawRoundRect(left, top, left + px(80), top + px(40),
                    px(20), px(20), paint);
            paint.setColor(Color.WHITE);
            // A knob of radius 17, centered 20 units from the left or right end, leaves a 3-unit
            // band of track around it.
            canvas.drawCircle(left + px(isChecked() ? 60 : 20), top + px(20), px(17), paint);
        }

        @Override
        public void setChecked(boolean checked) {
            super.setChecked(checked);
            // Redraws so the knob also moves when the state is changed in code, not only when the
            // user clicks.
            invalidate();
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return "android.widget.Switch";
        }
    }
}
