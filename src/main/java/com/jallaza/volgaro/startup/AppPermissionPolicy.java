/*
 * Checks package and permission names before they become command words sent to the head unit. It
 * also maps the permissions Android grants through app-ops to their op names, so the caller can
 * pick between a runtime grant and an app-op grant.
 */
package com.jallaza.volgaro.startup;

import android.app.AppOpsManager;
import android.Manifest;

/** What may be passed on to the head unit when granting another app's permissions. */
final class AppPermissionPolicy {
    private AppPermissionPolicy() {}

    /** A package or permission name: dotted identifiers, nothing a command could split on. */
    static boolean name(String value) {
        // A valid name needs at least two dot-separated parts, each starting with a letter.
        // "com.app" passes; "app", "a..b", "a.b c" and null fail, so no spaces or other separators
        // can reach the command.
        return value != null && value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    /** The app-op behind a permission that is granted as an app-op, else null. */
    static String appOp(String permission) {
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) return AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW;
        if (Manifest.permission.WRITE_SETTINGS.equals(permission)) return AppOpsManager.OPSTR_WRITE_SETTINGS;
        if ("android.permission.REQUEST_INSTALL_PACKAGES".equals(permission)) return "android:request_install_packages";
        if ("android.permission.PACKAGE_USAGE_STATS".equals(permission)) return AppOpsManager.OPSTR_GET_USAGE_STATS;
        if ("android.permission.MANAGE_EXTERNAL_STORAGE".equals(permission)) return "android:manage_external_storage";
        // Any permission not listed here is treated as a runtime permission and gets null.
        return null;
    }
}
