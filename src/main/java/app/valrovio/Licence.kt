/*
 * Keeps the licence state: a free trial counted from the first start, kept in the `bfr`
 * preferences, then locked until the licence server has accepted a key or a purchase. The server
 * is asked about a key in unlock, and, while a purchase is under way, now and then from look.
 * Only an answer the server accepted is saved; nothing here makes or accepts a key by itself.
 */
package app.valrovio

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/** The free trial and the licence that follows it. */
class Licence(context: Context) {
    private val prefs = context.getSharedPreferences("bfr", Context.MODE_PRIVATE)

    /** Runs when the state has changed, so it can be pushed. */
    @Volatile var changed: (() -> Unit)? = null

    private val asking = Executors.newSingleThreadExecutor()
    @Volatile private var buyingSince = 0L
    @Volatile private var askedAt = 0L

    init {
        if (!prefs.contains("trial_start")) prefs.edit().putLong("trial_start", System.currentTimeMillis()).apply()
    }

    /** Where keys and purchases are checked, unless a debug property says otherwise. */
    private val base: String by lazy {
        val override = runCatching {
            Runtime.getRuntime().exec(arrayOf("getprop", "debug.bfr.licence"))
                .inputStream.bufferedReader().readText().trim()
        }.getOrDefault("")
        override.ifEmpty { "https://licence.example/licence" }.trimEnd('/')
    }

    /** Names this TV to the server, so a purchase made on a phone can be found again. */
    private val device: String
        get() = prefs.getString("licence_device", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("licence_device", it).apply() }

    private val held: Boolean get() = prefs.getString("licence", null) != null

    private val trialLeft: Long
        get() = prefs.getLong("trial_start", 0) + TRIAL_MS - System.currentTimeMillis()

    val locked: Boolean get() = !held && trialLeft <= 0

    /** "licensed", "trial" or "locked", for the state's `licence` field. */
    fun state(): String = when {
        held -> "licensed"
        !locked -> "trial"
        else -> "locked"
    }

    /** While locked only the navigation keys pass: the D-pad, its centre, back and home. */
    fun allows(code: Int): Boolean = !locked || code in BASIC

    /** The phone has started a purchase; look asks the server whether it went through. */
    fun buying() {
        buyingSince = System.currentTimeMillis()
        askedAt = 0
    }

    /** Asks the server about a purchase under way, at most every half minute for an hour. */
    fun look() {
        val now = System.currentTimeMillis()
        if (held || now - buyingSince > BUYING_MS || now - askedAt < ASK_EVERY_MS) return
        askedAt = now
        asking.execute {
            runCatching { ask("status", "") }
                .onFailure { Log.w(TAG, "licence server: ${it.message}") }
        }
    }

    /** Null when the server accepts the key, else a message for the user. */
    fun unlock(key: String): String? {
        if (key.isBlank()) return "Enter the licence key."
        return runCatching { ask("check", key.trim()) }
            .onFailure { Log.w(TAG, "licence server: ${it.message}") }
            .getOrDefault("The licence server could not be reached. Try again later.")
    }

    /** Posts to the server; an accepted answer is saved and pushed. */
    private fun ask(what: String, key: String): String? {
        val body = "device=" + URLEncoder.encode(device, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8")
        val c = (URL("$base/$what").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 10_000
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        val answer = try {
            c.outputStream.use { it.write(body.toByteArray()) }
            check(c.responseCode == 200) { "HTTP ${c.responseCode}" }
            JSONObject(c.inputStream.bufferedReader().readText())
        } finally {
            c.disconnect()
        }
        if (!answer.optBoolean("ok")) return answer.optString("error").ifEmpty { "That key was not accepted." }
        prefs.edit().putString("licence", answer.optString("licence", key)).apply()
        buyingSince = 0
        changed?.invoke()
        return null
    }

    companion object {
        private const val TAG = "Bfr.Licence"
        private const val TRIAL_MS = 7L * 24 * 3600 * 1000
        private const val BUYING_MS = 3600_000L
        private const val ASK_EVERY_MS = 30_000L
        private val BASIC = setOf(3, 4, 19, 20, 21, 22, 23)
    }
}
