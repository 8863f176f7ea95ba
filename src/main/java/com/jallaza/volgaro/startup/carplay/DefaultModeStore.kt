/*
 * Picks the initial default mode: a stored value always wins, otherwise true only when eligible.
 */
package com.jallaza.volgaro.startup.carplay

class DefaultModeStore(
    private val read: () -> Boolean?,
    private val write: (Boolean) -> Boolean,
    private val clearFailedDefault: () -> Unit,
) {
    fun initialize(eligible: Boolean): Boolean {
        read()?.let { return it }
        if (!eligible) return false
        // If the write fails, the failure hook runs before the error is thrown.
        if (!write(true)) {
            clearFailedDefault()
            error("Не удалось сохранить настройки CarPlay")
        }
        return true
    }
}
