/*
 * Stores the automatic CarPlay switch as a boolean in the device-protected "carplay" preferences,
 * the same file StockValue uses. initializeIfUnset hands read, write and clear lambdas to
 * DefaultModeStore. The unit counts as eligible only with a recorded stock value, stock CarPlay
 * installed and no external gate.
 */
package com.jallaza.volgaro.startup.carplay

import android.content.Context

/**
 * The automatic CarPlay connection switch. An unset switch starts on for an eligible unit.
 */
object Mode {
    private fun prefs(context: Context) = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("carplay", Context.MODE_PRIVATE)

    fun initializeIfUnset(context: Context) {
        val prefs = prefs(context)
        DefaultModeStore(
            { if (prefs.contains("enabled")) prefs.getBoolean("enabled", false) else null },
            { prefs.edit().putBoolean("enabled", it).commit() },
            { prefs.edit().remove("enabled").commit() },
        ).initialize(StockValue.get(context) != null && CarPlayAvailability.stockInstalled(context) &&
            !CarPlayAvailability.externalGateInstalled(context))
    }

    /**
     * An unset value reads as off, so the switch is off until it has been initialized or set.
     */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)

    fun setEnabled(context: Context, enabled: Boolean) {
        // check throws IllegalStateException with this message when commit fails.
        check(prefs(context).edit().putBoolean("enabled", enabled).commit()) { "Не удалось сохранить настройки CarPlay" }
    }
}
