/*
 * Routing is wanted only when beta and the user's selection are both true; the service is also
 * needed while a restore is still pending.
 */
package com.jallaza.volgaro.startup.voice;

final class VoiceRoutingPolicy {
    private VoiceRoutingPolicy() {
    }

    static boolean desired(boolean beta, boolean selected) {
        return beta && selected;
    }

    static boolean needsService(boolean beta, boolean selected, boolean restorePending) {
        return desired(beta, selected) || restorePending;
    }
}
