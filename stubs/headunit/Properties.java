// The head unit's property service as the app sees it: the stand-in getprop/setprop scripts in
// stubs/system/bin (installed as /system/bin), and what system_server does for wireless ADB.
package headunit;

import android.app.Application;
import android.database.ContentObserver;
import android.provider.Settings;

import java.io.File;

public final class Properties {
    private Properties() {}

    /** ADB starts switched off; the adb_wifi_enabled setting, written at boot, drives the TLS server, as on Android. */
    public static void install(Application app) {
        new File(System.getenv().getOrDefault("HEADUNIT_PROPS", "/tmp/headunit.props")).delete();
        set("persist.sv.debug.adb_enable", "0");
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 0);
        app.getContentResolver().registerContentObserver(Settings.Global.getUriFor("adb_wifi_enabled"), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean self) {
                        set("persist.adb.tls_server.enable", String.valueOf(Settings.Global.getInt(app.getContentResolver(), "adb_wifi_enabled", 0)));
                    }
                });
    }

    static boolean set(String key, String value) {
        try {
            return new ProcessBuilder("/system/bin/setprop", key, value).start().waitFor() == 0;
        } catch (Exception error) {
            return false;
        }
    }
}
