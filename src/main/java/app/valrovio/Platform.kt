/*
 * Reports whether the device counts as a Fire device from a system feature, the manufacturer or a
 * debug property, caching the first answer.
 */
package app.valrovio

import android.content.Context
import android.os.Build

/**
 * Detects whether the app runs on an Amazon Fire device. The result is cached.
 */
object Platform {
    /**
     * Null until the first call; afterwards the answer stays fixed for the process.
     */
    @Volatile private var cached: Boolean? = null

    fun fire(context: Context): Boolean {
        cached?.let { return it }
        // Because || short-circuits, the getprop process starts only when both earlier checks
        // fail; any error counts as false.
        val onFireTv = context.packageManager.hasSystemFeature("amazon.hardware.fire_tv") || Build.MANUFACTURER.equals("Amazon", true) || pretend
        cached = onFireTv
        return onFireTv
    }

    // Debug switch: `adb shell setprop debug.bfr.fire 1` makes the device count as a Fire device.
    private val pretend: Boolean
        get() = runCatching { Runtime.getRuntime().exec(arrayOf("getprop", "debug.bfr.fire")).inputStream.bufferedReader().readText().trim() == "1" }.getOrDefault(false)
}
