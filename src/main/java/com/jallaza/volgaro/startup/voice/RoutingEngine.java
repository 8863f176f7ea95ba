/*
 * Takes over a hardware voice key. enable arms the port and disables stock handling, press turns
 * qualifying key events into listen results, and restore reverses the takeover. The journal's
 * pending flag is set before stock handling is disabled and is cleared only after a full undo, so
 * a later enable or restore sees an unfinished takeover and reverses it.
 */
package com.jallaza.volgaro.startup.voice;

import ru.renlenor.routing.OemVoicePort;

public final class RoutingEngine {
    public interface Port {
        String ready() throws Exception;
        void arm() throws Exception;
        void enableStock() throws Exception;
        void disarm() throws Exception;
        String listen() throws Exception;
        void disableStock() throws Exception;
        void cancelAndRelease() throws Exception;
    }

    public interface Journal {
        boolean pending();
        void pending(boolean value);
    }

    private final Port port;
    private final Journal journal;
    /**
     * Starts far in the past so the first press passes the debounce: a press at nowMs 0 gives a
     * gap of 10000 ms.
     */
    private long lastPress = -10_000;
    private boolean active;

    public RoutingEngine(Port port, Journal journal) {
        this.port = port;
        this.journal = journal;
    }

    public boolean active() {
        return active;
    }

    public String enable() throws Exception {
        if (active) return "Штурман: кнопка подключена";
        // Reverses a takeover still pending from an earlier run before starting a new one.
        if (journal.pending()) restore();
        String ready = port.ready();
        if (!"READY".equals(ready)) return ready;
        port.arm();
        try {
            journal.pending(true);
        } catch (RuntimeException error) {
            port.disarm();
            throw error;
        }
        try {
            port.disableStock();
            active = true;
            return "Штурман: кнопка подключена";
        } catch (Exception error) {
            // restore resets active and reverses the port steps, then the original error is
            // rethrown.
            restore();
            throw error;
        }
    }

    public void restore() throws Exception {
        // Cleared first so presses stop being handled even if a port step below throws.
        active = false;
        if (!journal.pending()) return;
        port.cancelAndRelease();
        port.enableStock();
        port.disarm();
        journal.pending(false);
    }

    public String press(int keyCode, long nowMs) throws Exception {
        // Presses closer than 800 ms to the previous one are ignored
        if (!active || keyCode != OemVoicePort.KEY || nowMs - lastPress < 800) return null;
        lastPress = nowMs;
        String ready = port.ready();
        if (!"READY".equals(ready)) return ready;
        // Stock handling is disabled again on every accepted press, before listening.
        port.disableStock();
        return port.listen();
    }
}
