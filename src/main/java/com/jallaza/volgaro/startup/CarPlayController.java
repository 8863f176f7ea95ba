/*
 * Runs a settings page's CarPlay state loop. While the page is observed, `poll` runs every 2000 ms
 * on a private worker thread and builds a fresh `State` snapshot, reading phone history and
 * Bluetooth bonds only when the phone page is shown. It hands the snapshot to the main thread,
 * which replaces `state`, may start `GateService` automatically and then calls `changed`. The UI
 * drives the loop with `resume`, `pause` and `phonePage`, acts through `setEnabled`, `retry` and
 * `permissionResult`, and must call `close` to end the thread. The volatile flags are written by
 * UI calls and read on the worker thread.
 */
package com.jallaza.volgaro.startup;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.jallaza.volgaro.startup.carplay.CarPlayAvailability;
import com.jallaza.volgaro.startup.carplay.DesayConnection;
import com.jallaza.volgaro.startup.carplay.DesayDevicesProtocol;
import com.jallaza.volgaro.startup.carplay.GateService;
import com.jallaza.volgaro.startup.carplay.Mode;
import com.jallaza.volgaro.startup.carplay.PhoneBluetoothSession;
import com.jallaza.volgaro.startup.carplay.PhoneCatalog;
import com.jallaza.volgaro.startup.carplay.PhoneOrder;
import com.jallaza.volgaro.startup.carplay.StockValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

final class CarPlayController implements AutoCloseable {
    /**
     * Request code sent with both Bluetooth permission requests; its result is expected to come
     * back through `permissionResult`.
     */
    static final int BLUETOOTH_PERMISSION = 31;

    private final Activity activity;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * All polling runs on this thread's looper, so preference, Bluetooth and history reads stay
     * off the main thread.
     */
    private final HandlerThread thread = new HandlerThread("CarPlaySettings");
    private final Handler worker;
    private final DesayConnection desay;
    private final PhoneBluetoothSession bluetooth;
    /**
     * Package-visible so the phones page can read each phone's enabled flag.
     */
    final PhoneOrder order;
    /**
     * Replaced in the main-thread half of `poll` and by `setEnabled`; `refreshPhones` edits its
     * phone list in place.
     */
    private State state;
    private volatile boolean phonePage;
    private volatile boolean closed;
    private volatile boolean observing;
    /**
     * Once true, `poll` makes no further automatic start until `resume` clears it.
     */
    private boolean automaticStartRequested;
    /**
     * Set when enabling has to wait for permission; `permissionResult` consumes it.
     */
    private boolean pendingEnableAfterPermission;
    /**
     * Never reset, so `poll` asks for the permission at most once per controller, and not at all
     * after `setEnabled` has asked.
     */
    private boolean bluetoothPermissionRequested;
    /**
     * Capped at 3 per `resume`; failed attempts count too, because the counter rises before
     * `start` is called.
     */
    private int automaticStartAttempts;
    /**
     * Elapsed-realtime millisecond mark. A failure at 10000 sets 15000, so the next attempt waits
     * for the first poll at or after 15000.
     */
    private long nextAutomaticStartAt;
    /**
     * While non-empty, it overrides the status text on every poll.
     */
    private String automaticStartError = "";

    // Reads the CarPlay state on the worker thread, applies it on the main thread
    // and starts the gate service automatically while the page is observed.
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Returning here also skips the reschedule at the end, which is what stops the loop.
            if (!observing || closed) return;
            StockValue.INSTANCE.learn(activity);
            boolean initialized;
            // A failed preference initialization only blocks the automatic start; the snapshot is
            // still shown.
            try {
                Mode.INSTANCE.initializeIfUnset(activity);
                initialized = true;
            } catch (RuntimeException e) {
                Log.w("CARPLAY_GATE", "Cannot initialize CarPlay preferences", e);
                initialized = false;
            }
            final boolean defaultsReady = initialized;
            var next = new State(activity);
            // Otherwise `phones` keeps the empty list that `State` starts with.
            if (phonePage && next.visible() && next.installed) {
                desay.read();
                List<DesayDevicesProtocol.Phone> history = desay.history();
                var bt = bluetooth.read();
                Set<String> bonded = bt.getBonded();
                // With no bonded set, the session's detail text becomes the message and the list
                // stays empty.
                if (bonded == null) {
                    next.phonesStatus = bluetooth.getDetail();
                } else {
                    // History and Bluetooth phones are merged against the bonded set, then put in
                    // the user's saved order.
                    next.phones = order.sorted(PhoneCatalog.merge(history, bt.getPhones(), bonded));
                    next.phonesStatus = next.phones.isEmpty()
                            ? "Нет сопряжённых телефонов. Подключите телефон в штатных настройках Bluetooth — он появится здесь автоматически."
                            : "При первом подключении подтвердите CarPlay на iPhone.";
                }
            } else {
                next.phonesStatus = next.installed
                        ? "Откройте список телефонов"
                        : "Штатный CarPlay не найден на этом устройстве";
            }
            main.post(() -> {
                // Rechecked because `pause` or `close` may run between the post and this task.
                if (closed || !observing) return;
                state = next;
                if (defaultsReady && !automaticStartRequested && next.enabled
                        && next.canEnable()) {
                    // A fresh snapshot is taken because `next` was built earlier on the worker and
                    // settings may have changed since.
                    var current = new State(activity);
                    if (current.enabled && current.canEnable()) {
                        if (!bluetoothPermissionGranted()) {
                            state.status = "Разрешите доступ к Bluetooth для автоматического подключения";
                            if (!bluetoothPermissionRequested) {
                                bluetoothPermissionRequested = true;
                                activity.requestPermissions(new String[]{
                                        Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_PERMISSION);
                            }
                        } else if (automaticStartAttempts < 3
                                && SystemClock.elapsedRealtime() >= nextAutomaticStartAt) {
                            automaticStartAttempts++;
                            try {
                                start(false);
                                // Set only after `start` returns without throwing, so a failed
                                // start leaves later polls free to retry.
                                automaticStartRequested = true;
                                automaticStartError = "";
                            } catch (RuntimeException e) {
                                nextAutomaticStartAt = SystemClock.elapsedRealtime() + 5000L;
                                automaticStartError = "Не удалось запустить автоподключение. Нажмите «Повторить подключение».";
                                Log.w("CARPLAY_GATE", "Cannot start CarPlay worker", e);
                            }
                        }
                    }
                }
                if (!automaticStartError.isEmpty()) state.status = automaticStartError;
                changed.run();
            });
            // Reschedules without waiting for the main-thread task, so each loop is about 2000 ms
            // apart.
            if (observing && !closed) worker.postDelayed(this, 2000L);
        }
    };

    CarPlayController(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
        state = new State(activity);
        // The thread must be started before `getLooper` can return its looper.
        thread.start();
        worker = new Handler(thread.getLooper());
        order = new PhoneOrder(activity);
        // When the connection reports a change, any scheduled poll is dropped and one runs at
        // once. `Unit` is returned for the Kotlin callback type.
        desay = new DesayConnection(activity, worker, () -> {
            worker.removeCallbacks(poll);
            if (observing) worker.post(poll);
            return Unit.INSTANCE;
        });
        bluetooth = new PhoneBluetoothSession(activity, worker);
    }

    /**
     * Returns the live object, so callers see `refreshPhones` edits without a new snapshot.
     */
    State state() {
        return state;
    }

    /**
     * Gives each visit a fresh budget of 3 automatic attempts. Removing callbacks first keeps a
     * second poll loop from starting.
     */
    void resume() {
        observing = true;
        automaticStartRequested = false;
        automaticStartAttempts = 0;
        nextAutomaticStartAt = 0L;
        automaticStartError = "";
        worker.removeCallbacks(poll);
        worker.post(poll);
    }

    /**
     * When not observing, it only stores the flag for the next `resume`.
     */
    void phonePage(boolean value) {
        phonePage = value;
        if (!observing) return;
        worker.removeCallbacks(poll);
        worker.post(poll);
    }

    void move(String address, int direction) {
        // Moves relative to the list currently shown, so the step matches what the user sees.
        order.move(state.phones, address, direction);
        refreshPhones();
    }

    void allow(String address, boolean value) {
        order.setEnabled(address, value);
        refreshPhones();
    }

    void refreshPhones() {
        // Re-sorts at once for instant feedback, then asks for a fresh poll to confirm it.
        state.phones = order.sorted(state.phones);
        changed.run();
        worker.removeCallbacks(poll);
        if (observing) worker.post(poll);
    }

    void pause() {
        observing = false;
        worker.removeCallbacks(poll);
    }

    /**
     * Disabling skips the `canEnable` and permission checks. Enabling that is not possible only
     * reloads the state, so the UI shows why.
     */
    void setEnabled(boolean value) {
        var current = new State(activity);
        if (value && !current.canEnable()) {
            state = current;
            changed.run();
            return;
        }
        // Defers the change: `permissionResult` calls back here with `true` if the permission is
        // granted.
        if (value && !bluetoothPermissionGranted()) {
            pendingEnableAfterPermission = true;
            bluetoothPermissionRequested = true;
            activity.requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_PERMISSION);
            return;
        }
        pendingEnableAfterPermission = false;
        try {
            Mode.INSTANCE.setEnabled(activity, value);
            // With an external gate installed, only the preference is saved. Otherwise the service
            // is started for both on and off.
            if (!current.external) {
                start(false);
                automaticStartRequested = value;
            }
            automaticStartError = "";
            automaticStartAttempts = 0;
            nextAutomaticStartAt = 0L;
        } catch (RuntimeException e) {
            Toast.makeText(activity,
                    "Не удалось сохранить или запустить CarPlay",
                    Toast.LENGTH_LONG).show();
        }
        state = new State(activity);
        changed.run();
    }

    private boolean bluetoothPermissionGranted() {
        // Before API 31 there is no runtime permission to check, so the result is always true.
        return Build.VERSION.SDK_INT < 31
                || activity.checkSelfPermission(
                        Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    void permissionResult(boolean granted) {
        // The flag is cleared before use, so a denied result drops the pending enable.
        var enable = pendingEnableAfterPermission;
        pendingEnableAfterPermission = false;
        if (granted && enable) setEnabled(true);
        if (observing) {
            worker.removeCallbacks(poll);
            worker.post(poll);
        }
    }

    void retry() {
        var current = new State(activity);
        // Without permission, it goes through `setEnabled`, which asks for it.
        if (!current.enabled || !current.canEnable()) return;
        if (!bluetoothPermissionGranted()) {
            setEnabled(true);
            return;
        }
        try {
            start(true);
            automaticStartRequested = true;
            automaticStartError = "";
        } catch (RuntimeException e) {
            Toast.makeText(activity,
                    "Не удалось запустить CarPlay",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void start(boolean retry) {
        // The `retry` extra tells the service whether the start came from the user's retry button.
        activity.startForegroundService(
                new Intent(activity, GateService.class)
                        .putExtra("retry", retry));
    }

    void open() {
        launch("com.desaysv.vehicle.carplayapp",
                "com.desaysv.carplay.MainActivity");
    }

    void openExternal() {
        launch("ru.dimones.carplaygate",
                "ru.dimones.carplaygate.MainActivity");
    }

    private void launch(String name, String component) {
        try {
            var intent = new Intent(Intent.ACTION_MAIN)
                    .setComponent(new ComponentName(name, component));
            // Always opens on display 0. A missing app or a refused launch only shows a toast.
            activity.startActivity(intent, ActivityOptions.makeBasic()
                    .setLaunchDisplayId(0).toBundle());
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity,
                    "Приложение CarPlay недоступно на этом ГУ",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void close() {
        // Set first, so any poll in progress and any queued main-thread task bail out.
        closed = true;
        pause();
        main.removeCallbacksAndMessages(null);
        // Posted to the worker, so the resources close after any poll already running there;
        // `quitSafely` then ends the thread.
        worker.post(() -> {
            bluetooth.close();
            desay.close();
            thread.quitSafely();
        });
    }

    /**
     * Snapshot of preferences, availability and service status taken when constructed; only
     * `status`, `phones` and `phonesStatus` change afterwards.
     */
    static final class State {
        final String stock;
        final boolean enabled;
        final boolean external;
        final boolean installed;
        final boolean gated;
        final String detail;
        final boolean restorationFailed;
        String status;
        List<DesayDevicesProtocol.Phone> phones = new ArrayList<>();
        String phonesStatus = "Читаем сохранённые телефоны…";

        State(Activity activity) {
            stock = StockValue.INSTANCE.get(activity);
            enabled = Mode.INSTANCE.isEnabled(activity);
            external = CarPlayAvailability.INSTANCE.externalGateInstalled(activity);
            installed = CarPlayAvailability.INSTANCE.stockInstalled(activity);
            gated = StockValue.INSTANCE.isGated(stock);
            detail = GateService.Companion.getStatus();
            // True when the service status contains a fixed failure marker text.
            restorationFailed = detail != null
                    && detail.contains("НЕ УДАЛОСЬ ВЕРНУТЬ");
            status = UserStatus.carPlay(detail);
        }

        boolean visible() {
            return stock != null;
        }

        boolean canEnable() {
            // Enabling needs a visible stock value, the stock app installed and no external gate.
            return visible() && installed && !external;
        }
    }
}
