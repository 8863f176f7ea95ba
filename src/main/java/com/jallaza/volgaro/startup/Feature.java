/*
 * Describes each configurable vehicle function by a title, two integer identifiers and three
 * parallel arrays. The arrays hold the display labels, the values those labels stand for, and the
 * raw numbers that decode maps onto those values. decode turns a raw number into a value, index
 * finds that value's position, and label uses the position to pick the display text. The three
 * arrays must therefore stay the same length and in matching order.
 */
package com.jallaza.volgaro.startup;

/** Доступная система, техническое имя property и названия дискретных состояний. */
public enum Feature {
    SPEED("Напоминание об изменении ограничения скорости", 671482112, 561024851),
    SPEED_MODE("Предупреждение о превышении скорости", 671482368, 561024852,
            new String[]{"Без предупреждения", "Только мигание", "Мигание и звук"},
            new int[]{671482369, 671482370, 671482371}, new int[]{1, 2, 3}),
    LKA("LKA · удержание в полосе", 537329920, 561024866),
    LDW("LDW · предупреждение о выезде из полосы", 537330944, 561024868,
            new String[]{"Без сигнала", "Звук", "Вибрация руля"},
            new int[]{0, 537330945, 537330946}, new int[]{0, 1, 2}),
    ELKA("ELKA · экстренное удержание в полосе", 537331200, 561024869),
    AEB("AEB · экстренное торможение", 537333248, 561024859),
    FCW("FCW · предупреждение о столкновении спереди", 537788928, 561024860,
            new String[]{"Без сигнала", "Заранее", "Стандартно", "Позже"},
            new int[]{0, 537788931, 537788930, 537788929}, new int[]{1, 4, 3, 2}),
    RCW("RCW · предупреждение о наезде сзади", 537333760, 561024863),
    HDC("HDC · помощь на спуске", 537265408, 561024102),
    MIRROR_TILT("Зеркала · наклон при движении задним ходом", 537461504, 561024101,
            new String[]{"Выключен", "Водительское зеркало", "Пассажирское зеркало", "Оба зеркала"},
            new int[]{0, 537461505, 537461506, 537461507}, new int[]{0, 1, 2, 3}),
    MIRROR_FOLD("Зеркала · складывание при запирании", 537461248, 561024100);

    public final String title;
    public final int function;
    public final int pa;
    public final String[] labels;
    public final int[] values;
    /**
     * raw[i] decodes to values[i], which label shows as labels[i]; for example FCW raw 4 decodes
     * to the value at position 1, shown as "Заранее".
     */
    private final int[] raw;

    Feature(String title, int function, int pa) {
        // Two-state default where raw and value are both 0 or 1, so decode returns these two
        // numbers unchanged.
        this(title, function, pa, new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, new int[]{0, 1});
    }

    Feature(String title, int function, int pa, String[] labels, int[] values, int[] raw) {
        this.title = title;
        this.function = function;
        this.pa = pa;
        this.labels = labels;
        this.values = values;
        this.raw = raw;
    }

    public int decode(int value) {
        for (int index = 0; index < raw.length; index++) {
            if (raw[index] == value) return values[index];
        }
        // Для SPEED_MODE сырое значение 0 допустимо и отображается как 0.
        if (this == SPEED_MODE && value == 0) return 0;
        // Any other raw number is an error rather than a fallback; for example FCW with raw 0
        // throws, because its raw array holds only 1 to 4.
        throw new IllegalStateException("Неизвестное состояние: " + title + " (" + value + ")");
    }

    public int index(int value) {
        for (int index = 0; index < values.length; index++) {
            // The first match wins, so values are expected to be unique; -1 means the value is not
            // one of this feature's states.
            if (values[index] == value) return index;
        }
        return -1;
    }

    public String label(int value) {
        int index = index(value);
        // A value outside the table shows as "Не менять"; for SPEED_MODE, decode(0) returns 0,
        // which is not in values, so its label is "Не менять".
        return index < 0 ? "Не менять" : labels[index];
    }
}
