/*
 * Opens the notch settings file and turns its three flags into a NotchConfig. Callers fetch the
 * shared store first and pass it to read.
 */
package com.jallaza.volgaro.startup.notch;

import android.content.Context;
import android.content.SharedPreferences;

/** The notch settings, in a file of their own so the service reloads only on their change. */
public final class NotchPreferences {
    private NotchPreferences() {}

    /** The application context's file, so the page and the service share one object. */
    public static SharedPreferences store(Context context) {
        // The file lives in device-protected storage, so it can be read before the user unlocks.
        return context.getApplicationContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("notch", Context.MODE_PRIVATE);
    }

    public static NotchConfig read(SharedPreferences prefs) {
        // A key that was never written reads as true, so every feature starts switched on.
        return new NotchConfig(prefs.getBoolean("enabled", true), prefs.getBoolean("fuel", true),
                prefs.getBoolean("wifi", true));
    }
}
