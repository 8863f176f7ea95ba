/*
 * Each tick merges head-unit phone history with Bluetooth state, applies PhoneOrder's priority and
 * exclusions, and lets two PhoneReconnectPolicy instances pick an HFP target and a CarPlay target.
 * At most one connect request is made per tick, and status gets the message for the first matching
 * case. Attempts are journaled with the boot count, so a new instance in the same boot waits out a
 * quiet window.
 */
package com.jallaza.volgaro.startup.carplay

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings

class PhoneReconnect(
    private val context: Context,
    handler: Handler,
    private val desay: DesayConnection
) : AutoCloseable {
    private val bluetooth = PhoneBluetoothSession(context, handler)
    private val order = PhoneOrder(context)
    /**
     * Separate policies keep HFP and CarPlay holds, retry times and idle timers independent.
     */
    private val hfpPolicy = PhoneReconnectPolicy()
    private val carplayPolicy = PhoneReconnectPolicy()
    private var phones: List<DesayDevicesProtocol.Phone>? = null
    private var lastHistoryAt = -10_000L
    private val journal = context.getSharedPreferences("carplay_phone_attempt", Context.MODE_PRIVATE)
    private val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    /**
     * The saved window is reused only when the boot count is readable and matches the journal; it
     * is capped at 120 seconds from now, so a larger saved value blocks no longer than that.
     */
    private var quietUntil = if (boot >= 0 && journal.getInt("boot", -2) == boot) {
        journal.getLong("until", 0L).coerceAtMost(SystemClock.elapsedRealtime() + 120_000)
    } else 0L
    var status = "Ожидаем сохранённые телефоны"
        private set

    /**
     * Clears the quiet window and both policies' retry times, holds and idle timers, so attempts
     * resume once a fresh 3-second idle period has passed.
     */
    fun retry() { quietUntil = 0L; hfpPolicy.retry(); carplayPolicy.retry() }

    fun tick(snapshot: DesayStatusProtocol.Status?, ready: Boolean, nativeReady: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val bluetoothStatus = bluetooth.read()
        // History is refetched at most every 10 seconds, or on the first tick.
        if (now - lastHistoryAt >= 10_000 || phones == null) {
            phones = desay.history(); lastHistoryAt = now
        }
        val allPhones = PhoneCatalog.merge(phones, bluetoothStatus.phones, bluetoothStatus.bonded)
        val visible = order.sorted(allPhones).filter { order.enabled(it.address) }
        // A null snapshot counts as not disconnected, so neither policy offers a target.
        val disconnected = snapshot?.connection == 0
        val canWrite = ready && Mode.isEnabled(context) && !CarPlayAvailability.externalGateInstalled(context)
        val hfpTarget = hfpPolicy.candidate(
            now, disconnected, canWrite && now >= quietUntil, visible.map { it.address }, bluetoothStatus.connected
        )
        val carplayTargets = visible
            .filter { PhoneCatalog.canRequestCarPlay(it, bluetoothStatus.established, StockValue.get(context)) }
            .map { it.address }
        val carplayTarget = carplayPolicy.candidate(
            now, disconnected, canWrite && nativeReady && now >= quietUntil, carplayTargets, bluetoothStatus.connected
        )
        status = when {
            snapshot?.connection == 2 -> "Телефон подключён · сохраняем соединение"
            snapshot == null -> "Ожидаем состояние штатного CarPlay"
            !disconnected -> "Штатное подключение уже выполняется"
            !ready -> "Ожидаем загрузку ГУ"
            bluetoothStatus.on != true || bluetoothStatus.connected == null -> bluetooth.detail
            visible.isEmpty() -> bluetoothStatus.bonded?.let {
                "Нет разрешённых сопряжённых телефонов · откройте список устройств"
            } ?: bluetooth.detail
            bluetoothStatus.connected.isEmpty() && hfpTarget != null -> {
                val current = desay.read()
                // The state is re-read before acting; if it changed, tick returns without updating
                // status.
                if (current?.connection != 0 || !Mode.isEnabled(context)) return
                // The attempt is recorded before connecting, so a failed connect still starts the
                // hold and the 120-second retry delay.
                markAttempt(now); hfpPolicy.attempted(hfpTarget, now, hfpOnly = true)
                if (bluetooth.connectIfIdle(hfpTarget)) {
                    "Ищем ${visible.first { it.address == hfpTarget }.name} по Bluetooth…"
                } else bluetooth.detail
            }
            carplayTarget != null && nativeReady -> {
                // Re-read history and Bluetooth state right before asking the head unit to connect.
                val freshPhones = desay.history()
                val currentBluetooth = bluetooth.read()
                val selected = PhoneCatalog.merge(freshPhones, currentBluetooth.phones, currentBluetooth.bonded)
                    .firstOrNull { it.address == carplayTarget &&
                        PhoneCatalog.canRequestCarPlay(it, currentBluetooth.established, StockValue.get(context)) }
                // Any failed re-check returns early, with no attempt recorded and status left as
                // before.
                if (selected == null || currentBluetooth.on != true || carplayTarget !in currentBluetooth.bonded.orEmpty() ||
                    !PhoneReconnectPolicy.hfpAllowsTarget(carplayTarget, currentBluetooth.connected) ||
                    !order.enabled(carplayTarget) || !Mode.isEnabled(context)) return
                markAttempt(now); carplayPolicy.attempted(carplayTarget, now, hfpOnly = false)
                if (!desay.connect(selected)) "CarPlay отложил подключение"
                else if (selected.knownCarPlay) "Запрошено подключение ${selected.name}…"
                else "Проверяем CarPlay на ${selected.name} · подтвердите запрос на телефоне"
            }
            !nativeReady && bluetoothStatus.connected.isNotEmpty() -> "Bluetooth подключён · ожидаем запуск CarPlay"
            // Reached when Bluetooth links are established but no visible phone qualifies for
            // CarPlay.
            bluetoothStatus.established != null && bluetoothStatus.established.isNotEmpty() && carplayTargets.isEmpty() ->
                if (visible.any { it.appleCandidate && it.address in bluetoothStatus.established!! &&
                        !PhoneCatalog.canBootstrap(StockValue.get(context)) }) {
                    "Bluetooth подключён · первое подключение CarPlay выполните в штатном приложении"
                } else "Bluetooth подключён · поддержка CarPlay пока не подтверждена"
            else -> "Ожидаем телефон · повторяем попытки по приоритету"
        }
    }

    /**
     * Only the journal is written; quietUntil is read from it at construction, so an attempt at
     * 50_000 ms makes an instance created later in the same boot wait until 170_000 ms.
     */
    private fun markAttempt(now: Long) { check(journal.edit().putInt("boot", boot).putLong("until", now + 120_000).commit()) }
    override fun close() { bluetooth.close() }
}
