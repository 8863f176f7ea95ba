package com.jallaza.volgaro.startup.carplay

class PhoneReconnectPolicy {
    private val retryAt = mutableMapOf<String, Long>()
    private var held: String? = null
    private var holdUntil = 0L
    private var idleSince: Long? = null
    fun candidate(
        now: Long, disconnected: Boolean, ready: Boolean, phones: List<String>,
        connectedHfp: Set<String>?
    ): String? {
        // Any tick that is not idle restarts the 3 s idle wait.
        if (!disconnected || !ready || connectedHfp == null) { idleSince = null; return null }
        if (idleSince == null) idleSince = now
        // Wait until the idle state has lasted at least 3 seconds.
        if (now - idleSince!! < 3_000) return null
        // Keep the last attempted target until its hold time runs out.
        if (held != null && now < holdUntil && held in phones) return null
        held = null
        // First phone in priority order that is allowed and not waiting for a retry.
        return phones.firstOrNull {
            // Returns null when every allowed phone is still backing off.
            hfpAllowsTarget(it, connectedHfp) && now >= (retryAt[it] ?: 0L)
        }
    }
    fun attempted(address: String, now: Long, hfpOnly: Boolean) {
        // Each phone backs off for 120 s. The hold lasts 25 s for HFP and 60 s for CarPlay.
        retryAt[address] = now + 120_000
        held = address
        holdUntil = now + if (hfpOnly) 25_000 else 60_000
    }
    fun retry() { retryAt.clear(); held = null; idleSince = null }
    companion object {
        /**
         * A null set rejects every target and an empty set allows any. Otherwise every busy
         * address must be the target, so {A} allows A and blocks B.
         */
        fun hfpAllowsTarget(address: String, busyHfp: Set<String>?) =
            busyHfp != null && busyHfp.all { it == address }
    }
}
