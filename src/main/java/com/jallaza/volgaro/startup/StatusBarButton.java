/*
 * Keeps one on/off switch in device-protected shared preferences. setEnabled saves the value and
 * then starts LauncherIconsService in the foreground with an "apply_disabled" extra, while
 * disableForUninstall only saves false. A failed save rolls back and throws, so the service is not
 * started.
 */
package com.jallaza.volgaro.startup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

final class StatusBarButton {
    static final String KEY = "launcher.statusbar.button";
    static final String ACTION = "com.jallaza.volgaro.startup.TOGGLE_LAUNCHER_ICONS";

    static boolean enabled(Context context) {
        return prefs(context).getBoolean(KEY, false);
    }

    /**
     * Device-protected storage can be read before the user first unlocks the device, so the switch
     * is readable in direct-boot state.
     */
    private static SharedPreferences prefs(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("startup", Context.MODE_PRIVATE);
    }

    /**
     * Both writers lock the class, so a save and its service start cannot interleave with another
     * save.
     */
    static synchronized void setEnabled(Context context, boolean enabled) {
        save(context, enabled);
        context.startForegroundService(new Intent(context, LauncherIconsService.class)
                .putExtra("apply_disabled", true));
    }

    static synchronized void disableForUninstall(Context context) {
        save(context, false);
    }

    private static void save(Context context, boolean enabled) {
        SharedPreferences preferences = prefs(context);
        // The old value is read first so a failed commit can be undone; commit() writes
        // synchronously and reports failure as false.
        boolean previous = preferences.getBoolean(KEY, false);
        if (!preferences.edit().putBoolean(KEY, enabled).commit()) {
            // Try to restore the previous value before reporting the failure.
            preferences.edit().putBoolean(KEY, previous).commit();
            throw new IllegalStateException("Не удалось сохранить настройку кнопки");
        }
    }
}
