/*
 * Polls the head unit's Bluetooth adapter for paired devices and headset-client link state, and
 * turns each paired device into a phone entry through PhoneCatalog. read() builds a Snapshot and
 * updates the user-facing detail text. connectIfIdle() calls read() first and tries a reflective
 * connect only when nothing is linked. Proxy callbacks are posted to the handler before they touch
 * profile. Once close() sets closed, any proxy that arrives late is released instead of stored.
 */
package com.jallaza.volgaro.startup.carplay

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import java.util.Locale

internal class PhoneBluetoothSession(
    private val context: Context,
    private val handler: Handler,
) : AutoCloseable {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private var profile: BluetoothProfile? = null
    private var closed = false
    /**
     * Starts at -10 000 so the first read with Bluetooth on passes the throttle at once:
     * elapsedRealtime 500 minus -10 000 gives 10 500, which is at least 10 000.
     */
    private var requestedAt = -10_000L

    var detail = "Проверяем Bluetooth…"
        private set

    private val listener = object : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(profileId: Int, proxy: BluetoothProfile) {
            handler.post {
                // A proxy delivered after close() would otherwise never be released.
                if (closed) adapter?.closeProfileProxy(BluetoothProfile.HEADSET_CLIENT, proxy)
                else profile = proxy
            }
        }

        override fun onServiceDisconnected(profileId: Int) {
            handler.post { profile = null }
        }
    }

    fun read(): Snapshot {
        return try {
            val local = adapter ?: run {
                detail = "Bluetooth недоступен на этом устройстве"
                // Returning from run exits read() itself, with an empty phone list.
                return Snapshot(on = false, bonded = null, connected = null)
            }
            val bondedDevices = local.bondedDevices.toList()
            val bonded = bondedDevices.map { it.address.uppercase(Locale.ROOT) }.toSet()
            val on = local.isEnabled
            val now = SystemClock.elapsedRealtime()
            // Asks for a proxy at most once per 10 s while none is held. The proxy arrives
            // asynchronously, so this same read still sees profile as null.
            if (on && profile == null && now - requestedAt >= 10_000L && !closed) {
                requestedAt = now
                runCatching { local.getProfileProxy(context, listener, BluetoothProfile.HEADSET_CLIENT) }
            }
            // Null means there is no proxy yet or the query threw. Connecting and disconnecting
            // devices are counted too, so a link in transition reads as busy. When Bluetooth is
            // off this is an empty set.
            val connected = if (on) runCatching {
                profile?.getDevicesMatchingConnectionStates(
                    intArrayOf(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTING),
                )?.map { it.address.uppercase(Locale.ROOT) }?.toSet()
            }.getOrNull() else emptySet()
            // Holds only fully connected devices. It feeds each phone's flag and
            // Snapshot.established.
            val profileStates = if (on) runCatching {
                profile?.connectedDevices?.map { it.address.uppercase(Locale.ROOT) }?.toSet()
            }.getOrNull() else emptySet()
            val phones = bondedDevices.mapNotNull { device ->
                val address = device.address.uppercase(Locale.ROOT)
                PhoneCatalog.fromBluetooth(
                    runCatching { device.name }.getOrNull(),
                    address,
                    runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull(),
                    runCatching { device.uuids?.map { it.toString() } }.getOrNull(),
                    profileStates?.contains(address) == true,
                )
            }
            detail = when {
                !on -> "Включите Bluetooth на ГУ и телефоне"
                connected == null -> "Ожидаем доступ к Bluetooth телефона"
                else -> "Bluetooth доступен"
            }
            Snapshot(on, bonded, connected, phones, profileStates)
        } catch (_: Exception) {
            detail = "Нет доступа к Bluetooth"
            Snapshot(null, null, null)
        }
    }

    @SuppressLint("DiscouragedPrivateApi", "PrivateApi")
    fun connectIfIdle(address: String): Boolean {
        val snapshot = read()
        // Continues only with Bluetooth on, a known empty connected set and a bonded address. An
        // unknown set counts as busy: with connected null, the expression null != false is true,
        // so the method returns false.
        if (closed || snapshot.on != true || snapshot.connected?.isNotEmpty() != false || address !in snapshot.bonded.orEmpty()) return false
        return try {
            val device = adapter!!.getRemoteDevice(address)
            // The profile's connect(BluetoothDevice) is not public API, so it is called reflectively.
            val method = profile!!.javaClass.getMethod("connect", BluetoothDevice::class.java)
            (method.invoke(profile, device) == true).also { accepted ->
                if (!accepted) detail = "Bluetooth не принял запрос подключения"
            }
        } catch (_: ReflectiveOperationException) {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // inside connect also lands here.
            detail = "Прошивка не разрешила подключение Bluetooth; ожидаем штатное соединение"
            false
        } catch (_: RuntimeException) {
            detail = "Подключение Bluetooth недоступно"
            false
        }
    }

    override fun close() {
        closed = true
        // runCatching keeps close() from throwing.
        profile?.let { runCatching { adapter?.closeProfileProxy(BluetoothProfile.HEADSET_CLIENT, it) } }
        profile = null
    }

    /**
     * A null field means the state could not be read. All addresses are uppercased with
     * Locale.ROOT so set lookups match.
     */
    data class Snapshot(
        val on: Boolean?,
        val bonded: Set<String>?,
        val connected: Set<String>?,
        val phones: List<DesayDevicesProtocol.Phone> = emptyList(),
        val established: Set<String>? = null,
    )
}
