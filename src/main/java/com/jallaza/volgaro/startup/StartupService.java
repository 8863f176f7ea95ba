/*
 * Runs a foreground service with a single HandlerThread that ticks once a second. Each tick
 * applies queued requests, then drives the RestoreEngine, the ClimateEngine, the passenger screen
 * and DVR auto-start against one OemVehicle connection. The static start, moveShade and
 * mirrorCommand methods set atomic request fields and start the service; the worker consumes those
 * fields in requests() at the beginning of each step. The vehicle connection opens lazily on the
 * first tick and is rebuilt after it dies. The service stops itself once background work is off
 * and no shade or mirror work remains.
 */
package com.jallaza.volgaro.startup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Foreground worker that applies the assistant presets, keeps the shade memory, runs the mirror
 * test command, the climate automation, the passenger screen mode and automatic DVR recording.
 */
public final class StartupService extends Service {
    private static final String CHANNEL = "startup";
    private static final int NOTIFICATION = 40;
    /* Requests wait here for the worker, so the busy flags hold from the call on. */
    private static final AtomicBoolean applyRequest = new AtomicBoolean();
    /**
     * shadeRequest is -1 when idle and otherwise holds the target percent. mirrorRequest is 0 when
     * idle and otherwise holds the mirror target.
     */
    private static final AtomicInteger shadeRequest = new AtomicInteger(-1), mirrorRequest = new AtomicInteger();
    /**
     * Copied from restore.manualActive() after every step, so shadeBusy stays true while a manual
     * move runs on after its request was taken.
     */
    private static volatile boolean manualShade;

    private HandlerThread thread;
    private Handler worker;
    private Preferences store;
    private final DvrAutoStart dvrAuto = new DvrAutoStart();
    private OemVehicle vehicle;
    private RestoreEngine restore;
    private ClimateEngine climate;
    /**
     * The boot_count global setting, read when the vehicle connection opens, or -1 when it is
     * absent. It is passed to the engines on every tick.
     */
    private int boot;

    /** apply asks for the assistant presets to be applied again. */
    public static void start(Context context, boolean apply) {
        // The flag is set before the service starts, so even a worker that is already running
        // picks the request up on its next tick.
        if (apply) applyRequest.set(true);
        context.startForegroundService(new Intent(context, StartupService.class));
    }

    /**
     * Busy from the moment a move is queued until the engine's manual move ends.
     */
    public static boolean shadeBusy() { return shadeRequest.get() >= 0 || manualShade; }

    public static boolean mirrorBusy() { return mirrorRequest.get() != 0; }

    public static void moveShade(Context context, int target) {
        // A newer call overwrites a target the worker has not yet taken, so only the latest target
        // is moved to.
        shadeRequest.set(target);
        new Preferences(context).save(Map.of("shade.manual.phase", "queued", "shade.manual.status", "Команда отправлена · " + target + "%"));
        context.startForegroundService(new Intent(context, StartupService.class));
    }

    public static void mirrorCommand(Context context, String command, int target) {
        // Only "adjust" is accepted; any other command throws before anything is queued or saved.
        if (!"adjust".equals(command)) throw new IllegalArgumentException("Неизвестная команда зеркал");
        mirrorRequest.set(target);
        new Preferences(context).save(Map.of("mirror.test.phase", "queued", "mirror.test.status", "Отправляем команду зеркалу"));
        context.startForegroundService(new Intent(context, StartupService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Старт", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens MainActivity.
        PendingIntent content = PendingIntent.getActivity(this, NOTIFICATION, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(NOTIFICATION, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_startup_notification).setContentTitle("Штурман Старт")
                .setContentText("Ассистенты, шторка и климат").setContentIntent(content).setOngoing(true).build());
        store = new Preferences(this);
        thread = new HandlerThread("StartupService");
        thread.start();
        worker = new Handler(thread.getLooper());
        // The first tick runs at once on the worker thread, and every engine call stays on that
        // one thread.
        worker.post(tick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step(SystemClock.elapsedRealtime());
            // Otherwise the tick reschedules itself 1 s later. The service keeps running while a
            // shade or mirror request is still pending, even with background work off.
            if (!store.backgroundEnabled() && !shadeBusy() && !mirrorBusy()) stopSelf();
            else worker.postDelayed(this, 1_000L);
        }
    };

    private void step(long now) {
        try {
            // Runs on the first tick and again after a lost connection, since the catch below sets
            // vehicle to null.
            if (vehicle == null) {
                boot = Settings.Global.getInt(getContentResolver(), "boot_count", -1);
                vehicle = new OemVehicle(this);
                restore = new RestoreEngine(store, vehicle);
                climate = new ClimateEngine(store, vehicle);
                // Power events are posted to the worker, so they never run at the same time as a
                // tick.
                vehicle.open(power -> worker.post(() -> powerEvent(power)));
            }
            // Queued requests run before the engines tick, so a new shade target is in place
            // before the engine's own pass.
            requests(now);
            if (store.enabled()) restore.tick(now, boot, store.config());
            else if (restore.manualActive()) restore.tickManualShade(now, boot, store.config(), false);
            store.status("status.service", restore.status);
            store.status("status.shade", restore.shadeStatus);
            // The gear is written as empty while the presets are off.
            store.status("sensor.gear", store.enabled() ? Contracts.gearName(vehicle.gear()) : "");
            climate.tick(now, boot, store.climate());
            PassengerDisplayMode mode = store.passengerDisplayMode();
            // The mode is written only when the device is supported, the screen is ready and the
            // screen differs from the target, so a screen already in that mode is not set again
            // every second.
            if (mode != PassengerDisplayMode.NONE && PassengerDisplayMode.supportedDevice()
                    && vehicle.passengerScreenReady(mode.target())
                    && vehicle.passengerScreen() != mode.target()) vehicle.setPassengerScreen(mode.target());
        } catch (Exception error) {
            Log.w("StartupService", "Vehicle tick failed", error);
            String message = String.valueOf(error.getMessage());
            store.status("status.service", "Нет актуальных данных · " + message);
            if (restore != null) restore.unavailable();
            if (climate != null) climate.unavailable(message);
            // The connection is single-use: a lost one is closed and opened anew on the next tick.
            if (vehicle != null && !vehicle.alive()) {
                vehicle.close();
                vehicle = null;
                if (restore.manualActive()) restore.cancelManualShade("Связь с автомобилем потеряна");
                // getAndSet clears the pending target, so the failure is reported once and
                // shadeBusy can drop.
                if (shadeRequest.getAndSet(-1) >= 0) failShade(message);
                if (mirrorRequest.get() != 0) failMirror(message);
            }
        } finally {
            // Runs even on failure, so shadeBusy never keeps a stale manual state.
            manualShade = restore != null && restore.manualActive();
        }
        // The DVR rests on the power reading alone: another step's failure is no missing data for it.
        try {
            // A missing connection is routed into the catch, so the DVR is marked unavailable.
            if (vehicle == null) throw new IllegalStateException("Связь с автомобилем потеряна");
            dvrAuto.tick(getApplicationContext(), vehicle.power());
        } catch (Exception error) {
            dvrAuto.unavailable(getApplicationContext());
        }
    }

    /** Pending requests run before the engines tick. */
    private void requests(long now) throws Exception {
        // getAndSet consumes the apply request even when the presets are off, so it is not
        // replayed later.
        if (applyRequest.getAndSet(false) && store.enabled()) restore.applyAssistants(now, store.config());
        int shade = shadeRequest.get();
        if (shade >= 0) {
            try {
                restore.moveShade(now, boot, store.config(), store.enabled(), shade);
            } catch (Exception error) {
                // Failure is written only while the phase is still "queued", so a phase the engine
                // has already moved past is not overwritten.
                if ("queued".equals(store.get("shade.manual.phase", ""))) failShade(error.getMessage());
            } finally {
                manualShade = restore.manualActive();
                // The target is cleared even after a failure. A move that has started continues
                // through restore's manual state, which manualShade tracks.
                shadeRequest.set(-1);
            }
        }
        int target = mirrorRequest.get();
        if (target != 0) {
            try {
                // A success also clears the request at once. A refusal or an exception goes
                // through failMirror, which clears it too, so each mirror command is tried once
                // rather than every tick.
                if (vehicle.mirrorAdjust(target)) {
                    store.save(Map.of("mirror.test.phase", "done", "mirror.test.status",
                            "Режим регулировки включён: " + (target == Contracts.MIRROR_ADJUST_DRIVER ? "водительское" : "пассажирское")));
                    mirrorRequest.set(0);
                } else failMirror("ГУ отклонило команду зеркала");
            } catch (Exception error) {
                failMirror(error.getMessage());
            }
        }
    }

    /**
     * Only writes the status. The callers clear shadeRequest themselves.
     */
    private void failShade(String message) { store.save(Map.of("shade.manual.phase", "failed", "shade.manual.status", String.valueOf(message))); }

    private void failMirror(String message) {
        store.save(Map.of("mirror.test.phase", "failed", "mirror.test.status", String.valueOf(message)));
        mirrorRequest.set(0);
    }

    private void powerEvent(int power) {
        // Events that arrive before the engines exist are ignored.
        if (restore == null) return;
        // Off events go to both engines. On events only queue an assistant wake, which the engine
        // handles on a later tick.
        if (Contracts.off(power)) {
            restore.powerEvent(power);
            climate.powerEvent(power);
        } else if (Contracts.on(power)) {
            RestoreEngine.requestAssistantWake(store, SystemClock.elapsedRealtime(), boot);
        }
    }

    @Override
    public void onDestroy() {
        // Pending ticks are dropped first. The close is then posted behind any tick in progress,
        // so the vehicle is never closed in the middle of a step.
        worker.removeCallbacksAndMessages(null);
        worker.post(() -> {
            if (vehicle != null) vehicle.close();
            thread.quitSafely();
        });
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
