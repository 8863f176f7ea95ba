package com.jallaza.volgaro.startup;

import android.content.Context;
import android.os.SystemClock;

import com.jallaza.volgaro.startup.dvr.DvrService;

import java.util.function.LongSupplier;

final class DvrAutoStart {
    /** How long vehicle data may be missing before automatic recording stops. */
    static final long GRACE_MS = 30_000L;
    private final LongSupplier clock;
    private long unavailableSince = -1;
    private boolean prompted, ignition;

    /**
     * Defaults to elapsedRealtime, which keeps counting in deep sleep; the other constructor takes
     * any clock.
     */
    DvrAutoStart() { this(SystemClock::elapsedRealtime); }

    DvrAutoStart(LongSupplier clock) { this.clock = clock; }

    /** One automatic start per boot at ignition-on; ignition going off stops the recording once. */
    void tick(Context app, int acc) {
        unavailableSince = -1;
        boolean wasOn = ignition;
        if (Contracts.on(acc) || Contracts.off(acc)) ignition = Contracts.on(acc);
        DvrSettings settings = new DvrSettings(app);
        if (!settings.automatic()) return;
        if (Contracts.off(acc)) {
            prompted = false;
            if (wasOn && recording()) {
                DvrService.stop(app);
                settings.prefs.set("dvr.auto.status", "Автозапись: зажигание выключено, запись остановлена");
            }
            return;
        }
        if (!DvrAutoPolicy.shouldStart(true, acc, "true".equals(settings.prefs.get("dvr.attempted", "false")),
                (int) settings.prefs.number("dvr.boot", -1), DvrSettings.boot(app))) return;
        if (DvrService.isArmed()) {
            settings.suppress(app);
            DvrService.start(app, settings.cameras(), settings.tree());
            settings.prefs.set("dvr.auto.status", "Автозапись: запись начата при запуске автомобиля");
        } else if (!prompted) {
            prompted = true;
            DvrService.awaitForeground(app);
            settings.prefs.set("dvr.auto.status", "Автозапись: откройте Старт, чтобы начать запись");
        }
    }

    /** After the grace period without vehicle data, automatic recording stops and says so. */
    void unavailable(Context app) {
        long now = clock.getAsLong();
        if (unavailableSince < 0) unavailableSince = now;
        DvrSettings settings = new DvrSettings(app);
        if (now - unavailableSince < GRACE_MS || !settings.automatic() || !recording()) return;
        DvrService.stop(app);
        settings.prefs.set("dvr.auto.status", "Автозапись остановлена: нет данных автомобиля");
    }

    /** A recording that runs, not a service that only waits armed. */
    private static boolean recording() { DvrService.State state = DvrService.snapshot(); return state.active || state.busy; }
}
