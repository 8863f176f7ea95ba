/*
 * Builds the colon-separated list of enabled accessibility services with the notch service added.
 * If the service is already listed in either its full or its shortened component form, the input
 * comes back unchanged.
 */
package com.jallaza.volgaro.startup;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** The enabled accessibility services list, with the notch service in it. */
final class AccessServices {
    private static final String PACKAGE = "com.jallaza.volgaro.startup";
    private static final String LONG = PACKAGE + "/" + PACKAGE + ".notch.CarPlayNotchService";
    private static final String SHORT = PACKAGE + "/.notch.CarPlayNotchService";

    private AccessServices() {}

    static String withNotch(String current) {
        List<String> services = new ArrayList<>();
        // Empty entries are dropped, so a null or empty input yields just the long form, and
        // "a::b" is rebuilt as "a:b:" plus the long form.
        if (current != null) for (String value : current.split(":")) if (!value.isEmpty()) services.add(value);
        // Either spelling counts as present, and then the caller's string is returned exactly as
        // it was given.
        if (services.contains(LONG) || services.contains(SHORT)) return current;
        services.add(LONG);
        return TextUtils.join(":", services);
    }
}
