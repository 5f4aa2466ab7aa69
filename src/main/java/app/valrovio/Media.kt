/*
 * Tracks the device's active media sessions and controls the one that is playing. start() fetches
 * the session list once access is granted, then on the main thread adds a session-change listener
 * and a callback per controller, so each playback, metadata or teardown event reaches onChange.
 * adopt() keeps the watched map and the controllers list in step with the latest list. current()
 * picks the target from that list, and snapshot() and the transport methods act on that pick.
 * snapshot() also refreshes the cached JPEG cover art exposed through art and artKey.
 */
package app.valrovio

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * Whole-device media control through the MediaControllers of the active media sessions.
 */
class Media(private val context: Context, private val onChange: () -> Unit) {
    private val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    private val component = ComponentName(context, MediaListener::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by session token so a controller is never registered twice. Only main-thread code
     * touches it: the blocks posted by start() and stop(), and the listener, which is delivered on
     * main.
     */
    private val watched = mutableMapOf<MediaSession.Token, Pair<MediaController, MediaController.Callback>>()

    /** Last known active sessions. */
    @Volatile
    private var controllers: List<MediaController> = emptyList()
    @Volatile
    var available = false
        private set

    /** The latest cover art we can see, downscaled, as a JPEG. */
    @Volatile
    var art: ByteArray? = null
        private set
    @Volatile
    private var artKey = ""
    private var artSource: Bitmap? = null

    /**
     * getActiveSessions() needs an enabled notification listener; anything else gets a
     * SecurityException. Returns false when the grant has to be made first.
     */
    fun start(): Boolean {
        // A second call after success skips the query and does not add a second listener, until
        // stop() clears available.
        if (available) return true
        try {
            // Queried on the calling thread so the SecurityException is thrown here and becomes
            // the false result.
            val current = manager.getActiveSessions(component)
            // Listener registration and callback adoption run on the main thread.
            main.post {
                // A failed registration is swallowed. The sessions known at start are still
                // adopted, just without later change updates.
                runCatching { manager.addOnActiveSessionsChangedListener(sessionsChanged, component, main) }
                adopt(current)
                onChange()
            }
            // Set before the posted block has run, so a snapshot taken right after start() can
            // still see no controllers and return null.
            available = true
            return true
        } catch (e: SecurityException) {
            return false
        }
    }

    private val sessionsChanged = MediaSessionManager.OnActiveSessionsChangedListener { list ->
        adopt(list ?: emptyList())
        onChange()
    }

    fun stop() {
        // A later start() registers again. Its block is posted after this one, so it runs after.
        available = false
        // Posted to main, where adopt() also runs, so the watched map is never changed from two
        // threads.
        main.post {
            runCatching { manager.removeOnActiveSessionsChangedListener(sessionsChanged) }
            watched.values.forEach { (controller, callback) ->
                runCatching { controller.unregisterCallback(callback) }
            }
            watched.clear()
        }
    }

    private fun adopt(list: List<MediaController>) {
        val tokens = list.map { it.sessionToken }.toSet()
        // filter copies the stale keys first, so removing entries during forEach does not disturb
        // iteration.
        watched.keys.filter { it !in tokens }.forEach { token ->
            watched.remove(token)?.let { (controller, callback) ->
                runCatching { controller.unregisterCallback(callback) }
            }
        }
        for (controller in list) {
            if (watched.containsKey(controller.sessionToken)) continue
            val callback = object : MediaController.Callback() {
                override fun onPlaybackStateChanged(state: PlaybackState?) = onChange()
                override fun onMetadataChanged(metadata: MediaMetadata?) = onChange()
                override fun onSessionDestroyed() = onChange()
            }
            // Callbacks arrive on main. A controller is recorded even if registration fails, so it
            // is not retried on later updates.
            runCatching { controller.registerCallback(callback, main) }
            watched[controller.sessionToken] = controller to callback
        }
        // The manager's order is kept, and current() depends on it when several sessions qualify.
        controllers = list
    }

    /**
     * Buffering counts as playing, so playPause() pauses a buffering session and snapshot()
     * reports it as playing.
     */
    private fun playing(state: Int?) = state == PlaybackState.STATE_PLAYING ||
        state == PlaybackState.STATE_FAST_FORWARDING || state == PlaybackState.STATE_REWINDING ||
        state == PlaybackState.STATE_BUFFERING

    /**
     * The first playing session wins, else the first paused one. Stopped or idle sessions are
     * never chosen, so every control returns false when only those exist.
     */
    private fun current(): MediaController? =
        controllers.firstOrNull { playing(it.playbackState?.state) }
            ?: controllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PAUSED }

    /** What is on screen now: whose it is, the title, and how far along it is. */
    @Throws(JSONException::class)
    fun snapshot(): JSONObject? {
        val controller = current() ?: return null
        val state = controller.playbackState ?: return null
        val meta = controller.metadata
        val isPlaying = playing(state.state)
        // 0 when the duration is unknown. In that case the position is not clamped and seek is
        // reported false.
        val duration = meta?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        // Extrapolate the position from the last update while playing.
        var position = state.position
        // Example: position 10000, last update 5000 ms ago, speed 1.5 gives 10000 + 7500 = 17500,
        // which is then capped at the duration when one is known.
        if (isPlaying && state.lastPositionUpdateTime > 0) {
            position += ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
        }
        if (duration > 0) position = position.coerceIn(0, duration)
        // Display fields win over raw ones. Missing metadata gives empty strings, never null.
        val title = meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
            ?: meta?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""
        val subtitle = meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
            ?: meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: meta?.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: ""
        // Runs before the JSON is built so artKey matches the art bytes at this moment.
        updateArt(meta)
        // A package whose info cannot be read leaves the label empty instead of failing the
        // snapshot.
        val app = runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(controller.packageName, 0)).toString()
        }.getOrDefault("")
        val actions = state.actions
        return JSONObject()
            .put("pkg", controller.packageName)
            .put("app", app)
            .put("title", title)
            .put("sub", subtitle)
            .put("playing", isPlaying)
            .put("pos", position)
            .put("dur", duration)
            .put("speed", if (isPlaying) state.playbackSpeed.toDouble() else 0.0)
            .put("seek", duration > 0 && (actions and PlaybackState.ACTION_SEEK_TO) != 0L)
            .put("next", (actions and PlaybackState.ACTION_SKIP_TO_NEXT) != 0L)
            .put("prev", (actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0L)
            .put("rates", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (actions and PlaybackState.ACTION_SET_PLAYBACK_SPEED) != 0L)
            // The current rate while playing, 1.0 otherwise.
            .put("rate", if (isPlaying && state.playbackSpeed.toDouble() > 0) state.playbackSpeed.toDouble() else 1.0)
            // An id that changes when the art does.
            .put("art", artKey)
    }

    /** Re-encode only when the bitmap the app handed us has actually changed. */
    private fun updateArt(meta: MediaMetadata?) {
        val bitmap = meta?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: meta?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: meta?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
        // An unchanged bitmap, including null after null, skips the encoding.
        if (bitmap == artSource) return
        artSource = bitmap
        if (bitmap == null) {
            art = null
            artKey = ""
            return
        }
        // Downscale so the longer side is at most 480px.
        val scale = 480f / max(bitmap.width, bitmap.height)
        // Example: 1200x800 gives scale 0.4 and becomes 480x320. A 300x200 image gives scale 1.6
        // and is kept as is.
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else bitmap
        val out = ByteArrayOutputStream()
        // Quality 82 on the 0–100 JPEG scale.
        scaled.compress(Bitmap.CompressFormat.JPEG, 82, out)
        art = out.toByteArray()
        // Mixes encoded size, source width and the source bitmap's identity hash into hex, so a
        // new bitmap object normally changes the key that snapshot() sends.
        artKey = Integer.toHexString(out.size() * 31 + bitmap.width * 7 + System.identityHashCode(bitmap))
    }

    fun playPause(): Boolean {
        val controller = current() ?: return false
        val playing = playing(controller.playbackState?.state)
        // The toggle is based on the state just read, so any non-playing state gets play().
        controller.transportControls.run { if (playing) pause() else play() }
        return true
    }

    /**
     * Each returns false only when no session is playing or paused. True means the command was
     * sent.
     */
    fun next(): Boolean = current()?.transportControls?.run { skipToNext(); true } ?: false
    fun previous(): Boolean = current()?.transportControls?.run { skipToPrevious(); true } ?: false
    fun forward(): Boolean = current()?.transportControls?.run { fastForward(); true } ?: false
    fun rewind(): Boolean = current()?.transportControls?.run { rewind(); true } ?: false
    fun stopPlayback(): Boolean = current()?.transportControls?.run { stop(); true } ?: false

    /** Change the playback speed of whatever is playing. setPlaybackSpeed() is API 29; below
     *  that it reports failure. */
    fun speed(rate: Float): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val controller = current() ?: return false
        // Example: 5.0 is sent as 3.0, and 0.1 as 0.25.
        controller.transportControls.setPlaybackSpeed(rate.coerceIn(0.25f, 3.0f))
        return true
    }

    fun seekTo(ms: Long): Boolean {
        val controls = current()?.transportControls ?: return false
        // ms is passed on as given, with no bounds applied.
        controls.seekTo(ms)
        return true
    }

    fun seekBy(deltaMs: Long): Boolean {
        val controller = current() ?: return false
        val state = controller.playbackState ?: return false
        var position = state.position
        // Uses the same extrapolation as snapshot(), without the duration clamp. Only the target
        // is floored: position 3000 with delta -10000 seeks to 0.
        if (playing(state.state) && state.lastPositionUpdateTime > 0) {
            position += ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
        }
        controller.transportControls.seekTo((position + deltaMs).coerceAtLeast(0))
        return true
    }
}
