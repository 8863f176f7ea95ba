/*
 * Keeps the launcher's app display in step with a saved setting by running a foreground service
 * with its own worker thread. start and setEnabled start the service. onStartCommand posts a check
 * to the worker, and that check may apply a status-bar toggle before it triggers poll. poll calls
 * the controller's sync, records the result in the shared static status, and reschedules itself
 * until the feature and the status-bar button are both off. The uninstallCleanup flag blocks every
 * entry point while it is set, and stopping ends rescheduling once onDestroy begins.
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
import android.os.UserManager;
import android.util.Log;

/** Фоновая служба, периодически синхронизирующая показ приложений в штатном лаунчере. */
public final class LauncherIconsService extends Service {
    /**
     * setEnabled sets this extra when turning the display off, so onStartCommand still runs one
     * sync while the saved setting is already off.
     */
    private static final String APPLY_DISABLED = "apply_disabled";

    /**
     * Written from the worker thread and read by other callers through status(), hence volatile.
     */
    private static volatile String status = "Ожидание запуска";
    private static volatile long confirmedAt;
    /**
     * suspendForUninstall sets this and resumeAfterUninstall clears it; start, setEnabled,
     * onStartCommand and poll all bail out while it is set.
     */
    private static volatile boolean uninstallCleanup;
    private HandlerThread thread;
    private Handler worker;
    private LauncherIcons controller;
    private volatile boolean stopping;

    public static String status() {
        final var message = status;
        // A ready message is reported as unconfirmed once 45 s pass without a successful sync:
        // last sync at 100 s, read at 150 s gives 50 000 > 45 000.
        return message.contains("готово") && SystemClock.elapsedRealtime() - confirmedAt > 45_000L
                ? "Состояние показа приложений пока не подтверждено"
                : message;
    }

    /** Периодически синхронизирует состояние; при смене настройки повторяет сразу. */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (stopping || uninstallCleanup) return;
            // The setting is read before the sync so the code can tell afterwards whether it
            // changed during the call.
            final var despite = LauncherIcons.enabled(LauncherIconsService.this);
            try {
                final var response = controller.sync(despite);
                confirmedAt = SystemClock.elapsedRealtime();
                status = response;
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception error) {
                status = failure(despite ? "Показ приложений пока не подтверждён. Повторяем попытку…"
                        : "Штатная фильтрация вернётся в течение 2 минут. Откройте меню дока заново.", error);
            }
            // The service stops only when the setting was off both before and after the sync and
            // no status-bar button needs it.
            if (!despite && !LauncherIcons.enabled(LauncherIconsService.this)
                    && !StatusBarButton.enabled(LauncherIconsService.this)) {
                stopSelf();
            } else if (!stopping) {
                // Removing first keeps at most one poll queued.
                worker.removeCallbacks(this);
                // If the setting flipped during the sync, the two reads differ and poll runs again
                // at once; otherwise it waits 20 s.
                worker.postDelayed(this, despite == LauncherIcons.enabled(LauncherIconsService.this)
                        ? 20_000L : 0L);
            }
        }
    };

    private static String failure(String message, Exception error) {
        Log.w("RenlenorIcons", message, error);
        // Returns the message as well so callers can assign or ignore it.
        return status = message;
    }

    public static void start(Context context) {
        if (uninstallCleanup) return;
        final var appContext = context.getApplicationContext();
        final var users = appContext.getSystemService(UserManager.class);
        // Nothing starts while the user is still locked or on an unsupported system.
        if (users == null || !users.isUserUnlocked() || !LauncherIcons.supported()) return;
        try {
            if (LauncherIcons.shouldStart(appContext) || StatusBarButton.enabled(appContext)) {
                status = "Включаем показ иконок…";
                appContext.startForegroundService(new Intent(appContext, LauncherIconsService.class));
            }
        } catch (RuntimeException error) {
            failure("Не удалось изменить показ приложений. Повторите попытку.", error);
        }
    }

    /** Сохраняет настройку и сразу запускает службу для её применения. */
    static void setEnabled(Context context, boolean enabled) {
        try {
            // The exception is caught below, so a call during uninstall only sets the failure
            // status.
            if (uninstallCleanup) throw new IllegalStateException("Идёт удаление Старт");
            LauncherIcons.setEnabled(context, enabled);
            status = enabled ? "Включаем показ иконок…" : "Возвращаем штатную фильтрацию…";
            context.startForegroundService(new Intent(context, LauncherIconsService.class)
                    .putExtra(APPLY_DISABLED, !enabled));
        } catch (RuntimeException error) {
            failure("Не удалось изменить показ приложений. Повторите попытку.", error);
        }
    }

    static void suspendForUninstall(Context context) {
        uninstallCleanup = true;
        context.stopService(new Intent(context, LauncherIconsService.class));
    }

    static void resumeAfterUninstall(Context context) {
        uninstallCleanup = false;
        start(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final var manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("launcher-icons",
                "Иконки приложений", NotificationManager.IMPORTANCE_LOW));
        final var open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // startForeground has to follow startForegroundService promptly, so it runs before the
        // controller and thread are created.
        startForeground(41, new Notification.Builder(this, "launcher-icons")
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle("Штурман Старт")
                .setContentText("Показ приложений в штатном лаунчере")
                .setContentIntent(open)
                .setOngoing(true)
                .build());
        controller = new LauncherIcons(this);
        thread = new HandlerThread("RenlenorIcons");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (uninstallCleanup) {
            stopSelf(id);
            return START_NOT_STICKY;
        }
        // After a sticky restart the intent is null, which counts as no disable request.
        final var disabledRequested = intent != null && intent.getBooleanExtra(APPLY_DISABLED, false);
        worker.post(() -> {
            if (stopping || uninstallCleanup) return;
            try {
                // The service stops here only if initializeIfUnset returns false, no disable
                // request is pending and the status-bar button is off.
                if (!LauncherIcons.initializeIfUnset(this) && !disabledRequested
                        && !StatusBarButton.enabled(this)) {
                    status = "Выключено";
                    stopSelf(id);
                    return;
                }
                if (intent != null && intent.getBooleanExtra("button_toggle", false)
                        && StatusBarButton.enabled(this)) {
                    // The toggle flips only when the stored value still equals expected, so a
                    // repeated tap with expected true flips once and the next sees false and does
                    // nothing.
                    synchronized (LauncherIcons.class) {
                        final var expected = intent.getBooleanExtra("expected", false);
                        if (LauncherIcons.enabled(this) == expected)
                            LauncherIcons.setEnabled(this, !expected);
                    }
                }
                // The poll is rerun immediately so the new state applies without waiting 20 s.
                worker.removeCallbacks(poll);
                worker.post(poll);
            } catch (Exception error) {
                failure("Не удалось изменить показ приложений. Повторите попытку.", error);
                stopSelf(id);
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is set before clearing the queue so a poll already running will not post itself
        // again; the interrupt aborts a blocked sync.
        stopping = true;
        worker.removeCallbacksAndMessages(null);
        thread.interrupt();
        thread.quitSafely();
        // If the feature is still enabled, status reports that the service stopped without
        // confirmation.
        status = LauncherIcons.enabled(this)
                ? "Служба остановлена; подтверждения работы нет" : status;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
