/*
 * Decides the launcher-icons default and which unit is supported. It works on a Store interface
 * and on plain values, so both rules can be checked without a device.
 */
package com.jallaza.volgaro.startup;

import java.util.Arrays;

/**
 * The default of the launcher-icons switch and the head unit it is made for.
 */
public final class LauncherIconsDefaults {
    interface Store {
        String read();
        boolean write(String value);
        void clearFailedDefault();
    }

    private LauncherIconsDefaults() {
    }

    /**
     * A stored value always wins; otherwise only an eligible unit gets "true", and a failed write
     * is cleared before throwing.
     */
    static boolean initialize(Store store, boolean eligible) {
        String stored = store.read();
        if (stored != null) return "true".equals(stored);
        if (!eligible) return false;
        // clearFailedDefault runs before the exception, so the store is asked to drop the failed
        // value before the caller learns of the failure.
        if (!store.write("true")) {
            store.clearFailedDefault();
            throw new IllegalStateException("Не удалось сохранить настройки");
        }
        return true;
    }

    /**
     * Android 11 on 64-bit Arm.
     */
    static boolean supported(int sdk, String model, String[] abis) {
        // The model parameter is not checked. Any sdk 30 unit whose ABI list contains "arm64-v8a"
        // passes, and a null list fails.
        return sdk == 30 && abis != null && Arrays.asList(abis).contains("arm64-v8a");
    }
}
