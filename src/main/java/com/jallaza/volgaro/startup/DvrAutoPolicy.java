package com.jallaza.volgaro.startup;

/** Allows one automatic DVR start per boot cycle while enabled and powered on. */
final class DvrAutoPolicy {
    /**
     * After an attempt, another start needs a known cycle (>= 0) that differs from the attempted
     * one.
     */
    static boolean shouldStart(boolean enabled, int accState, boolean attempted, int attemptedCycle, int currentCycle) {
        return enabled && Contracts.on(accState)
                && (!attempted || currentCycle >= 0 && attemptedCycle != currentCycle);
    }
    private DvrAutoPolicy() {}
}
