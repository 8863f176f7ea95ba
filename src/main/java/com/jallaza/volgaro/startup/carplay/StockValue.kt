/*
 * Keeps the recorded stock subtype under "stock" and a "temporary" mark in the device-protected
 * "carplay" preferences; the live value is in the vehicle_subtype global setting. learn records
 * the value once, writeTemporary commits the mark and then writes the start value, and restore
 * writes the stock value back and clears the mark. GateService calls them in that order.
 */
package com.jallaza.volgaro.startup.carplay

import android.content.Context
import android.provider.Settings

/**
 * The car's stock subtype. The live value sits in one global setting; the first value seen is
 * recorded and kept across restarts, and GateService's temporary value is never recorded.
 */
object StockValue {
    const val SETTING = "vehicle_subtype"
    private const val DESAY_START = "n165"

    private fun prefs(context: Context) = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("carplay", Context.MODE_PRIVATE)

    private fun live(context: Context): String? = Settings.Global.getString(context.contentResolver, SETTING)

    /**
     * Records the live value once. While GateService holds its temporary value nothing is learned.
     */
    fun learn(context: Context) {
        try {
            val prefs = prefs(context)
            // Skipped once a value is recorded, or while the mark shows that the live value is the
            // temporary one.
            if (prefs.getString("stock", null) != null || prefs.getBoolean("temporary", false)) return
            val value = live(context)
            // A null or empty live value is not recorded, so a later call tries again.
            if (!value.isNullOrEmpty()) prefs.edit().putString("stock", value).commit()
        } catch (_: Exception) {
        }
    }

    fun get(context: Context): String? = prefs(context).getString("stock", null)

    /**
     * A known stock value other than the one the Desay start needs must be swapped for the start.
     */
    fun isGated(stock: String?): Boolean = stock != null && !stock.equals(DESAY_START, ignoreCase = true)

    /**
     * Writes the temporary start value; the mark is committed first so learn() never takes it.
     */
    fun writeTemporary(context: Context): Boolean =
        prefs(context).edit().putBoolean("temporary", true).commit() &&
            Settings.Global.putString(context.contentResolver, SETTING, DESAY_START)

    /**
     * Puts the recorded stock value back when the live one differs.
     */
    fun restore(context: Context): Boolean {
        // With no recorded value there is nothing to restore, and false is returned.
        val stock = get(context) ?: return false
        // The setting is written only when it differs from the recorded value. For example, a live
        // "n165" over a recorded stock value is rewritten, while a matching live value is left
        // alone.
        if (live(context) != stock && !Settings.Global.putString(context.contentResolver, SETTING, stock)) return false
        // The mark is cleared only once the live value matches. A failed commit returns false, so
        // callers retry.
        return prefs(context).edit().remove("temporary").commit()
    }
}
