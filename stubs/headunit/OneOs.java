// Stand-in for the OneOS API system app (com.jallaza.service.oneosapi; another app, not rebuilt):
// its service manager hands out the status-bar service (records the panels it is asked to open),
// the command service (does the work on the Robolectric device, or answers "rejected") and the
// stock launcher's service (keeps which apps and widgets are shown, and lets that lapse).
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowWifiInfo;

public final class OneOs extends Binder {
    public static final String PACKAGE = "com.jallaza.service.oneosapi";
    public static final long LAUNCHER_OVERRIDE_MS = 120_000;
    public final List<String> panels = new ArrayList<>(), commands = new ArrayList<>();
    /** Permissions the head unit will not grant. */
    public final Set<String> refused = new HashSet<>();
    public String launcherOwner;
    public boolean appsShown, widgetsShown = true;
    private long launcherSyncedAt;
    private final Application app;
    private final Binder statusBar = service("com.jallaza.lib.oneosapi.systemui.IStatusBarService", data -> {
        panels.add(data.readString());
        return null;
    });
    private final Binder command = service("com.jallaza.lib.oneosapi.command.ICommandService", data -> command(data.createStringArray()));
    private final Binder launcher = service("com.jallaza.lib.oneosapi.launcher.ILauncherService", data -> launcher(data.createStringArray()));

    public static OneOs install(Application app) {
        HeadUnit.systemApp(app, PACKAGE);
        OneOs oneOs = new OneOs(app);
        HeadUnit.bind(app, new Intent(), new ComponentName(PACKAGE, PACKAGE + ".OneOSApiService"), oneOs);
        return oneOs;
    }

    private OneOs(Application app) {
        this.app = app;
        attachInterface(null, "com.jallaza.lib.oneosapi.IServiceManager");
    }

    private interface Call { String run(Parcel data) throws Exception; }

    /** A service whose first call takes the request and answers with a status word, if any. */
    private static Binder service(String descriptor, Call call) {
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (code != FIRST_CALL_TRANSACTION) return false;
                data.enforceInterface(descriptor);
                try {
                    String word = call.run(data);
                    reply.writeNoException();
                    if (word != null) reply.writeString(word);
                } catch (Exception error) {
                    reply.writeException(error instanceof RuntimeException ? (RuntimeException) error : new IllegalStateException(error));
                }
                return true;
            }
        };
        binder.attachInterface(null, descriptor);
        return binder;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != FIRST_CALL_TRANSACTION + 1) return false;
        data.enforceInterface("com.jallaza.lib.oneosapi.IServiceManager");
        int id = data.readInt();
        reply.writeNoException();
        reply.writeStrongBinder(id == 11 ? statusBar : id == 12 ? command : id == 13 ? launcher : null);
        return true;
    }

    private String command(String[] words) throws Exception {
        commands.add(String.join(" ", words));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        switch (words[0]) {
            case "wifi": {
                shadowOf(wifi).setWifiModifiable(true);
                boolean done = wifi.setWifiEnabled("on".equals(words[1]));
                shadowOf(wifi).setWifiModifiable(false);
                return done ? "ok" : "rejected";
            }
            case "wifi_connect":
                return wifi.isWifiEnabled() && connect(words[1]) ? "ok" : "wifi_off";
            case "grant":
            case "appop":
                return grant(words[1], words[2], words[0].equals("appop"));
            case "adb_network":
                return Properties.set("persist.adb.tls_server.enable", "1") ? "ok" : "rejected";
            default:
                return "unknown";
        }
    }

    /** The unit joins the network and gets an address from it. */
    public boolean connect(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("192.168.8.24"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        return true;
    }

    private String grant(String pkg, String permission, boolean appOp) throws Exception {
        if (refused.contains(permission)) return "rejected";
        PackageInfo info = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        if (pkg.equals(app.getPackageName())) {
            if (permission.equals("android.permission.REQUEST_INSTALL_PACKAGES")) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            else shadowOf(app).grantPermissions(permission);
            return "ok";
        }
        int index = info.requestedPermissions == null ? -1 : java.util.Arrays.asList(info.requestedPermissions).indexOf(permission);
        if (index < 0) return "rejected";
        if (appOp) shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.permissionToOp(permission), info.applicationInfo.uid, pkg, AppOpsManager.MODE_ALLOWED);
        else shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).requestedPermissionsFlags[index] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        return "ok";
    }

    /** apps show|default, widgets show|hide, owner package. */
    private String launcher(String[] words) {
        if (words.length != 6 || !"apps".equals(words[0]) || !"widgets".equals(words[2])) return "rejected";
        appsShown = "show".equals(words[1]);
        widgetsShown = "show".equals(words[3]);
        launcherOwner = words[5];
        launcherSyncedAt = SystemClock.elapsedRealtime();
        return "ok";
    }

    /** The launcher gives back its own filter once the override lapses. */
    public boolean appsShownNow() {
        return appsShown && SystemClock.elapsedRealtime() - launcherSyncedAt < LAUNCHER_OVERRIDE_MS;
    }
}
