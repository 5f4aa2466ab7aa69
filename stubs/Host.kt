/*
 * Stand-in for what a TV gives the app beyond Robolectric's bare host: two launchable leanback
 * apps and the TV's settings activity for the quick panel in the package manager, the TV input
 * service with two HDMI ports and two tuners, the app's signing certificate (the development key
 * pair in stubs/dev-signing.p12, alias dev, password "development", not a release key), on request
 * one playing media session that acts as a player ([Player]) and a certificate cached where Tls
 * keeps it, and the mDNS answers for services on this machine. Used by the start and the tests.
 */
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.media.tv.ITvInputManager
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowTransportControls
import org.robolectric.util.ReflectionHelpers

object Host {
    val apps = listOf(ComponentName("com.example.films", "com.example.films.Main"),
        ComponentName("com.example.news", "com.example.news.Main"))
    /** The TV's settings activity that opens the quick panel. */
    val quickPanel = ComponentName("com.tcl.settings", "com.tcl.settings.QuickPanel")

    /** The TV's inputs with their states: two HDMI ports, a hardware tuner and one that isn't hardware. */
    val inputs = listOf(
        tvInput("com.example.tvinput/.HdmiService/HW5", TvInputInfo.TYPE_HDMI, "HDMI 1") to TvInputManager.INPUT_STATE_CONNECTED,
        tvInput("com.example.tvinput/.HdmiService/HW6", TvInputInfo.TYPE_HDMI, "HDMI 2") to TvInputManager.INPUT_STATE_DISCONNECTED,
        tvInput("com.example.tvinput/.TunerService/HW0", TvInputInfo.TYPE_TUNER, "Antenna") to TvInputManager.INPUT_STATE_CONNECTED,
        tvInput("com.example.iptv/.ChannelService", TvInputInfo.TYPE_TUNER, "Web channels") to TvInputManager.INPUT_STATE_CONNECTED)

    /** An input as the TV input service lists it, through TvInputInfo's all-fields constructor. */
    private fun tvInput(id: String, type: Int, label: String): TvInputInfo {
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = id.substringBefore('/'); name = id.substringBefore("/HW") } }
        val all = TvInputInfo::class.java.declaredConstructors.single { it.parameterCount == 18 }.apply { isAccessible = true }
        // service, id, type, isHardwareInput, label, labelResId, three icons, setup activity, two
        // recording flags, tuner count, HDMI device, HDMI switch, its position, parent id, extras
        return all.newInstance(service, id, type, "/HW" in id, label, 0, null, null, null, null,
            false, false, if (type == TvInputInfo.TYPE_TUNER) 1 else 0, null, false, 0, null, null) as TvInputInfo
    }

    /** The development key pair that stands in for the app's signing key. */
    val signing: KeyStore.PrivateKeyEntry by lazy {
        val password = "development".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File("stubs/dev-signing.p12").inputStream().use { store.load(it, password) }
        store.getEntry("dev", KeyStore.PasswordProtection(password)) as KeyStore.PrivateKeyEntry
    }

    fun give(context: Context) {
        val pm = shadowOf(context.packageManager)
        for (cn in apps) {
            pm.addActivityIfNotPresent(cn)
            pm.addIntentFilterForActivity(cn, IntentFilter("android.intent.action.MAIN").apply {
                addCategory("android.intent.category.LEANBACK_LAUNCHER"); addCategory("android.intent.category.DEFAULT")
            })
        }
        pm.addActivityIfNotPresent(quickPanel)
        pm.addIntentFilterForActivity(quickPanel, IntentFilter("com.tcl.settings.action.QUICKSETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager::class.java, object : ITvInputManager.Default() {
            override fun getTvInputList(userId: Int) = inputs.map { it.first }
            override fun getTvInputState(inputId: String, userId: Int) = inputs.firstOrNull { it.first.id == inputId }?.second ?: TvInputManager.INPUT_STATE_CONNECTED
        })
        pm.getInternalMutablePackageInfo(context.packageName).signingInfo = SigningInfo().also {
            shadowOf(it).setSignatures(arrayOf(Signature(signing.certificate.encoded)))
        }
    }

    /** A certificate and key for HTTPS left where Tls caches a downloaded pair, made from the development key. */
    fun cacheCertificate(context: Context) {
        fun pem(kind: String, der: ByteArray) =
            "-----BEGIN $kind-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END $kind-----\n"
        File(context.filesDir, "tls-cert.pem").writeText(pem("CERTIFICATE", signing.certificate.encoded))
        File(context.filesDir, "tls-key.pem").writeText(pem("PRIVATE KEY", signing.privateKey.encoded))
    }

    /** Answers the app's discovery of [type] with a service [name] on this machine's [port], as mDNS would. */
    fun announce(context: Context, type: String, port: Int, name: String = "adb-standin") {
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply { serviceName = name; serviceType = type }
        // The app discovers and resolves on threads of its own; each is answered once it has asked.
        fun await(asked: () -> Boolean) {
            val until = System.currentTimeMillis() + 15000
            while (!asked() && System.currentTimeMillis() < until) Thread.sleep(20)
        }
        await { !nsd.getDiscoveryListeners(type).isNullOrEmpty() }
        nsd.getDiscoveryListeners(type)?.forEach { it.onServiceFound(info) }
        await { !nsd.getResolveListeners(info).isNullOrEmpty() }
        nsd.getResolveListeners(info)?.forEach {
            it.onServiceResolved(NsdServiceInfo().apply { serviceName = info.serviceName; serviceType = type; host = InetAddress.getLoopbackAddress(); this.port = port })
        }
    }

    /** A session of the first app, playing [title]; with [Player] among the shadows it acts on what it is told. */
    fun play(context: Context, title: String): MediaController {
        val session = MediaSession(context, "films")
        val controller = MediaController(context, session.sessionToken)
        shadowOf(controller).setPackageName(apps[0].packageName)
        shadowOf(controller).setPlaybackState(PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, 0, 1f).setActions(PlaybackState.ACTION_PLAY_PAUSE).build())
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build())
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
        return controller
    }

    /**
     * The playing app's side of its session: what a controller's transport controls send reaches
     * it here, is printed, and changes its playback state, which the controller's callbacks are
     * told of. Pause and play set the state, seekTo, fastForward and rewind (ten seconds) move the
     * position, stop stops. Other controls are left to Robolectric's.
     */
    @Implements(MediaController.TransportControls::class)
    class Player : ShadowTransportControls() {
        private fun told(what: String, state: Int? = null, to: (Long) -> Long = { it }) {
            println("media session: $what")
            val controller = ReflectionHelpers.getField<MediaController>(realTransportControls, "this$0")
            val old = controller.playbackState ?: return
            // Where it is now: while playing, the position runs on from the last update.
            val at = if (old.state != PlaybackState.STATE_PLAYING) old.position
                else old.position + ((android.os.SystemClock.elapsedRealtime() - old.lastPositionUpdateTime) * old.playbackSpeed).toLong()
            shadowOf(controller).executeOnPlaybackStateChanged(PlaybackState.Builder(old)
                .setState(state ?: old.state, to(at).coerceAtLeast(0), old.playbackSpeed).build())
        }
        @Implementation override fun pause() = told("pause", PlaybackState.STATE_PAUSED)
        @Implementation override fun play() = told("play", PlaybackState.STATE_PLAYING)
        @Implementation override fun stop() = told("stop", PlaybackState.STATE_STOPPED) { 0 }
        @Implementation override fun seekTo(pos: Long) = told("seekTo $pos") { pos }
        @Implementation fun fastForward() = told("fastForward") { it + 10_000 }
        @Implementation fun rewind() = told("rewind") { it - 10_000 }
    }
}
