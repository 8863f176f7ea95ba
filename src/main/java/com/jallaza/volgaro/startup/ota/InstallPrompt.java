/*
 * Keeps one install prompt for the current session and drops offers tagged with a stale or
 * negative id; it hands the prompt out once automatically, and again on explicit request.
 */
package com.jallaza.volgaro.startup.ota;

final class InstallPrompt<T> {
    private int session = -1;
    private T prompt;
    private boolean attempted;

    synchronized void reset(int id) {
        session = id;
        prompt = null;
        attempted = false;
    }

    synchronized boolean offer(int id, T value) {
        if (id < 0 || id != session) return false;
        prompt = value;
        attempted = false;
        return true;
    }

    synchronized boolean available() {
        return prompt != null;
    }

    synchronized T take(boolean explicit, boolean foreground) {
        // Returns null in the background or when empty; a non-explicit take after an earlier take
        // stays null until offer or reset clears attempted.
        if (!foreground || prompt == null || !explicit && attempted) return null;
        attempted = true;
        return prompt;
    }
}
