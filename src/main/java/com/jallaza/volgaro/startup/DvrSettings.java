/*
 * Typed accessors over a Preferences store for DVR settings: the auto-recording flag, a storage
 * limit normalised by DvrLimits on both read and write, the chosen tree URI and label, and camera
 * ids kept as a JSON array. Related keys are written together through a single save call with a
 * map.
 */
package com.jallaza.volgaro.startup;

import android.content.Context;
import android.provider.Settings;

import com.jallaza.volgaro.startup.dvr.DvrLimits;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;

final class DvrSettings {
    final Preferences prefs;

    DvrSettings(Context context) {
        prefs = new Preferences(context);
    }

    /**
     * Only the exact string "true" enables it; a missing key means off.
     */
    boolean automatic() { return "true".equals(prefs.get("dvr.enabled", "false")); }

    int limitGb() { return DvrLimits.normalizeGb(prefs.number("dvr.limitGb", DvrLimits.DEFAULT_GB)); }

    void limitGb(int value) { prefs.set("dvr.limitGb", String.valueOf(DvrLimits.normalizeGb(value))); }

    String tree() { return prefs.get("dvr.tree", ""); }

    String location() {
        return tree().isEmpty() ? "Память ГУ" : prefs.get("dvr.location", "Выбранная папка");
    }

    String[] cameras() {
        try {
            JSONArray array = new JSONArray(prefs.get("dvr.cameras", "[]"));
            String[] ids = new String[array.length()];
            for (int i = 0; i < ids.length; i++) ids[i] = array.getString(i);
            return ids;
        } catch (Exception error) {
            return new String[0];
        }
    }

    void cameras(String[] ids) { prefs.set("dvr.cameras", new JSONArray(Arrays.asList(ids)).toString()); }

    void destination(String uri, String label) {
        prefs.save(Map.of("dvr.tree", uri, "dvr.location", label));
    }

    void automatic(boolean on) {
        // Any change of the flag also resets dvr.attempted to "false".
        prefs.save(Map.of("dvr.enabled", String.valueOf(on), "dvr.attempted", "false"));
    }

    void suppress(Context context) {
        prefs.save(Map.of("dvr.attempted", "true", "dvr.boot", String.valueOf(boot(context))));
    }

    static int boot(Context context) {
        // Reads the global boot_count setting, returning -1 if it is absent.
        return Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
    }
}
