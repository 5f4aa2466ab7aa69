/*
 * The app's running part. onCreate builds Adb, Keys, Media, Updater, Licence, Hub, Peers and Tls
 * once and joins them, serves plain HTTP on PORT, and, once Tls gives a context, HTTPS on
 * SECURE_PORT, announced to the other TVs through Peers. A timer refreshes status from Wireless,
 * keeps wireless debugging on and asks again for media access. nudge re-reads, through adb, which
 * app is in front and whether a keyboard is up. onDestroy closes everything.
 */
package app.valrovio

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Serves the remote and keeps its parts going. */
class RemoteService : Service() {
    /** What wireless setup needs, as Hub.state() reads it. */
    class Status(val wireless: Boolean, val hasWifi: Boolean, val wifiOn: Boolean, val pairing: Boolean)

    lateinit var adb: Adb
    lateinit var keys: Keys
    lateinit var media: Media
    lateinit var updater: Updater
    lateinit var licence: Licence
    lateinit var hub: Hub
    lateinit var peers: Peers
    private lateinit var tls: Tls
    private lateinit var server: Server
    private var secure: Server? = null
    private val work = Executors.newSingleThreadScheduledExecutor()

    /** The address to open on a phone. */
    val url: String get() = "http://${ip() ?: "127.0.0.1"}:$PORT"
    @Volatile var secureUrl: String? = null
        private set

    private val screen = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            hub.awake = i.action == Intent.ACTION_SCREEN_ON
            hub.broadcast()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        adb = Adb(this) { hub.broadcast(); keys.warm() }
        keys = Keys(this, adb)
        media = Media(this) { hub.broadcast() }
        updater = Updater(this, adb) { !hub.awake }
        licence = Licence(this)
        hub = Hub(this, adb, keys, media, updater, licence)
        peers = Peers(this) { hub.broadcast() }
        tls = Tls(this)
        hub.peers = peers
        hub.nudge = { work.execute { nudge() } }
        updater.changed = { hub.broadcast() }
        licence.changed = { hub.broadcast() }
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screen, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(screen, filter)

        server = Server(PORT, this, hub, media, { secureUrl }, false).apply { start(0) }
        media.start()
        updater.start()
        adb.wireless.start()
        adb.start()
        keys.warm()
        instance = this
        work.execute { serveSecure() }
        work.scheduleWithFixedDelay({ refresh() }, 0, 5, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /** The secure server, on a certificate that Tls fetches or has cached; the download may take a while. */
    private fun serveSecure() {
        val context = runCatching { tls.context() }.getOrNull() ?: return
        secure = Server(SECURE_PORT, this, hub, media, { secureUrl }, true).apply {
            makeSecure(context.serverSocketFactory, null)
            start(0)
        }
        secureUrl = "https://${Tls.hostFor(ip() ?: "127.0.0.1")}:$SECURE_PORT"
        peers.start(hub.name, SECURE_PORT)
        hub.broadcast()
    }

    private fun refresh() {
        runCatching {
            val w = adb.wireless
            val next = Status(Wireless.possible, w.hasWifi, w.enabled, w.pairPort > 0)
            val old = status
            status = next
            w.keepOn()
            if (!media.available) media.start()
            if (old == null || old.wireless != next.wireless || old.hasWifi != next.hasWifi ||
                old.wifiOn != next.wifiOn || old.pairing != next.pairing) hub.broadcast()
        }.onFailure { Log.w(TAG, "refresh: ${it.message}") }
    }

    /** Which app is in front, and whether a keyboard is up with what kind of field. */
    private fun nudge() {
        if (adb.isConnected()) runCatching {
            val focus = adb.shell("dumpsys window | grep mCurrentFocus")
            hub.front = Regex("""\s([\w.]+)/""").find(focus)?.groupValues?.get(1).orEmpty()
            val ime = adb.shell("dumpsys input_method")
            hub.keyboard = "mInputShown=true" in ime
            fun hex(name: String) = Regex("""$name=0x([0-9a-f]+)""").find(ime)?.groupValues?.get(1)?.toInt(16) ?: 0
            val type = hex("inputType")
            hub.fieldType = when {
                type and 0xf == 2 -> "number"
                type and 0xf == 3 -> "phone"
                type and 0xff0 in listOf(0x80, 0x90, 0xe0) -> "password"
                type and 0xff0 == 0x20 -> "email"
                type and 0xff0 == 0x10 -> "url"
                else -> "text"
            }
            hub.fieldAction = when (hex("imeOptions") and 0xff) {
                2 -> "go"; 3 -> "search"; 4 -> "send"; 5 -> "next"; 6 -> "done"
                else -> "enter"
            }
        }.onFailure { Log.w(TAG, "nudge: ${it.message}") }
        hub.broadcast()
    }

    override fun onDestroy() {
        instance = null
        status = null
        work.shutdownNow()
        runCatching { unregisterReceiver(screen) }
        server.stop()
        secure?.stop()
        peers.stop()
        adb.wireless.stop()
        updater.stop()
        media.stop()
        adb.close()
        keys.close()
        hub.close()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "Bfr.Service"
        const val PORT = 8780
        const val SECURE_PORT = 8781

        /** Null until the service runs. */
        @Volatile var status: Status? = null
            private set
        @Volatile var instance: RemoteService? = null
            private set

        /** This TV's address on the local network. */
        fun ip(): String? = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces()).filter { it.isUp && !it.isLoopback }
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
        }.getOrNull()
    }
}
