/*
 * Holds one short-lived pairing code shared by all callers, with every member synchronized on the
 * object. begin() returns the live code or makes a new one. getCode() hides it after three
 * minutes, and answer() consumes it on a match or after repeated misses.
 */
package app.valrovio

import java.security.SecureRandom

/**
 * A four-digit pairing code, valid for three minutes.
 */
object Pairing {
    private const val LIFE_MS = 180_000L

    private var value: String? = null
    private var madeAt = 0L
    private var tries = 0

    @Synchronized
    fun getCode(): String? {
        val current = value ?: return null
        // Expiry only hides the code. value stays set until begin() replaces it.
        if (System.currentTimeMillis() - madeAt >= LIFE_MS) return null
        return current
    }

    @Synchronized
    fun begin(): String {
        getCode()?.let { return it }
        // Leading zeros are kept, so 7 becomes "0007".
        value = "%04d".format(SecureRandom().nextInt(10_000))
        madeAt = System.currentTimeMillis()
        tries = 0
        return value!!
    }

    /** Returns true exactly once per code. */
    @Synchronized
    fun answer(attempt: String): Boolean {
        val mine = getCode() ?: return false
        if (attempt == mine) {
            value = null
            return true
        }
        if (++tries >= 6) value = null   // six wrong guesses invalidate the code
        return false
    }
}
