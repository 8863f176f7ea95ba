/*
 * Holds shared signal constants and conversions: gear codes to letters, power codes to on and off,
 * and sunshade positions to percent and supported targets.
 */
package com.jallaza.volgaro.startup;

public final class Contracts {
    public static final int GLOBAL = 0x80000000, POWER_SIGNAL = 557873631, GEAR_SIGNAL = 557874326;
    public static final int SHADE_SIGNAL = 557873365, SHADE_PA = 561024549, SHADE_FUNCTION = 553845504, SHADE_ZONE = 8;
    public static final int MIRROR_ADJUST_FUNCTION = 554041856, MIRROR_ADJUST_DRIVER = 1, MIRROR_ADJUST_PASSENGER = 4;

    public static String gearName(int gear) { switch (gear) { case 0: return "P"; case 1: return "R"; case 2: return "N"; case 3: return "D"; case 4: return "M"; default: return "—"; } }
    /**
     * Codes in neither on nor off make both methods return false.
     */
    public static boolean on(int power) { return power == 2 || power == 11 || power == 13; }
    public static boolean off(int power) { return power == 0 || power == 1; }
    /**
     * Raw positions 1 to 26 map in steps of 4: 1→0 and 26→100. Anything else throws.
     */
    public static int shadePercent(int raw) { if (raw < 1 || raw > 26) throw new IllegalStateException("Положение шторки неизвестно"); return (raw - 1) * 4; }
    public static final int[] SHADE_TARGETS = {0, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80, 84, 88, 92, 96, 100};
    public static int shadeTarget(int percent) { if (percent < 0 || percent > 100 || percent % 4 != 0) throw new IllegalArgumentException("Некорректная позиция шторки"); return shadeSelection(percent); }
    /**
     * Returns the closest target; on a tie the earlier one wins. For example, 14 gives 12, 6 gives
     * 0, and 8 gives 12.
     */
    public static int shadeSelection(int percent) { if (percent < 0 || percent > 100) throw new IllegalArgumentException("Некорректная позиция шторки"); int nearest = 0; for (int value : SHADE_TARGETS) if (Math.abs(value - percent) < Math.abs(nearest - percent)) nearest = value; return nearest; }
    private Contracts() {}
}
