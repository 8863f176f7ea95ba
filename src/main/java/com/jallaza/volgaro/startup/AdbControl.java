/*
 * Reads and switches the head unit's ADB property through injected Properties and Network
 * callbacks, so this logic runs without the device. enabled maps "1" and "0" to a Boolean and any
 * other value to null, meaning unknown. usbAndWifi writes the property first and opens the network
 * only when enabling.
 */
package com.jallaza.volgaro.startup;

/** The head unit's own ADB switch, an OEM system property. */
final class AdbControl {
    static final String PROPERTY = "persist.sv.debug.adb_enable";

    interface Properties {
        String get(String key) throws Exception;
        void set(String key, String value) throws Exception;
    }

    interface Network {
        void open() throws Exception;
    }

    private AdbControl() {}

    static Boolean enabled(String value) {
        return "1".equals(value) ? Boolean.TRUE : "0".equals(value) ? Boolean.FALSE : null;
    }

    static int tlsPort(String value) {
        try {
            int port = Integer.parseInt(value == null ? "" : value.trim());
            // Unparsable or out-of-range text gives 0. For example, " 5555 " gives 5555, while
            // "70000", "0" and null all give 0.
            return port > 0 && port <= 65535 ? port : 0;
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /** Switches USB ADB, and when enabling also opens ADB over the network. */
    static void usbAndWifi(Properties properties, Network network, boolean enabled) throws Exception {
        // A failing set throws before open is tried, so network ADB is never opened while the
        // property write has failed.
        properties.set(PROPERTY, enabled ? "1" : "0");
        if (enabled) network.open();
    }
}
