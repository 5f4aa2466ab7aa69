/*
 * Receives parsed remote-control messages from websocket clients and turns them into key presses,
 * volume changes, app and link launches, input switches, searches and media commands, and it
 * serves the JSON state, app list, inputs, banners and screenshots that clients show. Actions that
 * touch the system run on the single `io` thread, preferring an adb shell command when adb is
 * connected and a plain activity start otherwise, and many then call `nudge`. Changes call
 * `broadcast`, which coalesces them on `timer` and sends `state()` to every socket in `clients`.
 * Access rests on session tokens minted by `pair` and checked by `allowed`, both backed by the
 * same shared preferences. `close` unregisters the volume receiver and stops both executors, so it
 * must come last.
 */
package app.valrovio

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Turns remote messages into actions on the TV and builds the state pushed to clients.
class Hub(
    private val context: Context,
    private val adb: Adb,
    private val keys: Keys,
    private val media: Media,
    val updater: Updater,
    val licence: Licence,
) {
    /**
     * Open sockets that receive state pushes; copy-on-write lets broadcast iterate while sockets
     * join or leave, and a socket whose send throws IOException is removed there.
     */
    val clients = CopyOnWriteArraySet<NanoWSD.WebSocket>()

    // Whether the TV is awake.
    @Volatile var awake = true

    // The kind of text field in focus and what its enter key does.
    @Volatile var fieldType = "text"
    /**
     * Sent to clients as kbType and kbAction in state(); these fields are only read in this class.
     */
    @Volatile var fieldAction = "enter"

    // Package of the app in front.
    @Volatile var front = ""

    // When set, voice text is typed into the focused field instead of searched for.
    @Volatile var keyboard = false

    // Called after actions that may change what is on screen.
    @Volatile var nudge: (() -> Unit)? = null

    /**
     * One worker thread, so queued actions run one at a time in submission order; a slow adb
     * sequence such as search, which sleeps for seconds, delays every later launch, open or input
     * switch.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * When set, its found map feeds peerList and the peer count in state(); null gives an empty
     * list and a count of 0.
     */
    @Volatile var peers: Peers? = null
    /**
     * Runs the delayed state pushes scheduled by broadcast.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor()
    /**
     * True while a push is scheduled but not yet sent; broadcast drops any request that arrives in
     * that window.
     */
    private val queued = AtomicBoolean(false)
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Holds the session tokens, the saved app_order, app_pins and app_hidden lists, and apps_rev.
     */
    private val prefs = context.getSharedPreferences("bfr", Context.MODE_PRIVATE)
    /**
     * Read from prefs on each access, so a token saved by pair is accepted by allowed straight
     * away.
     */
    private val tokens: Set<String>
        get() = prefs.getStringSet("tokens", emptySet()) ?: emptySet()
    // Bumped on every saved app list, so clients know to fetch the apps again.
    @Volatile private var appsRev = prefs.getInt("apps_rev", 0)

    // Volume changes made on the TV are pushed to every client.
    private val volumeWatch = object : BroadcastReceiver() {
        // Fires for each volume or mute broadcast; the actual push is delayed and merged by
        // broadcast.
        override fun onReceive(c: Context, i: Intent) = broadcast()
    }

    /**
     * Registered at construction; a failure is swallowed, and then volume changes made on the TV
     * reach clients only with the next push caused by something else.
     */
    init {
        val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION").apply {
            addAction("android.media.STREAM_MUTE_CHANGED_ACTION")
        }
        runCatching {
            // The overload that takes an export flag exists from API 33; older releases use the
            // plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(volumeWatch, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag") context.registerReceiver(volumeWatch, filter)
            }
        }
    }

    // Id, name and opening action of each system page offered as a shortcut.
    private val screens = listOf(
        Triple("quick", "Quick panel", "com.tcl.settings.action.QUICKSETTINGS"),
    )

    // Ids of the shortcuts that resolved on first use.
    private val shortcutIds by lazy {
        // Evaluated once, on the first state() built while adb is connected; pages that start or
        // stop resolving later are not reflected.
        val j = shortcuts(); JSONArray().also { a -> for (i in 0 until j.length()) a.put(j.getJSONObject(i).getString("id")) }
    }

    // App labels per package name.
    private val labels = ConcurrentHashMap<String, String>()

    // The TV's configured name, or its model.
    val name: String by lazy {
        (runCatching { Settings.Global.getString(context.contentResolver, "device_name") }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: Build.MODEL ?: "TV")
    }

    // Leanback launcher activities; on Fire TV also the plain launcher activities of apps
    // that have none. This app is left out.
    private fun launchables(): List<ResolveInfo> {
        val pm = context.packageManager
        // Activities answering MAIN with the given category, queried with no flags.
        fun resolve(category: String): List<ResolveInfo> =
            pm.queryIntentActivities(android.content.Intent("android.intent.action.MAIN").addCategory(category), 0)

        val leanback = resolve(android.content.Intent.CATEGORY_LEANBACK_LAUNCHER)
        // Only when Platform.fire is true are launcher activities added, and only for packages
        // with no leanback entry, one per package (the first returned).
        val bridged = if (!Platform.fire(context)) emptyList() else {
            val covered = leanback.mapTo(mutableSetOf()) { it.activityInfo.packageName }
            resolve(android.content.Intent.CATEGORY_LAUNCHER)
                .filter { it.activityInfo.packageName !in covered }
                .distinctBy { it.activityInfo.packageName }
        }
        // This app's own activities are never offered as launchable.
        return (leanback + bridged).filter { it.activityInfo.packageName != context.packageName }
    }

    // Rendered banners per component id.
    private val banners = ConcurrentHashMap<String, ByteArray>()

    // Guards the cached screenshot.
    private val screenLock = Any()
    private var frameAt = 0L
    private var frame: ByteArray? = null

    /**
     * Peers come out sorted by name from a sorted copy of found, each as an object with name and
     * url; null peers gives an empty array.
     */
    @Throws(JSONException::class)
    fun peerList(): JSONArray = JSONArray().also { a ->
        peers?.found?.toSortedMap()?.forEach { (name, url) -> a.put(JSONObject().put("name", name).put("url", url)) }
    }

    /**
     * Picks the first "bfr=" pair from the semicolon-separated cookie; "a=1; bfr=ab12" yields
     * "ab12", which must be a stored token. A null cookie, no bfr pair or an empty value is
     * refused.
     */
    fun allowed(cookie: String?): Boolean {
        val t = cookie?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("bfr=") }?.substring(4)
        return t != null && t.isNotEmpty() && t in tokens
    }

    // Starts pairing and brings the app to the front.
    fun pairStart() {
        // Pairing starts before the activity is brought forward.
        Pairing.begin()
        io.execute {
            // With adb the activity is started from the shell; without it, clear-top and
            // single-top make an existing instance come forward instead of stacking another one.
            if (adb.isConnected()) {
                runCatching { adb.shell("am start -n ${context.packageName}/.MainActivity") }
                return@execute
            }
            start(Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
    }

    // Starts an activity in a new task; false when the system refuses.
    private fun start(intent: Intent): Boolean = runCatching {
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; any
        // exception, such as a refused background start or a missing activity, is logged and
        // becomes false.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    }.onFailure { android.util.Log.w(TAG, "start refused: ${it.message}") }.getOrDefault(false)

    // A new session token on the right code, null otherwise.
    @Throws(IOException::class)
    fun pair(attempt: String): String? {
        // The attempt is trimmed before Pairing.answer judges it; on false no token is made.
        if (!Pairing.answer(attempt.trim())) return null
        // 24 random bytes as two-digit lowercase hex make a 48-character token; a byte 0x0a
        // becomes "0a".
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // The saved set is the old tokens plus the new one, written asynchronously by apply;
        // nothing in this class removes tokens.
        prefs.edit().putStringSet("tokens", tokens + token).apply()
        return token
    }

    // Only pages that resolve to an activity right now.
    @Throws(JSONException::class)
    fun shortcuts(): JSONArray {
        val pm = context.packageManager
        val out = JSONArray()
        // A page whose action resolves to no activity, or whose lookup throws, is left out.
        screens.filter { (_, _, action) ->
            runCatching { pm.resolveActivity(Intent(action), 0) }.getOrNull() != null
        }.forEach { (id, label, _) ->
            out.put(JSONObject().put("id", id).put("name", label))
        }
        return out
    }

    /**
     * Unknown ids are ignored.
     */
    private fun shortcut(id: String) {
        val action = screens.find { it.first == id }?.third ?: return
        io.execute {
            // Always goes through the adb shell, with no fallback start; a failure is logged and
            // nudge still runs.
            runCatching { adb.shell("am start -a $action") }
                .onFailure { android.util.Log.w(TAG, "shortcut failed: ${it.message}") }
            nudge?.invoke()
        }
    }

    /**
     * Builds the full frame that broadcast pushes, reading live values on each call.
     */
    @Throws(JSONException::class)
    fun state(): JSONObject {
        // Service status snapshot; it may be null.
        val status = RemoteService.status
        return JSONObject().put("t", "state").put("name", name)
            .put("adb", adb.isConnected())
            .put("full", adb.isConnected())
            // What wireless setup still needs, if anything.
            .put("setup", if (status == null || adb.isConnected() || !status.wireless) "" else when {
                !status.hasWifi -> "wifi"
                !status.wifiOn -> "on"
                else -> "code"
            })
            .put("pairing", RemoteService.status?.pairing == true)
            .put("page", updater.pageVersion)
            .put("version", "0.1.7")
            .put("update", updater.waiting ?: "")
            .put("licence", licence.state())
            .put("shortcut", "")
            .put("fast", keys.fast)
            .put("awake", awake)
            .put("kb", keyboard)
            .put("kbType", fieldType)
            .put("kbAction", fieldAction)
            .put("app", frontLabel())
            .put("vol", runCatching { audio.getStreamVolume(AudioManager.STREAM_MUSIC) }.getOrDefault(-1))
            .put("volMax", runCatching { audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }.getOrDefault(0))
            .put("muted", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                runCatching { audio.isStreamMute(AudioManager.STREAM_MUSIC) }.getOrDefault(false))
            .put("apps", appsRev)
            .put("peers", peers?.found?.size ?: 0)
            .put("shortcuts", if (adb.isConnected()) shortcutIds else JSONArray())
            .put("mediaAccess", media.available)
            .put("media", media.snapshot() ?: JSONObject.NULL)
    }

    // Coalesces bursts of changes into one state push per 60 ms.
    fun broadcast() {
        // With no clients nothing is scheduled. Three calls within 60 ms: the first sets queued
        // and schedules, the other two see true and return, and one frame built at send time
        // carries all three changes.
        if (clients.isEmpty() || !queued.compareAndSet(false, true)) return
        timer.schedule({
            // Cleared before state() is built, so a change that arrives during the build schedules
            // a fresh push rather than being lost.
            queued.set(false)
            // If state() throws, nothing is sent for this round.
            val frame = runCatching { state().toString() }.getOrNull() ?: return@schedule
            clients.forEach { ws -> try { ws.send(frame) } catch (e: IOException) { clients.remove(ws) } }
        }, 60, TimeUnit.MILLISECONDS)
    }

    /**
     * Empty for no front app, for this app or for a home launcher; otherwise the application
     * label, cached per package.
     */
    private fun frontLabel(): String {
        val pkg = front
        if (pkg.isEmpty() || pkg == context.packageName) return ""
        labels[pkg]?.let { return it }
        val pm = context.packageManager
        // A package that owns a HOME activity counts as the launcher and gets an empty label.
        val launcher =
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
                .any { it.activityInfo.packageName == pkg }
        val text = if (launcher) "" else runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrNull().orEmpty()
        // putIfAbsent keeps the first stored value when two threads race; a failed lookup caches
        // "" too, so that package is not looked up again.
        return labels.putIfAbsent(pkg, text) ?: text
    }

    /**
     * Dispatches on the "t" field; unknown types fall through and are ignored.
     */
    fun handle(msg: JSONObject, from: NanoWSD.WebSocket) {
        // While locked, only these messages get through.
        if (licence.locked && msg.optString("t") !in setOf("ping", "licence", "buying", "vol", "key", "wcode")) return
        when (msg.optString("t")) {
            // Each carries its whole list of ids.
            "order", "pins", "hidden" -> msg.optJSONArray("ids")?.takeIf { it.length() <= 500 }?.let {
                // The revision is saved together with the list, and the broadcast that follows
                // tells clients to refetch.
                appsRev++
                prefs.edit().putString("app_${msg.optString("t")}", it.toString())
                    .putInt("apps_rev", appsRev).apply()
                broadcast()
            }
            "vol" -> {
                // The requested level is clamped to the stream range: with a top of 15, v 20
                // becomes 15, v -3 becomes 0, and a missing v means 0.
                val top = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                runCatching {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, msg.optInt("v", 0).coerceIn(0, top), AudioManager.FLAG_SHOW_UI)
                }
                broadcast()
            }
            "key" -> {
                // A missing code reads as -1 and is rejected by the range check; codes in range
                // must also pass licence.allows.
                val code = msg.optInt("code", -1)
                if (code !in 1..400) return
                if (!licence.allows(code)) return
                if (msg.optBoolean("long")) keys.longPress(code) else keys.press(code)
                // Keys that can change what is on screen.
                if (code in listOf(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_TV_INPUT)) nudge?.invoke()
            }
            "text" -> {
                // Printable ASCII is typed; anything else is pasted.
                val s = msg.optString("s").take(500)
                // Cut to 500 characters; any character below 0x20 or from 0x7f up makes the whole
                // string pasted, so "café" is pasted and "cafe" typed.
                if (s.any { it.code < 0x20 || it.code >= 0x7f }) keys.paste(s) else keys.type(s)
            }
            "clear" -> keys.clear()
            "input" -> input(msg.optString("id"))
            "launch" -> launch(msg.optString("id"))
            "open" -> open(msg.optString("url").trim())
            "ping" -> {
                // A failed pong send is ignored; licence.look runs either way.
                runCatching { from.send("{\"t\":\"pong\"}") }
                licence.look()
            }
            "buying" -> licence.buying()
            "update" -> io.execute { updater.installNow() }
            "shortcut" -> shortcut(msg.optString("id"))
            "voice" -> voice(msg.optString("q").trim().take(300))
            "search" -> search(msg.optString("q").trim().take(300))
            "media" -> {
                val kind = msg.optString("cmd")
                // A missing pos means 0 and a missing rate 1.0.
                val pos = msg.optLong("pos", 0)
                val rate = msg.optDouble("rate", 1.0)
                mediaCommand(kind, pos, rate)
            }
            "wcode" -> io.execute {
                // Pairs only while adb is not connected.
                val error = if (adb.isConnected()) null else adb.wireless.pair(msg.optString("code"))
                runCatching { from.send(JSONObject().put("t", "wcode").put("ok", error == null).put("error", error ?: "").toString()) }
                nudge?.invoke()
                broadcast()
                if (error == null) {
                    // Wait up to ten seconds for the connection, then bring the app forward.
                    repeat(40) { if (adb.isConnected()) return@repeat; Thread.sleep(250) }
                    if (adb.isConnected()) {
                        runCatching { adb.shell("am start -n ${context.packageName}/.MainActivity") }
                    }
                }
            }
            "licence" -> io.execute {
                // A null error means the key was accepted; the reply goes only to the sender,
                // while the broadcast updates every client.
                val error = licence.unlock(msg.optString("key"))
                runCatching { from.send(JSONObject().put("t", "licence").put("ok", error == null).put("error", error ?: "").toString()) }
                broadcast()
            }
        }
    }

    @Throws(JSONException::class)
    fun apps(): JSONArray {
        val pm = context.packageManager
        val out = JSONArray()
        // Saved rank per id; unranked ids last, alphabetical among themselves.
        fun saved(key: String): Map<String, Int> = runCatching {
            // Saved JSON that fails to parse gives an empty map, treated as nothing saved.
            val j = JSONArray(prefs.getString(key, "[]"))
            (0 until j.length()).associate { j.getString(it) to it }
        }.getOrDefault(emptyMap())
        val rank = saved("app_order"); val pins = saved("app_pins"); val hidden = saved("app_hidden")
        // Ids are short flattened component names. With app_order ["b","a"], b ranks 0 and a ranks
        // 1; every other id ranks Int.MAX_VALUE and falls back to case-insensitive label order.
        for ((label, id) in launchables().map { it.loadLabel(pm).toString() to ComponentName(it.activityInfo.packageName, it.activityInfo.name).flattenToShortString() }
            .sortedWith(compareBy({ rank[it.second] ?: Int.MAX_VALUE }, { it.first.lowercase() }))) {
            out.put(JSONObject().put("id", id).put("name", label).apply {
                // The pin value is the id's position in the saved pins list; hidden ids are
                // flagged, not dropped.
                pins[id]?.let { put("pin", it) }; if (id in hidden) put("hide", true)
            })
        }
        return out
    }

    private fun open(url: String) {
        // Only http or https links of up to 2000 characters with no whitespace, quotes or angle
        // brackets pass, which keeps the URL intact inside the single quotes of the shell command.
        if (url.length > 2000 || !url.matches(Regex("""^https?://[^\s'"<>]+$"""))) return
        // Prefer an app that handles the link over a browser; a downloader only as a last resort.
        val candidates = runCatching {
            // Packages containing "stubs" and this app are never candidates.
            context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0)
                .map { it.activityInfo.packageName }.distinct()
                .filter { !it.contains("stubs") && it != context.packageName }
        }.getOrDefault(emptyList())
        fun skip(p: String) = p.contains("browser") || p.contains("downloader") || p.contains("chrome") || p.contains("firefox")
        // Candidates [x.browser, y.video] pick y.video; [x.browser, z.downloader] pick x.browser;
        // only downloaders gives null, so no package is pinned.
        val pkg = candidates.firstOrNull { !skip(it) } ?: candidates.firstOrNull { !it.contains("downloader") }
        // The package is pinned only when its name has plain characters, since it goes into the
        // shell unquoted.
        val pin = if (pkg != null && pkg.matches(Regex("""^[A-Za-z0-9._]+$"""))) " -p $pkg" else ""
        io.execute {
            // Without adb, a normal VIEW start targets the chosen package, if any.
            if (!adb.isConnected()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (pkg != null) intent.setPackage(pkg)
                start(intent)
                return@execute
            }
            runCatching { adb.shell("am start -a android.intent.action.VIEW -d '$url'$pin") }
                .onFailure { android.util.Log.w(TAG, "open failed: ${it.message}") }
            nudge?.invoke()
        }
    }

    // The app's own banner at a fixed 16:9, or a dark tile with its icon centred when the
    // app declares none.
    fun banner(id: String): ByteArray? {
        // Only rendered banners are cached; a lookup that returns null is retried on the next
        // call.
        banners[id]?.let { return it }
        val cn = ComponentName.unflattenFromString(id) ?: return null
        val pm = context.packageManager
        // The id must parse and match a launchable activity; otherwise the result is null.
        val ri = launchables().find { it.activityInfo.packageName == cn.packageName && it.activityInfo.name == cn.className } ?: return null
        // The activity's banner is preferred, then the application's.
        val drawable = ri.activityInfo.loadBanner(pm) ?: ri.activityInfo.applicationInfo.loadBanner(pm)
        val bitmap = android.graphics.Bitmap.createBitmap(320, 180, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        if (drawable != null) {
            drawable.setBounds(0, 0, 320, 180); drawable.draw(canvas)
        } else {
            canvas.drawColor(android.graphics.Color.rgb(28, 28, 34))
            // A 100 px icon centred on 320 × 180: (320 − 100) / 2 = 110 and (180 − 100) / 2 = 40.
            ri.loadIcon(pm).apply { setBounds(110, 40, 210, 140); draw(canvas) }
        }
        // PNG is lossless, so the quality argument has no effect.
        val out = java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        banners[id] = out
        return out
    }

    private fun mediaCommand(cmd: String, pos: Long, rate: Double) {
        // A command the media session does not take falls back to the matching media key.
        val handled = runCatching {
            when (cmd) {
                "toggle" -> media.playPause()
                "stop" -> media.stopPlayback()
                "fwd" -> media.seekBy(10_000)
                "back" -> media.seekBy(-10_000)
                "next" -> media.next()
                "prev" -> media.previous()
                "by" -> media.seekBy(pos.coerceIn(-3_600_000, 3_600_000))
                "seek" -> media.seekTo(pos)
                "rate" -> media.speed(rate.toFloat())
                else -> true
            }
        }.getOrDefault(false)
        if (!handled) when (cmd) {
            "toggle" -> keys.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            "stop" -> keys.press(KeyEvent.KEYCODE_MEDIA_STOP)
            "fwd" -> keys.press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            "back" -> keys.press(KeyEvent.KEYCODE_MEDIA_REWIND)
            "next" -> keys.press(KeyEvent.KEYCODE_MEDIA_NEXT)
            "prev" -> keys.press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            // Seek and speed have no key to fall back to.
        }
        // Pushes state even when neither the session nor a key handled the command.
        broadcast()
    }

    private fun launch(id: String) {
        // An id that does not parse is ignored.
        val cn = ComponentName.unflattenFromString(id) ?: return
        // Only activities the TV itself lists as launchable.
        if (launchables().none { it.activityInfo.packageName == cn.packageName && it.activityInfo.name == cn.className }) return
        io.execute {
            if (!adb.isConnected()) {
                val intent = Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setComponent(cn)
                start(intent); return@execute
            }
            // The full flattened name is single-quoted for the shell.
            runCatching { adb.shell("am start -a android.intent.action.MAIN -c android.intent.category.LEANBACK_LAUNCHER -n '${cn.flattenToString()}'") }
                .onFailure { android.util.Log.w(TAG, "launch failed: ${it.message}") }
            nudge?.invoke()
        }
    }

    // Passthrough inputs, plus built-in tuners backed by hardware.
    private fun hardwareInputs(): List<android.media.tv.TvInputInfo> {
        // Without a TV input service there are no inputs.
        val tim = context.getSystemService(Context.TV_INPUT_SERVICE) as? android.media.tv.TvInputManager
            ?: return emptyList()
        return runCatching { tim.tvInputList ?: emptyList() }.getOrDefault(emptyList())
            .filter { it.isPassthroughInput || (it.type == android.media.tv.TvInputInfo.TYPE_TUNER && it.id.contains("/HW")) }
    }

    @Throws(JSONException::class)
    fun inputs(): JSONArray {
        val tim = context.getSystemService(Context.TV_INPUT_SERVICE) as? android.media.tv.TvInputManager
        val out = JSONArray()
        // Labels prefer the custom label from API 24, then the default, then "Input"; a failed
        // state lookup counts as connected. Passthrough inputs sort first, then by label ignoring
        // case, and only a disconnected state marks an input off.
        for ((tv, label, on) in hardwareInputs().map {
            val l = (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) runCatching { it.loadCustomLabel(context) }.getOrNull() else null) ?: it.loadLabel(context)
            Triple(it, l?.toString() ?: "Input", runCatching { tim?.getInputState(it.id) }.getOrNull() ?: android.media.tv.TvInputManager.INPUT_STATE_CONNECTED)
        }.sortedWith(compareBy({ !it.first.isPassthroughInput }, { it.second.lowercase() }))) {
            out.put(JSONObject().put("id", tv.id).put("name", label)
                .put("kind", when (tv.type) { android.media.tv.TvInputInfo.TYPE_TUNER -> "tv"; android.media.tv.TvInputInfo.TYPE_HDMI -> "hdmi"; else -> "av" })
                .put("on", on != android.media.tv.TvInputManager.INPUT_STATE_DISCONNECTED))
        }
        return out
    }

    private fun input(id: String) {
        // An id not among the hardware inputs is ignored.
        val tv = hardwareInputs().find { it.id == id } ?: return
        // Tuners open their channel list; passthrough ports their own channel URI.
        val (uri, type) = if (tv.isPassthroughInput)
            android.media.tv.TvContract.buildChannelUriForPassthroughInput(id) to "vnd.android.cursor.item/channel"
        else
            android.media.tv.TvContract.buildChannelsUriForInput(id) to "vnd.android.cursor.dir/channel"
        io.execute {
            // Only the adb shell is used here, with no plain start fallback; a failure is logged
            // and nudge still runs.
            runCatching { adb.shell("am start -a android.intent.action.VIEW -d '$uri' -t $type") }
                .onFailure { android.util.Log.w(TAG, "input failed: ${it.message}") }
            nudge?.invoke()
        }
    }

    // The screen as a JPEG about 640 px wide, reused for 400 ms.
    fun screen(): ByteArray? = synchronized(screenLock) {
        // Synchronized so concurrent callers share one capture; a frame younger than 400 ms is
        // returned as is.
        val now = System.currentTimeMillis()
        frame?.takeIf { now - frameAt < 400 }?.let { return@synchronized it }
        // A failed or null capture gives null.
        val raw = runCatching { adb.exec("screencap") }.getOrNull() ?: return null
        fun u8(i: Int) = raw[i].toInt() and 0xff
        fun u32(i: Int) = u8(i) or (u8(i + 1) shl 8) or (u8(i + 2) shl 16) or (u8(i + 3) shl 24)
        // Find a little-endian width and height whose pixels, starting 16 or 12 bytes after
        // them, exactly fill the rest of the output.
        var off = -1; var w = 0; var h = 0
        var i = 0
        // Header offsets are tried only up to 512, and never past size − 16, so both u32 reads
        // stay in bounds.
        val last = (raw.size - 16).coerceAtMost(512)
        while (i <= last && off < 0) {
            val ww = u32(i); val hh = u32(i + 4)
            // Phase 0 puts pixels 16 bytes after the width, phase 1 12. For 1920 × 1080 at 4 bytes
            // per pixel, 8,294,400 bytes; an output of 8,294,416 with the width at offset 0
            // matches phase 0 and gives off 16.
            if (ww in 16..8192 && hh in 16..8192) for (phase in 0..1) {
                val at = i + 16 - 4 * phase
                if (at + ww.toLong() * hh * 4 == raw.size.toLong()) { off = at; w = ww; h = hh; break }
            }
            i++
        }
        if (off < 0) return null
        // Integer downscale: 1920 / 640 = 3 gives 640 × 360, 1280 gives 2, and any width below
        // 1280 gives 1, keeping full size.
        val z = (w / 640).coerceAtLeast(1)
        val ow = w / z; val oh = h / z
        val px = IntArray(ow * oh)
        var k = 0
        // Every z-th pixel of every z-th row, read as R, G, B.
        for (y in 0 until oh) { var x = y * z * w * 4 + off; for (xx in 0 until ow) {
            px[k++] = (0xff shl 24) or (u8(x) shl 16) or (u8(x + 1) shl 8) or u8(x + 2)
            x += z * 4
        } }
        val bmp = android.graphics.Bitmap.createBitmap(px, ow, oh, android.graphics.Bitmap.Config.ARGB_8888)
        val out = java.io.ByteArrayOutputStream()
        // JPEG at quality 70; the bitmap is recycled once encoded.
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, out); bmp.recycle()
        // Stamped after encoding, so the 400 ms reuse window counts from when the frame was ready.
        frameAt = System.currentTimeMillis()
        out.toByteArray().also { frame = it }
    }

    // Into the focused field while a keyboard is up, otherwise a search.
    private fun voice(word: String) {
        // Empty text does nothing.
        if (word.isEmpty()) return
        if (keyboard) {
            // Same rule as text messages: any character outside printable ASCII makes the whole
            // string pasted.
            if (word.any { it.code < 0x20 || it.code >= 0x7f }) keys.paste(word) else keys.type(word)
        } else search(word)
    }

    // With adb on Google TV, the query goes into the launcher's own search box; otherwise,
    // or when that box does not open, a global search request is sent instead.
    private fun search(word: String) {
        if (word.isEmpty()) return
        io.execute {
            // Without adb or when Platform.fire is true, the global search intent is tried, then a
            // web search intent if the first start is refused.
            if (!adb.isConnected() || Platform.fire(context)) {
                val intent = Intent("android.search.action.GLOBAL_SEARCH").putExtra("query", word)
                if (!start(intent)) start(Intent("android.intent.action.WEB_SEARCH").putExtra("query", word))
                return@execute
            }
            runCatching {
            val start = System.currentTimeMillis()
            // The launcher steps apply only when that package is installed.
            val launcherx = runCatching {
                context.packageManager.getPackageInfo("com.google.android.apps.tv.launcherx", 0); true
            }.getOrDefault(false)
            if (launcherx) {
                // Already being home shortens the settle time after the home press.
                val alreadyHome = focus().contains("launcherx.home.HomeActivity")
                keys.press(KeyEvent.KEYCODE_HOME)
                // Waits up to 2.5 s for the home activity to take focus; otherwise it falls
                // through to the plain request.
                if (untilFocus("launcherx.home.HomeActivity", 2500)) {
                    Thread.sleep(if (alreadyHome) 250 else 600)
                    // Home, then left and down onto the search tile.
                    stepKey(KeyEvent.KEYCODE_HOME, 550)
                    stepKey(KeyEvent.KEYCODE_DPAD_LEFT, 450)
                    stepKey(KeyEvent.KEYCODE_DPAD_DOWN, 400)
                    // Up to three centre presses, each waiting 1.1 s for the search text activity.
                    for (attempt in 1..3) {
                        keys.press(KeyEvent.KEYCODE_DPAD_CENTER)
                        if (untilFocus("SearchTextInputActivity", 1100)) {
                            Thread.sleep(250)
                            if (word.any { it.code < 0x20 || it.code >= 0x7f }) keys.paste(word) else keys.type(word)
                            // The wait grows with the query: 20 characters wait 300 + 240 = 540 ms
                            // before enter.
                            Thread.sleep(300 + word.length * 12L)
                            keys.press(KeyEvent.KEYCODE_ENTER)
                            android.util.Log.i(TAG, "search took ${System.currentTimeMillis() - start} ms")
                            return@runCatching
                        }
                        // Leaving the launcher ends the retries and falls through to the plain
                        // request.
                        if (!focus().contains("launcherx")) break // something else took over
                    }
                }
            }
            // The query is single-quoted for the shell.
            val quoted = "'" + word.replace("'", "'\\''") + "'"
            // Reached when the launcher is absent, home never took focus or the box did not open;
            // each ' becomes '\'' inside the quotes, so it's becomes 'it'\''s'.
            adb.shell("am start -a android.search.action.GLOBAL_SEARCH --es query $quoted")
            android.util.Log.i(TAG, "search box did not open; sent the plain request")
            }.onFailure { android.util.Log.w(TAG, "search failed: ${it.message}") }
            // Runs whether the search succeeded or failed.
            nudge?.invoke()
        }
    }
    // The window that has focus, as dumpsys reports it.
    private fun focus() = adb.shell("dumpsys window | grep mCurrentFocus")
    /**
     * Polls focus every 120 ms until the budget ends, each poll also costing an adb call; an
     * exception from focus propagates to the caller's runCatching.
     */
    private fun untilFocus(marker: String, budgetMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + budgetMs
        while (System.currentTimeMillis() < deadline) {
            if (focus().contains(marker)) return true
            Thread.sleep(120)
        }
        return false
    }
    /**
     * Each step waits its settle time after the press before the next key.
     */
    private fun stepKey(code: Int, settleMs: Long) = keys.press(code).also { Thread.sleep(settleMs) }

    fun close() {
        // Failure is ignored, such as when registration never succeeded.
        runCatching { context.unregisterReceiver(volumeWatch) }
        // shutdownNow interrupts the running task and drops queued ones, such as a pending push or
        // a search in progress.
        io.shutdownNow(); timer.shutdownNow()
    }

    companion object { private const val TAG = "Bfr.Hub" }
}
