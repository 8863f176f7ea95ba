/*
 * Tracks whether beta updates are permitted and gates channel choice on that flag; every method
 * locks the instance, so a value set by record or clear is seen consistently on other threads.
 */
package com.jallaza.volgaro.startup.ota;

final class BetaAccess {
    private boolean eligible;

    synchronized void clear() {
        eligible = false;
    }

    synchronized void record(boolean registered, boolean allowed) {
        eligible = registered && allowed;
    }

    synchronized boolean allowed() {
        return eligible;
    }

    synchronized String effectiveChannel(String saved) {
        // A saved "beta" falls back to "stable" whenever eligibility is false, for example after
        // clear.
        return eligible && "beta".equals(saved) ? "beta" : "stable";
    }

    synchronized void requireSelection(String channel) {
        if (!"stable".equals(channel) && !"beta".equals(channel)) {
            throw new IllegalArgumentException("Неизвестный канал");
        }
        if ("beta".equals(channel) && !eligible) {
            throw new IllegalStateException("Доступ к beta ещё не подтверждён");
        }
    }
}
