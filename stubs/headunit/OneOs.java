// Stand-in for the OneOS API system app (com.jallaza.service.oneosapi; another app, not rebuilt):
// its service manager hands out the status-bar service (records the panels it is asked to open),
// the command service (does the work on the Robolectric device, or answers "rejected"; Wi-Fi joins
// only a network in range, with its key) and the stock launcher's service (keeps which apps and
// widgets are shown, and lets that lapse). Radio is the Wi-Fi radio's scan, at the time it runs.
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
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

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public final class OneOs extends Binder {
    public static final String PACKAGE = "com.jallaza.service.oneosapi";
    public static final long LAUNCHER_OVERRIDE_MS = 120_000;
    public final List<String> panels = new ArrayList<>(), commands = new ArrayList<>();
    /** Permissions the head unit will not grant. */
    public final Set<String> refused = new HashSet<>();
    public String launcherOwner;
    public boolean appsShown, widgetsShown = true;
    private long launcherSyncedAt;
    /** The Wi-Fi networks in range: SSID, key (null for an open one) and the unit's address there. */
    private final List<String[]> networks = new ArrayList<>();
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
        oneOs.network("Garage", "secret-password", "192.168.8.24");
        oneOs.network("Кафе у дороги", null, "10.20.0.31");
        return oneOs;
    }

    /** A network comes in range and shows in the radio's scans. */
    public void network(String ssid, String key, String address) {
        networks.add(new String[]{ssid, key, address});
        List<ScanResult> results = new ArrayList<>();
        for (String[] network : networks) {
            ScanResult result = new ScanResult();
            result.SSID = network[0];
            result.capabilities = network[1] == null ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            result.level = -45 - 10 * results.size();
            result.timestamp = SystemClock.elapsedRealtime() * 1000;
            results.add(result);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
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
                // The request is taken; the unit joins only a network in range whose key matches.
                if (!wifi.isWifiEnabled()) return "wifi_off";
                for (String[] network : networks) if (network[0].equals(words[1]) && opens(network, words[2], words[3])) connect(network[0]);
                return "ok";
            case "grant":
            case "appop":
                return grant(words[1], words[2], words[0].equals("appop"));
            case "adb_network":
                return Properties.set("persist.adb.tls_server.enable", "1") ? "ok" : "rejected";
            default:
                return "unknown";
        }
    }

    /** The unit joins a network in range and gets its address there. */
    public void connect(String ssid) throws Exception {
        for (String[] network : networks) {
            if (!network[0].equals(ssid)) continue;
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(info).setInetAddress(java.net.InetAddress.getByName(network[2]));
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        }
    }

    /** Whether the security type and key sent open this network: its passphrase, quoted as the supplicant takes it, or its raw key. */
    private static boolean opens(String[] network, String security, String key) throws Exception {
        if (network[1] == null) return security.equals("OPEN");
        String passphrase = key.startsWith("\"") && key.endsWith("\"") ? key.substring(1, key.length() - 1).replaceAll("\\\\(.)", "$1") : null;
        return security.equals("PSK") && (network[1].equals(passphrase) || key.equalsIgnoreCase(psk(network[1], network[0])));
    }

    /** The raw WPA key of a passphrase: PBKDF2-HMAC-SHA1 over the SSID, 4096 rounds, 256 bits, in hex. */
    private static String psk(String passphrase, String ssid) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                new PBEKeySpec(passphrase.toCharArray(), ssid.getBytes(java.nio.charset.StandardCharsets.UTF_8), 4096, 256)).getEncoded();
        StringBuilder out = new StringBuilder();
        for (byte b : key) out.append(String.format("%02x", b));
        return out.toString();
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

    /** The Wi-Fi radio: a scan finds the networks in range again, stamped with the time of the scan. */
    @Implements(WifiManager.class)
    public static class Radio extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean startScan() {
            if (getScanResults() != null) for (ScanResult result : getScanResults()) result.timestamp = SystemClock.elapsedRealtime() * 1000;
            return super.startScan();
        }
    }
}
