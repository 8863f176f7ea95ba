/*
 * Restores a remembered sunshade position and per-feature assistant presets when a car session
 * starts, and follows manual shade moves. Progress is kept as strings in a Store so it outlasts
 * the object, while Port does every car read and write. tick is the periodic entry: a pending
 * manual move runs instead of everything else; otherwise power is checked, and a new session
 * record is written when the boot id changes or the session is inactive. Then the shade phase
 * machine (wait, sent, track, blocked, disabled) advances, and after a short delay the assistants
 * loop sends at most one preset write. A shared in-memory sampler decides when a shade reading has
 * settled, and unavailable() clears it after commands or lost state.
 */
package com.jallaza.volgaro.startup;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Staged automatic/manual restore and shade state machine. */
public final class RestoreEngine {
    /**
     * Shared time limit in ms for the shade wait phase and for assistant writes, counted from
     * session start or the latest assistant restart.
     */
    public static final long START_WINDOW = 120_000L;
    /**
     * Assistants are held off this long after controlStart in tick; shade restore is not delayed.
     */
    public static final long START_DELAY = 1_500L;
    /**
     * How long a sent shade command, automatic or manual, may stay unconfirmed before it is given
     * up.
     */
    public static final long SHADE_WAIT = 30_000L;

    /**
     * Session progress is persisted here; only the sampler, the manual move and the status texts
     * are kept in memory, and keys written in one save move together.
     */
    public interface Store {
        String get(String key, String fallback);
        void save(Map<String, String> values);

        /**
         * Any value Long.parseLong rejects, including a missing key read as the empty default,
         * yields fallback.
         */
        default long number(String key, long fallback) {
            try { return Long.parseLong(get(key, "")); } catch (NumberFormatException error) { return fallback; }
        }

        /**
         * Values go through String.valueOf, so booleans are stored as "true"/"false", the form the
         * "true".equals checks expect.
         */
        default void set(String key, Object value) { save(Map.of(key, String.valueOf(value))); }
        default void status(String key, String value) { set(key, value); }
    }

    /**
     * Any call may throw; some callers catch and record the message, others let it propagate.
     */
    public interface Port {
        int power() throws Exception;
        int shade() throws Exception;
        boolean shadeReady(int target) throws Exception;
        boolean setShade(int target) throws Exception;
        /**
         * When not overridden, a manual move to a different position is cancelled as rejected.
         */
        default boolean setShadeManually(int target) throws Exception { return false; }
        boolean parked() throws Exception;
        int read(Feature feature) throws Exception;
        boolean ready(Feature feature, int target) throws Exception;
        boolean write(Feature feature, int target) throws Exception;
    }

    public static final class Config {
        /**
         * When false, shade memory is disabled on each tick and nothing is restored or remembered.
         */
        public boolean shade;
        /**
         * Desired value per feature; a feature absent from the map is planned as -1 and skipped.
         */
        public final Map<Feature, Integer> targets = new LinkedHashMap<>();
    }

    private final Store store;
    private final Port port;
    /**
     * Shade value currently being watched for stability; -1 means no sample.
     */
    private int candidate = -1;
    /**
     * Consecutive samples, at least 1 s apart, that saw candidate.
     */
    private int stableCount;
    /**
     * Time of the previous sample; -1 makes the next sample start a fresh count.
     */
    private long lastSample = -1;
    /**
     * Set once this manual move has blocked automatic restore, so blocking happens once per move.
     */
    private boolean manualProtected;
    /**
     * Target of the pending manual move; -1 means none.
     */
    private int manualTarget = -1;
    /**
     * Start time of the pending manual move, measured against SHADE_WAIT.
     */
    private long manualStarted;
    public String status = "Ожидание автомобиля";
    public String shadeStatus = "Ожидание";

    public RestoreEngine(Store store, Port port) { this.store = store; this.port = port; }

    /**
     * Appends a timestamped line to a rolling log in assist.trace; newlines in the event are
     * flattened so one event stays one line.
     */
    public static void trace(Store store, long now, String event) {
        String line = now + " " + event.replace('\n', ' ');
        String value = store.get("assist.trace", "") + line + "\n";
        // split drops the trailing empty piece, so this counts real lines; at 81 lines the oldest
        // is dropped and the final newline restored.
        String[] lines = value.split("\n");
        if (lines.length > 80) value = String.join("\n", Arrays.copyOfRange(lines, lines.length - 80, lines.length)) + "\n";
        // The cut starts after a newline inside the last 16,000 characters, so no partial line is
        // kept at the front.
        if (value.length() > 16_000) value = value.substring(value.indexOf('\n', value.length() - 16_000) + 1);
        store.set("assist.trace", value);
    }

    /**
     * Clears the stability sampler so the next shade reading starts a new count at 1; used
     * whenever a reading may not continue the previous series.
     */
    public void unavailable() {
        candidate = -1;
        stableCount = 0;
        lastSample = -1;
    }

    /**
     * Debounces wake requests: a repeat for the same boot within 5 s of the last one is ignored,
     * while a clock that went backwards is not treated as a repeat.
     */
    public static void requestAssistantWake(Store store, long now, int boot) {
        long previous = store.number("assist.wake.at", -1);
        if (store.number("assist.wake.boot", -1) == boot && previous >= 0 && now >= previous && now - previous < 5_000) return;
        trace(store, now, "wake boot=" + boot);
        // tick sees the pending flag and restarts the assistant window through resetAssistants.
        store.save(Map.of("assist.wake.at", now + "", "assist.wake.boot", boot + "", "assist.wake.pending", "true"));
    }

    /** Ends the persisted session when the ignition is reported off. */
    public void powerEvent(int power) {
        // Any other power value leaves the session untouched.
        if (!Contracts.off(power)) return;
        if (manualActive()) cancelManualShade("Зажигание выключено · положение не подтверждено");
        // With the session inactive, the next tick with ignition on writes a new session record
        // through begin.
        store.set("session.active", false);
        unavailable();
    }

    /**
     * Writes a complete session record for this boot id in one save, so per-feature progress and
     * shade phase from a previous session are replaced together.
     */
    private void begin(long now, int session, Config config) {
        trace(store, now, "begin boot=" + session + " targets=" + config.targets);
        Map<String, String> values = new LinkedHashMap<>();
        values.put("session.boot", session + "");
        values.put("session.active", "true");
        values.put("session.start", now + "");
        // Zero lets controlStart in tick come from session.start and assist.autoStart alone.
        values.put("assist.manualStart", "0");
        values.put("assist.autoStart", now + "");
        values.put("assist.wake.pending", "false");
        values.put("shade.phase", config.shade ? "wait" : "disabled");
        // The position remembered earlier becomes this session's restore target; -1 when none is
        // saved.
        values.put("shade.target", store.number("shade.saved", -1) + "");
        values.put("shade.sent", "0");
        values.put("shade.confirmed", "");
        for (Feature feature : Feature.values()) {
            int target = config.targets.getOrDefault(feature, -1);
            // Unsupported targets are planned as -1.
            values.put("plan." + feature, (feature.index(target) >= 0 ? target : -1) + "");
            values.put("tries." + feature, "0");
            values.put("done." + feature, "");
            values.put("last." + feature, "0");
            values.put("result." + feature, "");
        }
        store.save(values);
        unavailable();
    }

    /** Adopts the supplied plan immediately and restarts the assistant window. */
    public void applyAssistants(long now, Config config) {
        resetAssistants(now, config, false);
    }

    /**
     * Replans all assistants and restarts their window; a car wakeup clears the manual start marker
     * and the pending wake flag.
     */
    private void resetAssistants(long now, Config config, boolean carWake) {
        // Only assistant keys change; session and shade keys are left as they are.
        trace(store, now, "reset wake=" + carWake + " targets=" + config.targets);
        Map<String, String> values = new LinkedHashMap<>();
        // Either branch makes controlStart in tick equal now, so START_DELAY and START_WINDOW
        // start over: a manual apply through manualStart, a car wake through autoStart.
        values.put("assist.manualStart", carWake ? "0" : now + "");
        if (carWake) {
            values.put("assist.autoStart", now + "");
            values.put("assist.wake.pending", "false");
        }
        for (Feature feature : Feature.values()) {
            int target = config.targets.getOrDefault(feature, -1);
            values.put("plan." + feature, (feature.index(target) >= 0 ? target : -1) + "");
            values.put("tries." + feature, "0");
            values.put("done." + feature, "");
            values.put("last." + feature, "0");
            values.put("result." + feature, "");
        }
        store.save(values);
    }

    public boolean manualActive() { return manualTarget >= 0; }

    /** Starts a manual shade move; optionally blocks automatic shade recovery for the session. */
    public void moveShade(long now, int car, Config config, boolean disarmAutomatic, int target) throws Exception {
        // All checks run before any state changes, so a thrown exception here leaves no pending
        // move.
        if (manualActive()) throw new IllegalStateException("Дождитесь завершения предыдущей команды");
        // Only a value that Contracts.shadeTarget returns unchanged is accepted.
        if (Contracts.shadeTarget(target) != target) throw new IllegalArgumentException("Неподдерживаемый процент");
        if (car < 0) throw new IllegalStateException("Не удалось определить загрузку ГУ");
        if (!Contracts.on(port.power())) throw new IllegalStateException("Включите зажигание");
        int current = port.shade();
        Contracts.shadeTarget(current);
        if (!port.shadeReady(target)) throw new IllegalStateException("Управление шторкой сейчас недоступно");
        // Power is read again because the ignition may have changed while shadeReady ran.
        if (!Contracts.on(port.power())) throw new IllegalStateException("Состояние автомобиля изменилось");
        manualProtected = false;
        // Blocking comes before the command so automatic restore cannot act against this move.
        if (disarmAutomatic) protectManualShade(now, car, config);
        store.save(Map.of("shade.manual.phase", "sent", "shade.manual.status", "Ожидаем " + target + "% · сейчас " + current + "%"));
        manualTarget = target;
        manualStarted = now;
        // Confirmation needs fresh stable samples taken after this point.
        unavailable();
        // Already at target: no command is sent, and tickManualShade confirms it once readings
        // settle.
        if (current == target) return;
        try {
            if (!port.setShadeManually(target)) {
                cancelManualShade("ГУ отклонило команду шторки");
            }
        } catch (Exception error) {
            cancelManualShade("Команда не подтверждена: " + error.getMessage());
            // The move is cancelled before rethrowing, so the caller gets the error with nothing
            // left pending.
            throw error;
        }
    }

    private void protectManualShade(long now, int car, Config config) {
        // A session record for this boot is written first; otherwise a later tick would call begin
        // and overwrite the blocked phase with wait.
        if (store.number("session.boot", -1) != car || !"true".equals(store.get("session.active", "false"))) {
            begin(now, car, config);
        }
        store.set("shade.phase", "blocked");
        unavailable();
        manualProtected = true;
    }

    /** Follows a pending manual shade move until it is confirmed, times out or the power changes. */
    public void tickManualShade(long now, int car, Config config, boolean active) throws Exception {
        if (!manualActive()) return;
        // tick passes active as true, so a move started without disarming still blocks automatic
        // restore once the engine ticks.
        if (active && !manualProtected) protectManualShade(now, car, config);
        if (now - manualStarted > SHADE_WAIT) {
            cancelManualShade("Положение не подтверждено за 30 секунд");
            return;
        }
        if (!Contracts.on(port.power())) {
            cancelManualShade("Состояние автомобиля изменилось · положение не подтверждено");
            return;
        }
        int value = port.shade();
        Contracts.shadeTarget(value);
        store.set("shade.manual.status", "Ожидаем " + manualTarget + "% · сейчас " + value + "%");
        // Confirmation needs three samples of the target value at least 1 s apart, so at least 2 s
        // pass between the first and third.
        if (!stable(now, value) || value != manualTarget) return;
        // Power is checked again so a position is not confirmed just as the ignition changes.
        if (!Contracts.on(port.power())) {
            cancelManualShade("Состояние автомобиля изменилось · память сохранена");
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("shade.manual.phase", "confirmed");
        values.put("shade.manual.status", "Установлено: " + value + "%");
        // From tick with shade memory on, the manual position becomes the remembered one and
        // tracking resumes.
        if (active && config.shade) {
            values.put("shade.saved", value + "");
            values.put("shade.phase", "track");
        } else if (manualProtected) {
            values.put("shade.phase", "disabled");
        }
        store.save(values);
        manualTarget = -1;
        unavailable();
    }

    /**
     * shade.phase is left as it is, so a move that already blocked automatic restore keeps it
     * blocked.
     */
    public void cancelManualShade(String message) {
        manualTarget = -1;
        unavailable();
        store.save(Map.of("shade.manual.phase", "failed", "shade.manual.status", message));
    }

    public void tick(long now, int car, Config config) throws Exception {
        if (manualActive()) {
            // A pending manual move takes precedence over automatic restore.
            tickManualShade(now, car, config, true);
            return;
        }
        // A negative boot id cannot be matched to a session, so nothing runs.
        if (car < 0) throw new IllegalStateException("Не удалось определить загрузку ГУ");
        int power = port.power();
        if (Contracts.off(power)) {
            powerEvent(power);
            status = "Зажигание выключено · сохранённая шторка защищена";
            return;
        }
        // Neither on nor off: the sampler is cleared and the session kept.
        if (!Contracts.on(power)) { unavailable(); status = "Состояние зажигания неизвестно"; return; }
        if (store.number("session.boot", -1) != car || !"true".equals(store.get("session.active", "false"))) begin(now, car, config);
        long start = store.number("session.start", now);
        if ("true".equals(store.get("assist.wake.pending", "false"))) resetAssistants(now, config, true);
        shade(now, start, config);
        // Latest of session start, car wake and manual apply; e.g. start 10,000, autoStart 10,000
        // and manualStart 40,000 give 40,000.
        long controlStart = Math.max(start, Math.max(store.number("assist.autoStart", 0), store.number("assist.manualStart", 0)));
        if (now - controlStart < START_DELAY) {
            // Remaining delay rounded up to whole seconds: 200 ms elapsed leaves 1,300 ms, and
            // (1,300 + 999) / 1000 = 2.
            status = "Автомобиль подключён · ассистенты через " + ((START_DELAY - (now - controlStart) + 999) / 1000) + " с";
            return;
        } else status = "Автомобиль подключён";
        assistants(now, controlStart, config);
    }

    private void shade(long now, long start, Config config) throws Exception {
        if (!config.shade) { store.set("shade.phase", "disabled"); unavailable(); shadeStatus = "Запоминание выключено"; return; }
        // A missing phase is treated as blocked.
        String phase = store.get("shade.phase", "blocked");
        // Re-enabling memory resumes tracking the current position instead of restoring.
        if (phase.equals("disabled")) { store.set("shade.phase", "track"); phase = "track"; }
        // blocked stays until begin writes a new phase for a later session.
        if (phase.equals("blocked")) { shadeStatus = "Восстановление не подтверждено · память сохранена"; return; }
        int value;
        try { value = port.shade(); Contracts.shadeTarget(value); } catch (Exception error) { unavailable(); shadeStatus = error.getMessage(); return; }
        // Called once per pass so each tick adds exactly one sample.
        boolean stable = stable(now, value);
        int target = (int) store.number("shade.target", -1);
        if (phase.equals("wait")) {
            shadeStatus = "Ожидание восстановления · " + value + "%";
            if (now - start > START_WINDOW) { blockShade(); return; }
            // Nothing saved: once the reading settles it is taken as the position to remember.
            if (target < 0 && !stable) return;
            if (target < 0) { store.set("shade.phase", "track"); remember(value); return; }
            target = Contracts.shadeTarget(target);
            // Already at the saved position: no command, only wait for it to settle.
            if (value == target) {
                if (stable) { store.set("shade.phase", "track"); remember(value); }
                return;
            }
            if (!port.shadeReady(target)) return;
            // Re-check the power state right before sending the restore command.
            if (!Contracts.on(port.power())) return;
            // The sent phase and its time are saved before the command, so later ticks wait for
            // confirmation instead of sending again.
            store.save(Map.of("shade.phase", "sent", "shade.sent", now + ""));
            unavailable();
            // A rejected command blocks restore for the rest of the session.
            if (!port.setShade(target)) { blockShade(); return; }
            shadeStatus = "Восстанавливаем " + target + "%";
            return;
        }
        if (phase.equals("sent")) {
            int goal = target >= 0 ? Contracts.shadeTarget(target) : -1;
            shadeStatus = "Ожидание позиции " + goal + "% · сейчас " + value + "%";
            if (value == goal && stable) { store.save(Map.of("shade.phase", "track", "shade.confirmed", now + "")); remember(value); }
            else if (now - store.number("shade.sent", now) > SHADE_WAIT) blockShade();
            return;
        }
        // In track every stable reading is saved again, so a later position becomes the remembered
        // one once it settles.
        if (phase.equals("track") && stable) remember(value); else shadeStatus = "Положение " + value + "% · ожидаем остановки";
    }

    /**
     * Walks features in declaration order and sends at most one write per call, returning right
     * after it; a feature is finished once its done key is non-empty.
     */
    private void assistants(long now, long start, Config config) throws Exception {
        for (Feature feature : Feature.values()) {
            int target = (int) store.number("plan." + feature, -1);
            if (feature.index(target) < 0 || !store.get("done." + feature, "").isEmpty()) continue;
            // The plan differs from the current settings when they changed mid-session; that
            // feature waits for the next session.
            if (config.targets.getOrDefault(feature, -1) != target) {
                store.set("done." + feature, "Настройка изменена · применится при следующем запуске");
                continue;
            }
            // start here is controlStart, so a wake or manual apply reopens the window.
            if (now - start > START_WINDOW) {
                trace(store, now, "expired " + feature);
                store.set("done." + feature, "Не применено за время запуска");
                continue;
            }
            try {
                int current = port.read(feature);
                String observation = current + "->" + target;
                // Only changes in the read-to-target pair are traced, so repeated identical reads
                // add no lines.
                if (!observation.equals(store.get("observed." + feature, ""))) {
                    trace(store, now, "read " + feature + " " + observation);
                    store.set("observed." + feature, observation);
                }
                // A feature already at its target is confirmed without any write.
                if (current == target) {
                    trace(store, now, "confirmed " + feature + " value=" + current + " tries=" + store.number("tries." + feature, 0));
                    store.set("done." + feature, "Подтверждено: " + feature.label(target));
                    continue;
                }
                long tries = store.number("tries." + feature, 0);
                // At least 5 s between writes for a feature; the read check comes first, so a
                // matching read ends the feature even inside that gap.
                if (now - store.number("last." + feature, 0) < 5_000) continue;
                // Example: writes at 0, 5 and 10 s; a read at 15 s or later that still differs
                // ends the feature unconfirmed.
                if (tries >= 3) { store.set("done." + feature, "Нет подтверждения после 3 попыток"); continue; }
                if (!port.ready(feature, target)) continue;
                // Presets are written only after the car starts in P.
                if (!port.parked()) { status = "Автомобиль подключён · ждём положения P"; return; }
                // Power is checked again just before the write so nothing is sent after the
                // ignition changes.
                if (!Contracts.on(port.power())) return;
                // The try and its time are saved before writing, so a write that throws still
                // counts as a try and is rate-limited.
                store.save(Map.of("tries." + feature, (tries + 1) + "", "last." + feature, now + ""));
                boolean queued = port.write(feature, target);
                trace(store, now, "write " + feature + " target=" + target + " accepted=" + queued);
                store.set("result." + feature, queued ? "Команда отправлена · ждём подтверждения" : "Команда отклонена");
                return;
            } catch (Exception error) {
                // A failing feature only records the error; the loop goes on to the next feature.
                store.set("result." + feature, "Недоступно: " + error.getMessage());
            }
        }
    }

    /**
     * Returns true once the same value is seen in three samples, each at least 1 s and at most 5 s
     * after the previous call. Since lastSample moves on every call, calls closer than 1 s apart
     * never raise the count. Example: readings of 40 at 0, 1,000 and 2,000 ms give counts 1, 2, 3
     * and true.
     */
    private boolean stable(long now, int value) {
        if (lastSample < 0 || now - lastSample > 5_000 || candidate != value) { candidate = value; stableCount = 1; }
        else if (now - lastSample >= 1_000) stableCount++;
        lastSample = now;
        return stableCount >= 3;
    }

    /**
     * Stops automatic restore until a later session; the remembered value in shade.saved is kept.
     */
    private void blockShade() { store.set("shade.phase", "blocked"); unavailable(); shadeStatus = "Восстановление не подтверждено · память сохранена"; }
    /**
     * With the ignition not on, the reading is not saved and the sampler is cleared.
     */
    private void remember(int value) throws Exception { if (!Contracts.on(port.power())) { unavailable(); return; } store.set("shade.saved", value); shadeStatus = "Запомнено: " + value + "%"; }
}
