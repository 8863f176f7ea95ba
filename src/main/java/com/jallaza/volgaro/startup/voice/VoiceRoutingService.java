/*
 * Keeps a foreground service that routes presses from the OEM voice port either to the stock
 * assistant or to a companion voice app, based on a persisted choice. A tick on a private
 * HandlerThread reconnects the OEM port and the bound companion service. It replays an interrupted
 * switch recorded as restore_pending, then enables or restores routing through RoutingEngine. Key
 * presses, lab switches and shutdown are posted to the same worker, so engine calls never overlap.
 * The choice, the pending flag, the lab target and the last status text are shared with the app
 * through device-protected preferences.
 */
package com.jallaza.volgaro.startup.voice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import com.jallaza.volgaro.startup.BuildConfig;
import com.jallaza.volgaro.startup.MainActivity;
import com.jallaza.volgaro.startup.UserStatus;

import java.io.IOException;

import ru.renlenor.routing.BoundService;
import ru.renlenor.routing.OemVoicePort;
import ru.renlenor.routing.VoiceContract;

public final class VoiceRoutingService extends Service {
    public static final String LAB =
            "ru.example.volgaro.voice.zipformerlab";
    private HandlerThread thread;
    private Handler worker;
    private OemVoicePort oem;
    private BoundService voice;
    private RoutingEngine engine;
    /**
     * One Binder for the service's lifetime, sent with every ARM call, so the companion always
     * receives the same token.
     */
    private final Binder guardianToken = new Binder();
    /**
     * Volatile because onDestroy sets it on the main thread while the tick and key handler read it
     * on the worker.
     */
    private volatile boolean stopping;
    /**
     * Whether the pending-restore replay has run since the last connect; disconnect clears it, so
     * every reconnect replays again.
     */
    private boolean checked;
    /**
     * Set around the startup restore; the key press handler drops presses while it is true.
     */
    private boolean recovering;
    /**
     * Connect error kept when a pending restore lets connect continue; Port.ready returns it
     * instead of querying the companion.
     */
    private String voiceProblem;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (stopping) return;
            try {
                boolean enabled = desired(VoiceRoutingService.this);
                boolean pending = prefs(VoiceRoutingService.this).getBoolean("restore_pending", false);
                // Neither custom routing chosen nor an unfinished switch to undo, so there is
                // nothing to do and the service stops.
                if (!enabled && !pending) {
                    report("Штатный помощник");
                    stopSelf();
                    return;
                }
                // A null companion is tolerated because stock mode may run unbound; only a dead
                // binder forces a reconnect.
                if (oem == null || !oem.alive()
                        || (voice != null && !voice.alive())) {
                    disconnect();
                    connect(enabled);
                }
                // Runs once per connection, before the current choice is acted on, so an
                // interrupted switch is undone first.
                if (!checked) {
                    checked = true;
                    if (pending) {
                        recovering = true;
                        engine.restore();
                        recovering = false;
                    }
                }
                // Read again rather than reusing enabled, so a choice committed by select() during
                // the steps above is honoured.
                if (desired(VoiceRoutingService.this)) {
                    if (engine.active()) {
                        String ready = call(VoiceContract.STATUS, null);
                        // Any companion status other than READY or BUSY returns routing to the
                        // stock assistant and shows that status.
                        if (!"READY".equals(ready) && !"BUSY".equals(ready)) {
                            engine.restore();
                            report(ready);
                        }
                    } else report(engine.enable());
                } else {
                    engine.restore();
                    report("Штатный помощник: возврат запрошен");
                    stopSelf();
                    return;
                }
            } catch (Exception error) {
                report("Ожидаем подключения: " + error.getMessage());
                disconnect();
                checked = false;
            }
            // Single chain of ticks: onStartCommand removes a queued tick before posting a new
            // one.
            if (!stopping) worker.postDelayed(this, 5_000L);
        }
    };

    /**
     * Device-protected storage keeps these values readable before the user unlocks the device.
     */
    public static SharedPreferences prefs(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("voice_routing", MODE_PRIVATE);
    }

    private static boolean desired(Context context) {
        return VoiceRoutingPolicy.desired(BuildConfig.BETA_FEATURES,
                prefs(context).getBoolean("custom", false));
    }

    /**
     * A pending restore can require the service even when custom routing is off.
     */
    public static void startIfNeeded(Context context) {
        if (VoiceRoutingPolicy.needsService(BuildConfig.BETA_FEATURES,
                prefs(context).getBoolean("custom", false),
                prefs(context).getBoolean("restore_pending", false)))
            context.startForegroundService(new Intent(context, VoiceRoutingService.class));
    }

    public static void select(Context context, boolean useCustom) {
        // commit() writes synchronously, so the service started next reads the new choice.
        prefs(context).edit().putBoolean("custom", useCustom).commit();
        startIfNeeded(context);
    }

    public static String status(Context context) {
        return UserStatus.voice(detail(context));
    }
    public static String detail(Context context) {
        return prefs(context).getString("status", "Штатный помощник");
    }
    public static String target(Context context) {
        // The lab flag selects which of the two companion packages is bound and checked.
        return prefs(context).getBoolean("lab", false) ? LAB :
                "ru.example.volgaro.voice";
    }
    /** The switch itself runs on the service's worker, in order with the engine's calls. */
    public static void selectLab(Context context, boolean selected) {
        context.startForegroundService(new Intent(context, VoiceRoutingService.class).putExtra("lab", selected));
    }
    private void report(String status) {
        // apply() writes asynchronously; the most recent status wins.
        prefs(this).edit().putString("status", status).apply();
    }

    /**
     * Enters the foreground at once, as startForegroundService requires, before creating the
     * worker thread.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "voice_router", "Кнопка голосового помощника",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 86,
                new Intent(this, MainActivity.class).putExtra("page", 8),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        startForeground(86, new Notification.Builder(this, "voice_router")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Штурман · голосовая кнопка")
                .setContentText("Выбор помощника и восстановление подключения")
                .setContentIntent(open).build());
        thread = new HandlerThread("RenlenorVoiceRouter");
        thread.start();
        worker = new Handler(thread.getLooper());
    }
    /**
     * Restarts with a null intent under START_STICKY fall through to a plain tick.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        worker.removeCallbacks(tick);
        if (intent != null && intent.hasExtra("lab")) {
            boolean lab = intent.getBooleanExtra("lab", false);
            worker.post(() -> applyAssistantSwitch(lab));
        } else worker.post(tick);
        return START_STICKY;
    }
    /**
     * Finishes any pending restore against the current target before changing it, then disconnects
     * so the next tick binds the new package. If the restore fails, the lab flag is not written
     * and the old target stays.
     */
    private void applyAssistantSwitch(boolean lab) {
        try {
            if (prefs(this).getBoolean("restore_pending", false)) {
                // Stock-mode connect is enough to build an engine that can restore.
                if (engine == null) connect(false);
                engine.restore();
            }
            disconnect();
            prefs(this).edit().putBoolean("lab", lab).commit();
        } catch (Exception error) {
            report("Смена помощника отложена: " + error.getMessage());
        }
        worker.post(tick);
    }
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Opens the OEM port, then binds the companion. In custom mode the companion must have version
     * code at least 31 and a signature matching this app. If either check fails while a restore is
     * pending, the error is kept in voiceProblem so the engine can still restore; otherwise it is
     * rethrown. Stock mode binds with flags 0, without creating the service, and ignores failure.
     */
    private void connect(boolean custom) throws Exception {
        oem = new OemVoicePort(this);
        oem.open(true);
        voiceProblem = null;
        if (custom) {
            try {
                PackageManager packages = getPackageManager();
                if (packages.getPackageInfo(target(this), 0)
                        .getLongVersionCode() < 31) {
                    throw new IllegalStateException("Обновите Штурман Голос до 0.8.2");
                }
                if (packages.checkSignatures(getPackageName(), target(this))
                        != PackageManager.SIGNATURE_MATCH) {
                    throw new SecurityException("Подпись Voice не совпадает со Start");
                }
                voice = new BoundService(this,
                        target(this),
                        "ru.example.volgaro.voice.VoiceRouteBridge",
                        Context.BIND_AUTO_CREATE);
                voice.binder("ru.example.volgaro.voice.RouteBridge.v1");
            } catch (Exception error) {
                if (voice != null) { voice.close(); voice = null; }
                voiceProblem = error.getMessage();
                if (!prefs(this).getBoolean("restore_pending", false)) throw error;
            }
        } else {
            try {
                voice = new BoundService(this,
                        target(this),
                        "ru.example.volgaro.voice.VoiceRouteBridge", 0);
            } catch (Exception ignored) {
                voice = null;
            }
        }
        // Adapts the OEM port and companion Binder calls into the engine's steps, and backs its
        // journal with the restore_pending preference.
        engine = new RoutingEngine(new RoutingEngine.Port() {
            @Override public String ready() throws Exception {
                if (voiceProblem != null) return voiceProblem;
                if (oem.engineStatus() != 2) return "Штатный голосовой движок ещё не подключён";
                return call(VoiceContract.STATUS, null);
            }
            @Override public void arm() throws Exception {
                if (!"ARMED".equals(call(VoiceContract.ARM, guardianToken)))
                    throw new IOException("Voice ещё не готов");
            }
            @Override public void disableStock() throws Exception {
                if (!desired(VoiceRoutingService.this))
                    throw new IllegalStateException("Выбран штатный помощник");
                oem.disable();
            }
            @Override public void cancelAndRelease() throws Exception {
                // If the companion package is absent, nothing can hold the microphone. An
                // installed but unbound companion leaves the microphone state unknown and throws.
                // A bound companion whose binder died returns.
                if (voice == null || !voice.alive()) {
                    try { getPackageManager()
                            .getPackageInfo(target(VoiceRoutingService.this), 0); }
                    catch (PackageManager.NameNotFoundException absent) { return; }
                    if (voice == null || voice.alive())
                        throw new IOException("Для возврата подключите Штурман Голос; состояние микрофона неизвестно");
                    return;
                }
                // After CANCEL, polls MIC_STATE every 50 ms for up to 5 s until MIC_RELEASED.
                call(VoiceContract.CANCEL, null);
                long until = SystemClock.elapsedRealtime() + 5_000L;
                while (!"MIC_RELEASED".equals(call(VoiceContract.MIC_STATE, null))) {
                    if (SystemClock.elapsedRealtime() > until)
                        throw new IOException("Микрофон ещё занят");
                    Thread.sleep(50);
                }
            }
            @Override public void enableStock() throws Exception { oem.enable(); }
            @Override public void disarm() throws Exception {
                // Only a live companion is asked to disarm.
                if (voice != null && voice.alive()
                        && !"DISARMED".equals(call(VoiceContract.DISARM, null)))
                    throw new IOException("Voice ещё освобождает запись");
            }
            @Override public String listen() throws Exception { return call(VoiceContract.LISTEN, null); }
        }, new RoutingEngine.Journal() {
            @Override public boolean pending() {
                return prefs(VoiceRoutingService.this).getBoolean("restore_pending", false);
            }
            // A failed commit throws, so the engine never continues believing the flag is stored.
            @Override public void pending(boolean active) {
                if (!prefs(VoiceRoutingService.this).edit()
                        .putBoolean("restore_pending", active).commit())
                    throw new IllegalStateException("Не удалось сохранить состояние переключения");
            }
        });
        // Presses arrive from the OEM port and are posted to the worker. They are ignored while
        // stopping, recovering, without an engine or when custom routing is not chosen.
        oem.subscribe(keyCode -> worker.post(() -> {
            if (stopping || recovering || engine == null || !desired(VoiceRoutingService.this)) return;
            try {
                String result = engine.press(keyCode,
                        SystemClock.elapsedRealtime());
                // Null and LISTENING are silent; BUSY gets a fixed message, and any other result
                // is shown as is.
                if (result != null && !"LISTENING".equals(result))
                    report("BUSY".equals(result) ? "Штурман уже обрабатывает команду" : result);
            } catch (Exception e) {
                report("Вызов не выполнен: " + e.getMessage());
                // After a failed press, a tick runs immediately instead of waiting up to 5 s.
                worker.removeCallbacks(tick);
                worker.post(tick);
            }
        }));
    }
    /**
     * Sends one transaction on the v1 interface, with the token written only for ARM.
     * readException rethrows an exception reported by the companion, and the reply's string is
     * returned. Both parcels are recycled in every case.
     */
    private String call(int code, IBinder token) throws Exception {
        if (voice == null) throw new IOException("Откройте Штурман Голос для настройки");
        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("ru.example.volgaro.voice.RouteBridge.v1");
            if (code == VoiceContract.ARM) request.writeStrongBinder(token);
            if (!voice.binder("ru.example.volgaro.voice.RouteBridge.v1")
                    .transact(code, request, reply, 0))
                throw new IOException("Voice API недоступен");
            reply.readException();
            return reply.readString();
        } finally { request.recycle(); reply.recycle(); }
    }
    /**
     * Dropping the engine and clearing checked makes the next connect rebuild everything and
     * replay a pending restore.
     */
    private void disconnect() {
        if (oem != null) { oem.close(); oem = null; }
        if (voice != null) { voice.close(); voice = null; }
        engine = null;
        checked = false;
    }
    @Override public void onDestroy() {
        // Set first so a tick or key press already queued does nothing.
        stopping = true;
        worker.removeCallbacks(tick);
        // The restore is queued after work already on the worker. quitSafely ends the thread once
        // those queued messages have run.
        worker.post(() -> {
            try { if (engine != null) engine.restore(); }
            catch (Exception ignored) {
                report("Возврат штатного помощника ожидает подключения");
            } finally {
                disconnect(); thread.quitSafely();
            }
        });
        super.onDestroy();
    }
}
