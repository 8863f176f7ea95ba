/*
 * Keeps the launcher-icons switch as a string in device-protected preferences, which can be read
 * before unlock. It sends the show or default request to launcher service id 13 through
 * WifiRadioCommand.call. The static storage methods are synchronized on the class, so reads and
 * writes from different threads do not interleave. sync builds its request from this switch and
 * the AQS button state, and turns any reply other than "ok" into an exception.
 */
package com.jallaza.volgaro.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Shows third-party apps in the stock launcher's list and dock chooser through the OneOS API
 * launcher service, and this app family's widgets per the AQS button. The launcher drops the
 * override about two minutes after the last sync.
 */
final class LauncherIcons {
    static final int LAUNCHER = 13;
    static final String SERVICE = "com.jallaza.lib.oneosapi.launcher.ILauncherService";
    private static final String KEY = "launcher.icons.enabled";
    private final Context context;

    LauncherIcons(Context context) { this.context = context.getApplicationContext(); }

    static boolean supported() {
        return LauncherIconsDefaults.supported(Build.VERSION.SDK_INT, Build.MODEL, Build.SUPPORTED_ABIS);
    }

    private static SharedPreferences prefs(Context context) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences("startup", Context.MODE_PRIVATE);
    }

    static synchronized boolean enabled(Context context) {
        // An unset value, or anything other than "true", reads as off.
        return "true".equals(prefs(context).getString(KEY, null));
    }

    static synchronized void setEnabled(Context context, boolean enabled) {
        // commit writes synchronously, so a failed write surfaces here as an exception instead of
        // being lost silently.
        if (!prefs(context).edit().putString(KEY, String.valueOf(enabled)).commit())
            throw new IllegalStateException("Не удалось сохранить настройку показа приложений");
    }

    static synchronized boolean initializeIfUnset(Context context) {
        return new Preferences(context).initializeLauncherIconsDefault(supported());
    }

    /** An unset switch starts on for a supported unit. */
    static synchronized boolean shouldStart(Context context) {
        String stored = prefs(context).getString(KEY, null);
        // With nothing stored, an Android 11 arm64 unit gives true. A stored "false" gives false
        // on any unit.
        return stored == null ? supported() : "true".equals(stored);
    }

    /** With AQS control on, the widgets follow the apps; without it they stay visible. */
    String sync(boolean enabled) throws Exception {
        // Thread.interrupted clears the flag as it checks it, so a cancelled sync stops before any
        // bind happens.
        if (Thread.interrupted()) throw new InterruptedException();
        // Widgets show whenever apps show, or whenever the AQS button is off. Only apps off with
        // AQS on hides them.
        boolean widgets = enabled || !StatusBarButton.enabled(context);
        String reply = WifiRadioCommand.call(context, LAUNCHER, SERVICE, "apps", enabled ? "show" : "default",
                "widgets", widgets ? "show" : "hide", "owner", context.getPackageName());
        if (!"ok".equals(reply)) throw new IllegalStateException("Лаунчер отклонил запрос: " + reply);
        // For example, apps off with AQS on yields the default-filtering text plus the
        // hidden-widgets note.
        return (enabled ? "Приложения в списке и доке" : "Штатная фильтрация") + (widgets ? "" : " · виджеты скрыты") + " · готово";
    }
}
