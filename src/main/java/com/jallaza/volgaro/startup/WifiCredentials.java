/*
 * Classifies Wi-Fi scan capability strings into open, PSK or unsupported, and turns a user
 * password into the PSK value a network config expects.
 */
package com.jallaza.volgaro.startup;

import java.nio.charset.StandardCharsets;

final class WifiCredentials {
    enum Security { OPEN, PSK, UNSUPPORTED }

    static Security security(String capabilities) {
        if (capabilities == null) return Security.UNSUPPORTED;
        // EAP and WEP are tested before PSK, and PSK before SAE, so a mixed "[WPA2-PSK][SAE]"
        // network counts as PSK.
        if (capabilities.contains("EAP") || capabilities.contains("WEP")) return Security.UNSUPPORTED;
        if (capabilities.contains("PSK")) return Security.PSK;
        if (capabilities.contains("SAE") || capabilities.contains("OWE") || capabilities.contains("WAPI"))
            return Security.UNSUPPORTED;
        // WPA or RSN without PSK is unsupported, and only a string with no known marker counts as
        // open.
        if (capabilities.contains("WPA") || capabilities.contains("RSN")) return Security.UNSUPPORTED;
        return Security.OPEN;
    }

    static String quoted(String value) {
        // Backslashes are escaped first so the ones added for quotes are not doubled.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static boolean validPassword(String value) {
        if (value.matches("[0-9a-fA-F]{64}")) return true;
        int bytes = value.getBytes(StandardCharsets.UTF_8).length;
        // Counts UTF-8 bytes but tests UTF-16 chars, so non-ASCII is allowed and only control
        // chars and DEL are rejected.
        return bytes >= 8 && bytes <= 63 && value.chars().allMatch(c -> c >= 32 && c != 127);
    }

    static String psk(String value) {
        if (!validPassword(value)) throw new IllegalArgumentException("Пароль: от 8 до 63 байт");
        return value.matches("[0-9a-fA-F]{64}") ? value : quoted(value);
    }
}
