// Plays the head unit's part around the app under Robolectric: installs the system packages and
// services that the app binds (the stand-ins in stubs/), the unit's settings and the platform's
// permission definitions.
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import org.robolectric.util.ReflectionHelpers;

public final class HeadUnit {
    public static final int BOOT = 7;
    private static PermissionInfo[] platform;

    private HeadUnit() {}

    /** A fresh car, its SDK packages and car service, and the boot count. */
    public static Car install(Application app) {
        Car car = Car.reset();
        systemApp(app, "com.ecarx.car");
        systemApp(app, "com.jallaza.mediawidget");
        systemApp(app, "com.jallaza.notification");
        bind(app, new Intent("ecarx.car.IECarXCar"), new ComponentName("com.ecarx.car", "com.ecarx.car.ECarXCarService"), new CarService());
        Settings.Global.putInt(app.getContentResolver(), "boot_count", BOOT);
        // Android 10 and later refuse Wi-Fi switching to apps; the head unit's services may.
        shadowOf(app.getSystemService(WifiManager.class)).setWifiModifiable(false);
        for (PermissionInfo permission : permissions(app)) shadowOf(app.getPackageManager()).addPermissionInfo(permission);
        return car;
    }

    /** The platform's permissions with their protection levels, read from its framework-res.apk (API 29), and Android 11's MANAGE_EXTERNAL_STORAGE. */
    private static synchronized PermissionInfo[] permissions(Application app) {
        if (platform != null) return platform;
        PermissionInfo[] found = app.getPackageManager().getPackageArchiveInfo("/usr/share/android-framework-res/framework-res.apk", PackageManager.GET_PERMISSIONS).permissions;
        PermissionInfo storage = new PermissionInfo();
        storage.name = "android.permission.MANAGE_EXTERNAL_STORAGE";
        storage.packageName = "android";
        storage.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE | PermissionInfo.PROTECTION_FLAG_APPOP | PermissionInfo.PROTECTION_FLAG_PREINSTALLED;
        platform = java.util.Arrays.copyOf(found, found.length + 1);
        platform[found.length] = storage;
        return platform;
    }

    /** The head unit's Build values: Android 11 on 64-bit Arm. */
    public static void build() {
        // Only the static Build fields change, so the shadows Robolectric picks still follow the
        // SDK level its own configuration sets.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a", "armeabi-v7a", "armeabi"});
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "DHU");
    }

    /** A system app whose code path does not exist; its classes come from the class path. */
    public static PackageInfo systemApp(Application app, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.sourceDir = "/system/app/" + name + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** bindService on this intent, with or without its component, connects to the binder at once. */
    public static void bind(Application app, Intent intent, ComponentName component, IBinder binder) {
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent).setComponent(component), component, binder);
    }
}
