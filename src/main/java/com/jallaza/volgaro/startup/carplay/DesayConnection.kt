/*
 * Keeps a lazily bound connection to the service named by COMPONENT and queries it through
 * DesayStatusProtocol and DesayDevicesProtocol, passing the stored subtype from StockValue. Only
 * read() starts binding. Binding is asynchronous, so the binder arrives later through the
 * connection callbacks, which run via the handler and call onStateChanged. history() and connect()
 * just use whatever binder is present. detail holds the latest human-readable status or error
 * text. After close(), callbacks stop notifying and read() returns null.
 */
package com.jallaza.volgaro.startup.carplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock

class DesayConnection(
    private val context: Context,
    private val handler: Handler,
    private val onStateChanged: () -> Unit = {},
) {
    private var binder: IBinder? = null
    // Gates unbindService so it is called only after a bindService attempt.
    private var bound = false
    // Earliest time of the next bind attempt, so failed binds are retried at most every 2 s
    private var nextBindAt = 0L
    // Set by close(); late callbacks then stop storing the binder or notifying.
    private var closed = false
    var detail: String = "ожидаем Desay"
        private set

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            if (!closed) {
                binder = service
                onStateChanged()
            }
        }

        // The binding stays registered here, so the system may reconnect; only the binder is
        // dropped.
        override fun onServiceDisconnected(name: ComponentName) {
            binder = null
            if (!closed) onStateChanged()
        }

        // A dead or null binding will not recover, so it is fully released, and a later read()
        // binds again.
        override fun onBindingDied(name: ComponentName) {
            unbind()
            if (!closed) onStateChanged()
        }

        override fun onNullBinding(name: ComponentName) {
            unbind()
            if (!closed) onStateChanged()
        }
    }

    fun read(): DesayStatusProtocol.Status? {
        if (closed) return null
        val stockSubtype = StockValue.get(context)
        if (stockSubtype == null) {
            detail = "статус Desay неизвестен: штатный subtype не сохранён"
            return null
        }
        // Example: a bind at 10 000 ms elapsed sets nextBindAt to 12 000, so reads before then
        // skip binding.
        if (binder == null && SystemClock.elapsedRealtime() >= nextBindAt) {
            unbind()
            nextBindAt = SystemClock.elapsedRealtime() + 2_000
            try {
                // bound is set first, since a refused bind still registers the connection for
                // unbind().
                bound = true
                val accepted = context.bindService(
                    Intent().setComponent(COMPONENT),
                    Context.BIND_AUTO_CREATE,
                    { action -> handler.post(action) },
                    connection,
                )
                detail = if (accepted) "ждём Binder Desay" else "сервис Desay недоступен"
            } catch (e: Exception) {
                detail = "Desay: ${errorDetail(e)}"
            }
        }
        // Stays null until onServiceConnected delivers the binder, so the read that starts a bind
        // returns null.
        val current = binder ?: return null
        return try {
            DesayStatusProtocol.read(current, stockSubtype).also { detail = it.toString() }
        } catch (e: Exception) {
            detail = "статус Desay неизвестен: ${errorDetail(e)}"
            // Drops the binder so that a later read() binds afresh.
            unbind()
            null
        }
    }

    fun history(): List<DesayDevicesProtocol.Phone>? =
        binder?.let { current ->
            StockValue.get(context)?.let {
                try {
                    DesayDevicesProtocol.history(current, it)
                } catch (_: Exception) {
                    null
                }
            }
        }

    fun connect(phone: DesayDevicesProtocol.Phone): Boolean =
        binder?.let { current ->
            StockValue.get(context)?.let {
                try {
                    DesayDevicesProtocol.connectIfIdle(current, it, phone)
                } catch (_: Exception) {
                    false
                }
            }
        } ?: false

    private fun errorDetail(error: Exception): String =
        "${error.javaClass.simpleName}${error.message?.let { ": ${it.take(160)}" }.orEmpty()}"

    fun close() {
        closed = true
        unbind()
    }

    private fun unbind() {
        binder = null
        if (bound) runCatching { context.unbindService(connection) }
        bound = false
    }

    companion object {
        val COMPONENT = ComponentName("com.desaysv.vehicle.carplayapp", "com.desaysv.carplay.CarplayService")
    }
}
