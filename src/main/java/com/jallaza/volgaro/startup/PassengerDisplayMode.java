/*
 * Three saved passenger-screen modes. from turns stored text back into a mode, giving NONE for
 * null or unknown text. target gives the screen value that an active mode sets: 1 for off and 0
 * for on.
 */
package com.jallaza.volgaro.startup;

import android.os.Build;

/** Persisted commands for the head-unit copilot screen. */
enum PassengerDisplayMode {
    NONE, ALWAYS_OFF, ALWAYS_ON;

    static PassengerDisplayMode from(String value) {
        if ("ALWAYS_OFF".equals(value)) return ALWAYS_OFF;
        if ("ALWAYS_ON".equals(value)) return ALWAYS_ON;
        return NONE;
    }

    static boolean supportedDevice() {
        return LauncherIconsDefaults.supported(Build.VERSION.SDK_INT, Build.MODEL,
                Build.SUPPORTED_ABIS);
    }

    int target() {
        if (this == ALWAYS_OFF) return 1;
        if (this == ALWAYS_ON) return 0;
        throw new IllegalStateException("Режим не меняет экран");
    }
}
