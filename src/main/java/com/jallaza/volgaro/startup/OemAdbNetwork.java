/*
 * Opens network ADB by sending the words "adb_network" and "open" through the command service. Any
 * reply other than "ok" throws.
 */
package com.jallaza.volgaro.startup;

import android.content.Context;

/** Network ADB on the head unit, opened through the OneOS API command service. */
final class OemAdbNetwork {
    private OemAdbNetwork() {}

    static void open(Context context) throws Exception {
        WifiRadioCommand.command(context, "adb_network", "open");
    }
}
