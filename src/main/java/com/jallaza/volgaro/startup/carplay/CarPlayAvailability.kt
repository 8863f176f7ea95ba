/*
 * Reports whether either of two fixed packages is installed.
 */
package com.jallaza.volgaro.startup.carplay

import android.content.Context
import android.content.pm.PackageManager

object CarPlayAvailability {
    fun externalGateInstalled(context: Context): Boolean = installed(context, "ru.dimones.carplaygate")
    fun stockInstalled(context: Context): Boolean = installed(context, "com.desaysv.vehicle.carplayapp")

    private fun installed(context: Context, name: String): Boolean = try {
        // Flags 0 asks for no extra data; success alone means installed, and NameNotFoundException
        // means absent.
        context.packageManager.getApplicationInfo(name, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}
