/*
 * Records whether each of two voice packages is installed. detect takes any Packages lookup, so it
 * can run without PackageManager, and read supplies one backed by PackageManager.
 */
package com.jallaza.volgaro.startup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

final class VoiceApps {
    final boolean standard;
    final boolean lab;

    private VoiceApps(boolean standard, boolean lab) {
        this.standard = standard;
        this.lab = lab;
    }

    static VoiceApps read(Context context) {
        PackageManager packages = context.getPackageManager();
        return detect(packageName -> installed(packages, packageName));
    }

    static VoiceApps detect(Packages packages) {
        return new VoiceApps(
                packages.installed("ru.example.volgaro.voice"),
                packages.installed("ru.example.volgaro.voice.zipformerlab"));
    }

    boolean any() {
        return standard || lab;
    }

    /**
     * Reports only the chosen variant. With useLab true and only the standard package installed,
     * it returns false.
     */
    boolean selected(boolean useLab) {
        return useLab ? lab : standard;
    }

    static boolean isVoicePackage(String packageName) {
        return "ru.example.volgaro.voice".equals(packageName)
                || "ru.example.volgaro.voice.zipformerlab".equals(packageName);
    }

    /**
     * A package counts only if its FLAG_INSTALLED bit is set. An unknown name or any runtime error
     * from the lookup counts as not installed.
     */
    private static boolean installed(PackageManager packages, String name) {
        try {
            return (packages.getApplicationInfo(name, 0).flags
                    & ApplicationInfo.FLAG_INSTALLED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Lookup for whether a package is installed, taken by detect.
     */
    interface Packages {
        boolean installed(String packageName);
    }
}
