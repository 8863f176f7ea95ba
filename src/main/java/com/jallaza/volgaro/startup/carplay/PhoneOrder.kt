/*
 * Stores a phone priority order and an exclusion set in shared preferences; sorted applies the
 * saved order, and move reorders by swapping one phone with a neighbour.
 */
package com.jallaza.volgaro.startup.carplay

import android.content.Context
import android.content.SharedPreferences
import java.util.Collections

class PhoneOrder(context: Context) {
    private val prefs = context.getSharedPreferences("carplay_phones", Context.MODE_PRIVATE)
    /**
     * A missing value splits into one blank entry, which the filter drops.
     */
    fun order(): List<String> = prefs.getString("order", "")!!.split(',').filter { it.isNotEmpty() }
    fun enabled(address: String): Boolean = address !in prefs.getStringSet("excluded", emptySet())!!
    fun setEnabled(address: String, enabled: Boolean) {
        val next = prefs.getStringSet("excluded", emptySet())!!.toMutableSet()
        if (enabled) next.remove(address) else next.add(address)
        check(prefs.edit().putStringSet("excluded", next).commit())
    }
    fun sorted(phones: List<DesayDevicesProtocol.Phone>): List<DesayDevicesProtocol.Phone> {
        val position = order()
        // Phones with a saved position come first, the rest keep address order.
        return phones.distinctBy { it.address }.sortedWith(
            compareBy<DesayDevicesProtocol.Phone> { position.indexOf(it.address).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }
                .thenBy { it.address }
        )
    }
    fun move(phones: List<DesayDevicesProtocol.Phone>, address: String, delta: Int) {
        val values = sorted(phones).map { it.address }.toMutableList()
        val index = values.indexOf(address)
        // Only single steps inside the list are applied; other deltas or unknown addresses change
        // nothing.
        if (index < 0 || index + delta !in values.indices || delta !in listOf(-1, 1)) return
        Collections.swap(values, index, index + delta)
        // Saving the whole sorted list gives every current phone an explicit position; a failed
        // commit throws.
        check(prefs.edit().putString("order", values.joinToString(",")).commit())
    }
}
