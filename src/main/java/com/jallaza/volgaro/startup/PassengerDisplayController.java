/*
 * Tracks whether the passenger screen is lit and which saved mode is selected, and runs one read
 * or one switch at a time on a single worker thread. selectMode saves the mode to Preferences; for
 * NONE it publishes a disabled state and refreshes, and for any other mode it starts
 * StartupService and submits that mode, while refresh submits a read-only request. submit marks
 * the state busy and calls changed. The worker opens an OemVehicle, reads the screen and may set
 * it, then posts the result to the main looper. There the result replaces the state only if the
 * saved mode still matches. After close, new requests are ignored and pending results are dropped.
 */
package com.jallaza.volgaro.startup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Owns one passenger-display mutation and rejects overlapping requests. */
final class PassengerDisplayController {
    /**
     * Immutable snapshot for the UI; each change replaces the whole object instead of editing
     * fields.
     */
    static final class State {
        /**
         * True when the last reading was 0 and false for any other reading; null while the screen
         * state is unknown or not yet read.
         */
        final Boolean lit;
        final PassengerDisplayMode mode;
        final boolean supported;
        /**
         * While true, submit and selectMode ignore calls until a result arrives with busy cleared.
         */
        final boolean busy;
        final String message;

        State(Boolean lit, PassengerDisplayMode mode, boolean supported, boolean busy,
              String message) {
            this.lit = lit;
            this.mode = mode;
            this.supported = supported;
            this.busy = busy;
            this.message = message;
        }
    }

    private final Context context;
    private final Runnable changed;
    /**
     * Results from the worker are posted here, so the state is replaced and changed runs on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written by submit's caller and by the main-thread callback; volatile makes each new snapshot
     * visible to readers on other threads.
     */
    private volatile State state;
    private boolean closed;

    PassengerDisplayController(Context context, Runnable changed) {
        this.context = context.getApplicationContext();
        this.changed = changed;
        // Starts with lit unknown and the saved mode, so the mode can be shown before any reading.
        this.state = new State(null, new Preferences(this.context).passengerDisplayMode(),
                PassengerDisplayMode.supportedDevice(), false,
                "Состояние ещё не прочитано");
    }

    State state() { return state; }

    void refresh() { submit(null); }

    void selectMode(PassengerDisplayMode mode) {
        // A mode change made while a request is running is dropped, not queued.
        if (closed || state.busy) return;
        // On an unsupported device only NONE can be stored.
        if (mode != PassengerDisplayMode.NONE && !PassengerDisplayMode.supportedDevice()) return;
        // The mode is saved before any command, because the worker and the main-thread callback
        // compare against the saved value; save throws IllegalStateException if the commit fails.
        new Preferences(context).setPassengerDisplayMode(mode);
        if (mode == PassengerDisplayMode.NONE) {
            // NONE sends no command; the last lit value is kept and the refresh below reads the
            // screen again.
            state = new State(state.lit, mode, PassengerDisplayMode.supportedDevice(), false,
                    "Режим выключен · штатное управление экраном восстановлено");
            changed.run();
            refresh();
        } else {
            // A mode other than NONE makes Preferences.backgroundEnabled true on a supported
            // device, and the service is started before the command is queued.
            StartupService.start(context, false);
            submit(mode);
        }
    }

    /**
     * A null requested value means read only; otherwise the target of that mode is applied. The
     * mode stored in the state always comes from Preferences, not from requested.
     */
    private synchronized void submit(PassengerDisplayMode requested) {
        if (closed || state.busy) return;
        PassengerDisplayMode mode = new Preferences(context).passengerDisplayMode();
        boolean supported = PassengerDisplayMode.supportedDevice();
        // Busy is published before the task is queued, so a second call returns at the check above
        // until the result is delivered.
        state = new State(state.lit, mode, supported, true,
                requested == null ? "Проверяем экран пассажира…" : "Применяем режим экрана пассажира…");
        changed.run();
        worker.execute(() -> {
            State result;
            if (!supported) {
                result = new State(null, mode, false, false,
                        "Управление экраном не поддерживается на этом ГУ");
            } else {
                try (OemVehicle car = new OemVehicle(context)) {
                    car.open(message -> {});
                    // Both index 0 and index 1 must report ready; otherwise the unit is reported
                    // as unsupported even though the device check passed.
                    if (!car.passengerScreenReady(0) || !car.passengerScreenReady(1)) {
                        result = new State(null, mode, true, false,
                                "Управление экраном пассажира не поддерживается на этом ГУ");
                    } else {
                        // Reading 0 means on and any other value means off, which matches
                        // target(): ALWAYS_ON gives 0 and ALWAYS_OFF gives 1.
                        int current = car.passengerScreen();
                        if (requested == null) {
                            result = new State(current == 0, mode, true, false,
                                    current == 0 ? "Экран пассажира включён"
                                            : "Экран пассажира выключен");
                        } else {
                            int target = requested.target();
                            if (current == target) {
                                result = new State(target == 0, mode, true, false,
                                        target == 0 ? "Экран пассажира уже включён"
                                                : "Экран пассажира уже выключен");
                            } else if (new Preferences(context).passengerDisplayMode() != requested) {
                                result = new State(current == 0, mode, true, false,
                                        "Режим изменён · команда отменена");
                            } else if (!car.setPassengerScreen(target)) {
                                result = new State(current == 0, mode, true, false,
                                        "Штатный сервис отклонил команду; режим сохранён для повторной попытки");
                            } else {
                                // Polls every 200 ms for up to 3000 ms, about 15 reads, until the
                                // screen reports the target; at least one read happens after the
                                // command.
                                long deadline = SystemClock.elapsedRealtime() + 3000;
                                int observed;
                                do {
                                    Thread.sleep(200);
                                    observed = car.passengerScreen();
                                } while (observed != target
                                        && SystemClock.elapsedRealtime() < deadline);
                                // lit follows the last observed value even when confirmation timed
                                // out.
                                result = new State(observed == 0, mode, true, false,
                                        observed == target
                                                ? (target == 0 ? "Экран пассажира включён"
                                                        : "Экран пассажира выключен")
                                                : "Команда отправлена, но состояние не подтвердилось; режим сохранён");
                            }
                        }
                    }
                } catch (Exception error) {
                    // Failures opening or reading the vehicle, and an interrupted sleep, land
                    // here; lit becomes unknown while the saved mode is kept.
                    Log.w("PassengerDisplay", "Cannot read passenger screen", error);
                    result = new State(null, mode, supported, false,
                            "Не удалось проверить экран. Выбранный режим сохранён; повторите проверку.");
                }
            }
            // The lambda below needs an effectively final copy of result.
            State completed = result;
            main.post(() -> {
                // After close the result is dropped and changed is not called.
                if (closed) return;
                PassengerDisplayMode latest = new Preferences(context).passengerDisplayMode();
                // If the saved mode no longer matches the one the worker used, the result is
                // discarded and lit is reset to unknown.
                state = latest == completed.mode ? completed
                        : new State(null, latest, supported, false,
                                "Режим изменён · обновите состояние экрана");
                changed.run();
            });
        });
    }

    /**
     * Running work is allowed to finish, because shutdown only refuses new tasks, and the closed
     * flag suppresses its result.
     */
    synchronized void close() {
        closed = true;
        worker.shutdown();
    }
}
