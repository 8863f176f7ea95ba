package com.jallaza.volgaro.startup.dvr;

/** Фиксированные лимиты объёма записей регистратора в гигабайтах. */
public final class DvrLimits {

    /** Значение по умолчанию. */
    public static final int DEFAULT_GB = 8;

    private static final int[] OPTIONS = {1, 2, 4, 8, 16, 32, 64, 128};

    private DvrLimits() {
    }

    /** Возвращает копию допустимых значений, от меньшего объёма к большему. */
    public static int[] optionsGb() {
        return OPTIONS.clone();
    }

    /** Возвращает разрешённое значение или значение по умолчанию. */
    public static int normalizeGb(long gigabytes) {
        for (int option : OPTIONS) {
            if (gigabytes == option) {
                return option;
            }
        }
        return DEFAULT_GB;
    }

    /** Переводит гигабайтный лимит в двоичные байты IEC. */
    public static long fromGb(long gigabytes) {
        // Normalizes first, so 8 gives 8 * 2^30 = 8589934592 bytes. The long literals keep the
        // product out of int overflow.
        return normalizeGb(gigabytes) * 1024L * 1024L * 1024L;
    }
}
