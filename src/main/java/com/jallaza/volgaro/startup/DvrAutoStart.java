package com.jallaza.volgaro.startup;

import android.content.Context;
import android.os.SystemClock;

import java.util.function.LongSupplier;

final class DvrAutoStart {
    private final LongSupplier clock;
    private long unavailableSince = -1;

    /**
     * Defaults to elapsedRealtime, which keeps counting in deep sleep; the other constructor takes
     * any clock.
     */
    DvrAutoStart() { this(SystemClock::elapsedRealtime); }

    DvrAutoStart(LongSupplier clock) { this.clock = clock; }

    void tick(Context app, int acc) {
    }

    void unavailable(Context app) {
    }
}
