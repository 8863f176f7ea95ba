package com.jallaza.volgaro.startup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads check in-memory live status first, then persisted values under the same key.
 */
public final class Preferences implements RestoreEngine.Store {
    /* Live operation status is kept in memory only; it does not survive process death. */
    private static final Map<String, String> liveStatus = new ConcurrentHashMap<>();
    private final SharedPreferences prefs;

    /**
     * @param context used to reach the app's device-protected storage.
     */
    public Preferences(Context context) {
        // Device-protected storage stays readable before the user unlocks the device.
        prefs = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("startup", Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key, String fallback) {
        // A live status shadows any stored value under the same key.
        String live = liveStatus.get(key);
        if (live != null) return live;
        /* The climate status is never read back from persisted storage. */
        if (key.equals("status.climate")) return fallback;
        return prefs.getString(key, fallback);
    }

    @Override
    public void status(String key, String value) { liveStatus.put(key, value); }

    @Override
    public synchronized void save(Map<String, String> values) {
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Clearing the live entry first makes the comparison below see the stored value.
            liveStatus.remove(entry.getKey());
            /* A value that is already stored is not written again. */
            if (!entry.getValue().equals(get(entry.getKey(), null))) {
                editor.putString(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        /* A save exists to persist; if commit() fails the value did not survive. */
        if (changed && !editor.commit()) throw new IllegalStateException("Не удалось сохранить настройки");
    }

    /**
     * This bypasses save() and live status and writes the key directly.
     */
    boolean initializeLauncherIconsDefault(boolean eligible) {
        return LauncherIconsDefaults.initialize(new LauncherIconsDefaults.Store() {
            @Override
            public String read() { return prefs.getString("launcher.icons.enabled", null); }
            @Override
            public boolean write(String value) {
                return prefs.edit().putString("launcher.icons.enabled", value).commit();
            }
            @Override
            public void clearFailedDefault() {
                prefs.edit().remove("launcher.icons.enabled").commit();
            }
        }, eligible);
    }

    public boolean enabled() {
        // A missing key means enabled.
        return "true".equals(get("enabled", "true"));
    }

    public ClimateConfig climate() { return ClimateConfig.load(this); }

    public PassengerDisplayMode passengerDisplayMode() {
        return PassengerDisplayMode.from(get("passenger.display.mode",
                PassengerDisplayMode.NONE.name()));
    }

    public void setPassengerDisplayMode(PassengerDisplayMode mode) {
        save(Map.of("passenger.display.mode", mode.name()));
    }

    /**
     * Background work is needed if any feature, automatic recording or the passenger display mode
     * is active.
     */
    public boolean backgroundEnabled() {
        return enabled() || climate().enabled || ClimateEngine.owns(this)
                || "true".equals(get("dvr.enabled", "false"))
                || (PassengerDisplayMode.supportedDevice()
                        && passengerDisplayMode() != PassengerDisplayMode.NONE);
    }

    /**
     * Each call bumps the generation by one. For example, a missing value counts as 0 and is
     * stored as 1, and a stored 4 becomes 5.
     */
    public void setClimateEnabled(boolean enabled) {
        liveStatus.remove("status.climate");
        save(Map.of("climate.enabled", enabled + "",
                "climate.generation",
                (number("climate.generation", 0L) + 1L) + ""));
    }

    public RestoreEngine.Config config() {
        RestoreEngine.Config config = new RestoreEngine.Config();
        config.shade = "true".equals(get("shade.enabled", "false"));
        for (Feature feature : Feature.values()) {
            int value = (int) number("config." + feature, -1L);
            /* Only values the feature knows are kept as targets. */
            if (feature.index(value) >= 0) config.targets.put(feature, value);
        }
        return config;
    }
}
