/*
 * Keeps a snapshot of Wi-Fi and ADB state for a settings screen and carries out requested changes
 * on a private HandlerThread. After active(true), a poll runs read() every 3 seconds. Each read
 * builds a fresh State from either a reflectively loaded OEM Wi-Fi manager or the platform
 * WifiManager, plus system properties and Settings.Global. It swaps that State in and posts the
 * changed callback to the main looper. The public change methods all go through action(), which
 * marks the current State busy, runs the work on the worker, and ends with read(). The fields
 * message, pendingSsid, scanStarted and connectDeadline are touched only on the worker, and they
 * carry text and pending operations from one read to the next.
 */
package com.jallaza.volgaro.startup;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class DeviceSettingsController implements AutoCloseable {
    /**
     * Runs getprop and setprop through command(). get returns the first output line, trimmed, or
     * an empty string when there is no output. A non-zero exit or a run longer than 2 s throws.
     */
    private static final AdbControl.Properties PROPERTIES = new AdbControl.Properties() {
        @Override
        public String get(String key) throws Exception {
            return command("/system/bin/getprop", key);
        }

        @Override
        public void set(String key, String value) throws Exception {
            command("/system/bin/setprop", key, value);
        }
    };

    /**
     * Shared by every instance and guarded by the class lock in initialize(). triedOem makes the
     * loading attempt happen once per process: after one failure, both cached values stay null for
     * all later instances.
     */
    private static Object cachedWifi;
    private static Class<?> cachedApi;
    private static boolean triedOem;

    private final Context context;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("RenlenorSettings");
    private final Handler worker;
    private final WifiManager wifi;
    /**
     * Replaced as a whole by publish(), so readers on the main thread always see a complete
     * snapshot. Only busy is changed in place, by action().
     */
    private volatile State state = new State();
    /**
     * Volatile because active() and close() write these from the caller's thread while the worker
     * reads them.
     */
    private volatile boolean active, closed;
    /**
     * Set once by initialize(), which runs only on the worker.
     */
    private boolean initialized;
    private Object externalWifi;
    private Class<?> wifiApi;
    /**
     * message is the status text shown in the next published State. messageAdb records that an ADB
     * action produced it, so the scan-timeout checks in read() leave that text alone.
     */
    private String message = "", pendingSsid = "";
    private boolean messageAdb;
    /**
     * scanStarted holds the elapsedRealtime milliseconds at which a scan was accepted, or 0 when
     * no scan is pending. connectDeadline is the elapsedRealtime after which a pending connection
     * is reported as unconfirmed.
     */
    private long scanStarted, connectDeadline;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!active || closed) return;
            read();
            // Reschedules itself every 3 s, replacing a run that active(true) posted during the
            // read, so one chain runs. It stops once inactive or closed.
            worker.removeCallbacks(this); worker.postDelayed(this, 3_000);
        }
    };

    /**
     * Lets the lambdas passed to action() throw checked exceptions. action() turns any such
     * exception into a generic refusal message.
     */
    private interface Action { void run() throws Exception; }

    /**
     * In the Boolean fields, null means the value could not be read or is unknown. The strings
     * start as loading text until the first read replaces them.
     */
    static final class State {
        boolean busy, location, locationServices, oemAdb, oemWifi, messageAdb;
        Boolean wifi, adb, wifiAdb;
        String ssid = "", ip = "", wifiStatus = "Читаем состояние Wi-Fi…";
        String adbStatus = "Читаем состояние ADB…", adbAddress = "";
        String message = "", scanStatus = "";
        List<ScanResult> networks = new ArrayList<>();
    }

    /**
     * The worker thread starts here, so each instance keeps a live thread until close() is called.
     */
    DeviceSettingsController(Context source, Runnable changed) {
        context = source.getApplicationContext();
        this.changed = changed;
        wifi = context.getSystemService(WifiManager.class);
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    State state() { return state; }

    /**
     * Removing the callback before posting means repeated active(true) calls restart the chain
     * with one immediate read instead of adding a parallel chain. active(false) only removes the
     * queued run.
     */
    void active(boolean value) {
        active = value;
        worker.removeCallbacks(poll);
        if (value) worker.post(poll);
    }

    /**
     * Lazy and runs once per instance, on the worker. When OemWifiDialog.available reports true,
     * reflective loading is skipped, externalWifi stays null, and the platform WifiManager or the
     * dialog and command path is used instead.
     */
    private synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        if (OemWifiDialog.available(context)) return;
        synchronized (DeviceSettingsController.class) {
            if (!triedOem) {
                triedOem = true;
                try {
                    // The OEM Wi-Fi adapter is loaded from the code of preinstalled system apps.
                    ArrayList<String> paths = new ArrayList<>();
                    // Only packages flagged as system or updated system apps contribute code.
                    // Their split APK paths are added as well, so the class loader sees every part
                    // of each package.
                    for (String name : new String[] { "com.jallaza.mediawidget", "com.jallaza.notification", "com.ecarx.car" }) {
                        try {
                            ApplicationInfo app = context.getPackageManager().getApplicationInfo(name, 0);
                            if ((app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                                paths.add(app.sourceDir);
                                if (app.splitSourceDirs != null) Collections.addAll(paths, app.splitSourceDirs);
                            }
                        } catch (PackageManager.NameNotFoundException ignored) { }
                    }
                    if (!paths.isEmpty()) {
                        // The APK paths are joined with ':' into one class path, with the app's
                        // own loader as parent.
                        Class<?> api = new PathClassLoader(String.join(":", paths), context.getClassLoader())
                                .loadClass("com.ecarx.xui.adaptapi.wifiap.ExternalWifiManager");
                        Object manager = api.getMethod("create", Context.class).invoke(null, context);
                        // Probes the manager once. If the probe throws, the catch leaves the cache
                        // null and this process falls back to the platform path for good.
                        api.getMethod("getWifiState").invoke(manager);
                        cachedWifi = manager;
                        cachedApi = api;
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { }
            }
            // Copied even when another instance already made the attempt, so every instance shares
            // the one manager.
            externalWifi = cachedWifi;
            wifiApi = cachedApi;
        }
    }

    /**
     * Looks up the method by name and exact parameter types on each call and invokes it on
     * externalWifi. Callers must check first that externalWifi is non-null. Reflection failures
     * surface as exceptions, which the callers catch.
     */
    private Object call(String name, Class<?>[] types, Object... values) throws Exception {
        return wifiApi.getMethod(name, types).invoke(externalWifi, values);
    }

    private Object call(String name) throws Exception { return call(name, new Class[0]); }

    /**
     * Runs on the worker. The callback is posted rather than called, so the UI code always runs on
     * the main thread, and it is skipped once closed.
     */
    private void publish(State next) {
        state = next;
        main.post(() -> { if (!closed) changed.run(); });
    }

    /**
     * Always publishes a new State, so busy goes back to false after every action. Read failures
     * are reported as status text and never thrown.
     */
    private void read() {
        initialize();
        State next = new State();
        next.oemWifi = externalWifi != null;
        next.location = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        LocationManager location = context.getSystemService(LocationManager.class);
        next.locationServices = location != null && location.isLocationEnabled();
        try {
            // Chooses the OEM manager first, then the platform manager. With neither, it uses
            // WIFI_STATE_UNKNOWN, which ends up as wifi == null and the "unavailable" status.
            int state = externalWifi != null ? (int) call("getWifiState") : wifi == null
                    ? WifiManager.WIFI_STATE_UNKNOWN : wifi.getWifiState();
            next.wifi = state == WifiManager.WIFI_STATE_ENABLED ? Boolean.TRUE
                    : state == WifiManager.WIFI_STATE_DISABLED ? Boolean.FALSE : null;
            next.wifiStatus = state == WifiManager.WIFI_STATE_ENABLING ? "Wi-Fi включается…"
                    : state == WifiManager.WIFI_STATE_DISABLING ? "Wi-Fi выключается…"
                    : next.wifi == null ? "Wi-Fi недоступен" : next.wifi ? "Нет подключения" : "Wi-Fi выключен";
            if (Boolean.TRUE.equals(next.wifi)) {
                WifiInfo info = externalWifi != null ? (WifiInfo) call("getConnectionInfo")
                        : wifi.getConnectionInfo();
                // Only a COMPLETED supplicant state counts as connected; an association still in
                // progress keeps the "not connected" text.
                if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
                    String ssid = info.getSSID();
                    // Platform SSIDs arrive quoted, so the quotes are stripped: "\"Home\"" becomes
                    // Home. An unknown SSID leaves ssid empty.
                    if (ssid != null && !WifiManager.UNKNOWN_SSID.equals(ssid))
                        next.ssid = ssid.startsWith("\"") && ssid.endsWith("\"")
                                ? ssid.substring(1, ssid.length() - 1) : ssid;
                    int address = info.getIpAddress();
                    // getIpAddress packs the octets low byte first. For example, 0x0101A8C0 gives
                    // 192.168.1.1. A zero value means there is no address, and ip stays empty.
                    if (address != 0) next.ip = (address & 255) + "." + ((address >> 8) & 255) + "."
                            + ((address >> 16) & 255) + "." + (address >> 24 & 255);
                    next.wifiStatus = "Подключено к сети";
                }
                if (!next.location) next.scanStatus = "Разрешите доступ к местоположению для поиска сетей.";
                else if (!next.locationServices) next.scanStatus = "Включите местоположение в Android для поиска сетей или откройте штатный Wi-Fi.";
                else {
                    try {
                        List<ScanResult> raw = externalWifi != null ? (List<ScanResult>) call("getScanResults")
                                : wifi.getScanResults();
                        LinkedHashMap<String, ScanResult> values = new LinkedHashMap<>();
                        // ScanResult.timestamp is in microseconds since boot. Dividing by 1000
                        // makes it comparable with elapsedRealtime milliseconds. Any result newer
                        // than the scan start ends the pending scan, and the searching text is
                        // cleared only if it is still the scan's own message.
                        if (scanStarted != 0 && raw != null && raw.stream()
                                .anyMatch(item -> item.timestamp / 1000 >= scanStarted)) {
                            scanStarted = 0;
                            if (!messageAdb && message.equals("Поиск сетей…")) message = "";
                        }
                        // Entries are de-duplicated by SSID plus security type, keeping the
                        // strongest signal. Hidden networks with an empty SSID are dropped.
                        if (raw != null) for (ScanResult item : raw)
                            if (item.SSID != null && !item.SSID.isEmpty()) {
                                String key = item.SSID + "|" + WifiCredentials.security(item.capabilities);
                                ScanResult old = values.get(key);
                                if (old == null || old.level < item.level) values.put(key, item);
                            }
                        next.networks = new ArrayList<>(values.values());
                        // level is in dBm, so reversed order puts the strongest network first: -40
                        // comes before -70.
                        next.networks.sort(Comparator.comparingInt((ScanResult item) -> item.level).reversed());
                    } catch (SecurityException permissionDenied) {
                        next.scanStatus = "Android запретил чтение сетей. Проверьте разрешение и местоположение или откройте штатный Wi-Fi.";
                    } catch (Exception | LinkageError scanFailed) {
                        next.scanStatus = "Не удалось получить сети. Повторите поиск или откройте штатный Wi-Fi.";
                    }
                }
            }
        } catch (Exception | LinkageError ignored) {
            next.wifiStatus = "Не удалось прочитать Wi-Fi";
            next.scanStatus = "Не удалось прочитать Wi-Fi. Откройте штатные настройки.";
        }
        try {
            // When the OEM property parses to a boolean, it is authoritative and oemAdb becomes
            // true. Otherwise the standard ADB_ENABLED global setting is used.
            String property = PROPERTIES.get(AdbControl.PROPERTY);
            next.oemAdb = AdbControl.enabled(property) != null;
            next.adb = next.oemAdb ? AdbControl.enabled(property) : AdbControl.enabled(Settings.Global.getString(
                    context.getContentResolver(), Settings.Global.ADB_ENABLED));
            String runtime = PROPERTIES.get("init.svc.adbd");
            // Compares the setting with the adbd service state, so an enable that adbd has not yet
            // acted on shows as "waiting", and a disable that adbd has not yet acted on shows as
            // "not confirmed".
            next.adbStatus = next.adb == null ? "Состояние ADB недоступно"
                    : next.adb ? "running".equals(runtime) ? "Отладка включена · ADB работает"
                    : "Отладка включена · ожидаем ADB"
                    : "running".equals(runtime) ? "ADB ещё работает · выключение не подтверждено" : "Отладка выключена";
        } catch (Exception ignored) { next.adbStatus = "Не удалось прочитать ADB"; }
        try {
            next.wifiAdb = AdbControl.enabled(Settings.Global.getString(
                    context.getContentResolver(), "adb_wifi_enabled"));
            int port = AdbControl.tlsPort(PROPERTIES.get("service.adb.tls.port"));
            // The port is shown only when all four hold: the setting is on, the port is positive,
            // the TLS server property is "1", and adbd is running.
            boolean running = Boolean.TRUE.equals(next.wifiAdb) && port > 0
                    && "1".equals(PROPERTIES.get("persist.adb.tls_server.enable"))
                    && "running".equals(PROPERTIES.get("init.svc.adbd"));
            next.adbAddress = next.wifiAdb == null ? "Состояние ADB по Wi-Fi недоступно"
                    : !next.wifiAdb ? "ADB по Wi-Fi выключен"
                    : running ? next.ip.isEmpty() ? "TLS-порт " + port + " · ожидаем адрес Wi-Fi"
                    : "Wi-Fi: " + next.ip + ":" + port
                    : "ADB по Wi-Fi: ожидаем подключения к сети или разрешения на ГУ";
        } catch (Exception ignored) { next.adbAddress = "Не удалось прочитать ADB по Wi-Fi"; }
        // A scan with no fresh results after 12 s is abandoned, and the user is asked to retry,
        // unless another message has replaced the searching text.
        if (scanStarted != 0 && SystemClock.elapsedRealtime() - scanStarted > 12_000) {
            scanStarted = 0;
            if (!messageAdb && message.equals("Поиск сетей…"))
                message = "Свежий список пока не получен. Повторите поиск.";
        }
        // A connection counts as confirmed only when the connected SSID equals the requested one.
        // Otherwise, after the 45 s deadline, it is reported as unconfirmed. Both cases clear
        // pendingSsid.
        if (!pendingSsid.isEmpty()) {
            if (pendingSsid.equals(next.ssid)) {
                message = "Подключено: " + pendingSsid;
                pendingSsid = "";
            } else if (SystemClock.elapsedRealtime() >= connectDeadline) {
                message = "Подключение не подтверждено. Проверьте пароль и доступность сети.";
                pendingSsid = "";
            }
        }
        next.message = message;
        next.messageAdb = messageAdb;
        publish(next);
    }

    private void action(Action action) { action(false, action); }

    /**
     * Called from the UI thread. While an action is running, further calls are dropped because
     * busy stays true until read() publishes a new State. changed.run() is called directly so the
     * busy state shows at once.
     */
    private void action(boolean adb, Action action) {
        if (state.busy || closed) return;
        state.busy = true;
        changed.run();
        worker.post(() -> {
            // Clears the previous message so each action reports only its own result. adb is kept
            // for read()'s scan checks.
            message = "";
            messageAdb = adb;
            try {
                initialize();
                action.run();
            } catch (Exception | LinkageError ignored) {
                message = "ГУ не разрешило изменить настройку. Можно открыть системные настройки.";
            }
            // Always re-reads, even after a failure, so busy is cleared and the outcome is shown.
            read();
        });
    }

    void wifiEnabled(boolean enabled, Runnable fallback) {
        action(() -> {
            boolean ok = false;
            try {
                if (externalWifi != null) ok = Boolean.TRUE.equals(call("setWifiEnabled", new Class[]{boolean.class}, enabled));
                else if (wifi != null) ok = wifi.setWifiEnabled(enabled);
            } catch (Exception | LinkageError ignored) { }
            // The radio command is tried only when there is no OEM manager and the OEM dialog
            // exists. A failure there reports its own message and skips the fallback.
            if (!ok && externalWifi == null && OemWifiDialog.available(context)) {
                try {
                    WifiRadioCommand.request(context, enabled);
                    ok = true;
                } catch (Exception error) {
                    Log.w("RenlenorWifi", "Radio request failed", error);
                    message = error.getMessage() + ". Доступны системные настройки Wi-Fi.";
                    return;
                }
            }
            if (!ok) {
                message = "ГУ отклонило переключение. Откройте штатный Wi-Fi.";
                openWifiOnWorker(fallback);
                return;
            }
            // Polls every 150 ms for up to 6 s until the state reaches exactly ENABLED or
            // DISABLED. An intermediate state keeps the loop waiting.
            long deadline = SystemClock.elapsedRealtime() + 6_000;
            while (!closed) {
                int current = externalWifi != null ? (int) call("getWifiState") : wifi.getWifiState();
                if (current == (enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)) {
                    message = enabled ? "Wi-Fi включён. Выберите сеть для подключения." : "Wi-Fi выключен.";
                    return;
                }
                if (SystemClock.elapsedRealtime() >= deadline) break;
                Thread.sleep(150);
            }
            message = "Переключение Wi-Fi не подтверждено. Проверьте штатный Wi-Fi и подключение CarPlay.";
        });
    }

    void openWifi(Runnable fallback) { action(() -> openWifiOnWorker(fallback)); }

    /**
     * Runs on the worker. If OemWifiDialog.open returns false or throws, the caller's fallback is
     * posted to the main thread instead.
     */
    private void openWifiOnWorker(Runnable fallback) {
        try {
            if (OemWifiDialog.open(context)) return;
        } catch (Exception | LinkageError ignored) { }
        main.post(() -> { if (!closed) fallback.run(); });
    }

    /**
     * With no location permission or location services off, this returns without a message, and
     * the following read() shows the matching scan hint.
     */
    void scan() {
        action(() -> {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) return;
            LocationManager location = context.getSystemService(LocationManager.class);
            if (location == null || !location.isLocationEnabled()) return;
            boolean started = externalWifi != null ? Boolean.TRUE.equals(call("startScan"))
                    : wifi != null && wifi.startScan();
            // scanStarted is set only when the scan was accepted, which starts the 12 s wait in
            // read().
            scanStarted = started ? SystemClock.elapsedRealtime() : 0;
            message = started ? "Поиск сетей…" : "Список не обновлён. Повторите поиск немного позже.";
        });
    }

    void connect(ScanResult scan, String password, Runnable fallback) {
        action(() -> {
            WifiCredentials.Security security = WifiCredentials.security(scan.capabilities);
            // Networks whose security type WifiCredentials cannot handle go straight to the OEM
            // dialog or the fallback.
            if (security == WifiCredentials.Security.UNSUPPORTED) {
                openWifiOnWorker(fallback);
                return;
            }
            // Without the OEM manager, the command path is the only way to connect. On success, it
            // starts the same 45 s confirmation as the OEM path.
            if (externalWifi == null) {
                if (OemWifiDialog.available(context)) {
                    try {
                        WifiRadioCommand.connect(context, scan.SSID, password, security);
                    } catch (Exception error) {
                        message = error.getMessage() == null
                                ? "ГУ отклонило подключение Wi-Fi" : error.getMessage();
                        return;
                    }
                    pendingSsid = scan.SSID;
                    connectDeadline = SystemClock.elapsedRealtime() + 45_000;
                    message = "Подключаемся к " + scan.SSID + "…";
                } else {
                    message = "Подключение доступно в системных настройках Wi-Fi.";
                    openWifiOnWorker(fallback);
                }
                return;
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = WifiCredentials.quoted(scan.SSID);
            if (security == WifiCredentials.Security.OPEN) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = WifiCredentials.psk(password);
            }
            // Takes the networkId of a saved entry with the same quoted SSID and key management,
            // so the connect call refers to that entry.
            List<WifiConfiguration> configured = (List<WifiConfiguration>) call("getConfiguredNetworks");
            if (configured != null) for (WifiConfiguration known : configured)
                if (config.SSID.equals(known.SSID) && config.allowedKeyManagement.equals(known.allowedKeyManagement)) {
                    config.networkId = known.networkId;
                    break;
                }
            Class<?> listener = wifiApi.getClassLoader().loadClass("com.ecarx.xui.adaptapi.wifiap.ActionListener");
            // Answers the Object methods itself so the proxy behaves sensibly in collections and
            // logs. Only onFailure has an effect: it cancels the pending connection on the worker.
            // Success is detected later, when read() sees the SSID.
            Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class[]{listener}, (value, method, arguments) -> {
                if (method.getName().equals("hashCode")) return System.identityHashCode(value);
                if (method.getName().equals("equals")) return value == arguments[0];
                if (method.getName().equals("toString")) return "RenlenorWifiListener";
                if (method.getName().equals("onFailure")) worker.post(() -> {
                    pendingSsid = "";
                    message = "Не удалось подключиться. Проверьте пароль и повторите.";
                    read();
                });
                return null;
            });
            call("connect", new Class[]{WifiConfiguration.class, listener}, config, proxy);
            pendingSsid = scan.SSID;
            connectDeadline = SystemClock.elapsedRealtime() + 45_000;
            message = "Подключаемся к " + scan.SSID + "…";
        });
    }

    void adbEnabled(boolean enabled, Runnable fallback) {
        action(true, () -> {
            // On the OEM path, the change counts as done only once adbd reports running or stopped
            // within 4 s. The thrown exception on timeout becomes action()'s generic message.
            if (state.oemAdb) {
                AdbControl.usbAndWifi(PROPERTIES, () -> OemAdbNetwork.open(context), enabled);
                long deadline = SystemClock.elapsedRealtime() + 4_000;
                String expected = enabled ? "running" : "stopped";
                while (!expected.equals(PROPERTIES.get("init.svc.adbd"))) {
                    if (SystemClock.elapsedRealtime() >= deadline) throw new IllegalStateException("ADB transition not confirmed");
                    Thread.sleep(100);
                }
            } else if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                    == PackageManager.PERMISSION_GRANTED) {
                // A rejected write throws, so the user gets the refusal message. Without the
                // permission, the fallback is posted to the main thread instead.
                if (!Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, enabled ? 1 : 0))
                    throw new IllegalStateException("ADB write rejected");
            } else main.post(() -> { if (!closed) fallback.run(); });
        });
    }

    void wifiAdbEnabled(boolean enabled) {
        action(true, () -> {
            if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                message = "Для ADB по Wi-Fi нужен доступ к системным настройкам. Нажмите «Как разрешить доступ».";
                return;
            }
            // Enabling checks only the platform WifiManager, not the OEM manager.
            if (enabled && (wifi == null || !wifi.isWifiEnabled())) {
                message = "Сначала включите Wi-Fi и подключитесь к сети.";
                return;
            }
            if (!Settings.Global.putInt(context.getContentResolver(), "adb_wifi_enabled", enabled ? 1 : 0))
                throw new IllegalStateException("Wireless debugging write rejected");
            long deadline = SystemClock.elapsedRealtime() + 5_000;
            while (!closed && SystemClock.elapsedRealtime() < deadline) {
                boolean desired = Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled", -1)
                        == (enabled ? 1 : 0);
                boolean runtime = "1".equals(PROPERTIES.get("persist.adb.tls_server.enable"));
                int port = AdbControl.tlsPort(PROPERTIES.get("service.adb.tls.port"));
                // Success needs both the stored setting and the runtime: when enabling, the TLS
                // server is on with a positive port; when disabling, the TLS server is off. The
                // loop gives up after 5 s or on close.
                if (desired && (enabled ? runtime && port > 0 : !runtime)) return;
                Thread.sleep(100);
            }
            message = enabled ? "Ожидаем запуска ADB по Wi-Fi. Проверьте диалог разрешения на ГУ."
                    : "Выключение ADB по Wi-Fi пока не подтверждено.";
        });
    }

    /**
     * stderr is merged into stdout, so only the first line of combined output is returned.
     * destroy() in finally also cleans up after a timeout.
     */
    private static String command(String... values) throws Exception {
        Process process = new ProcessBuilder(values).redirectErrorStream(true).start();
        try {
            if (!process.waitFor(2, TimeUnit.SECONDS)) throw new IllegalStateException("Property command timed out");
            if (process.exitValue() != 0) throw new IllegalStateException("Property command rejected");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            }
        } finally { process.destroy(); }
    }

    /**
     * Drops queued polls, actions and pending UI callbacks. quitSafely lets a running task finish,
     * and the wait loops check closed so they end early.
     */
    @Override
    public void close() {
        closed = true;
        active = false;
        worker.removeCallbacksAndMessages(null);
        main.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }
}
