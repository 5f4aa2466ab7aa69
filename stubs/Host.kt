/*
 * Stand-in for what a TV gives the app beyond Robolectric's bare host: two launchable leanback
 * apps in the package manager, the app's signing certificate (the development key pair in
 * stubs/dev-signing.p12, alias dev, password "development", not a release key) and, on request,
 * one playing media session, and the mDNS answers for services on this machine. Used by the start
 * and the tests.
 */
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import org.robolectric.Shadows.shadowOf

object Host {
    val apps = listOf(ComponentName("com.example.films", "com.example.films.Main"),
        ComponentName("com.example.news", "com.example.news.Main"))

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
        pm.getInternalMutablePackageInfo(context.packageName).signingInfo = SigningInfo().also {
            shadowOf(it).setSignatures(arrayOf(Signature(signing.certificate.encoded)))
        }
    }

    /** Answers the app's discovery of [type] with a service on this machine's [port], as mDNS would. */
    fun announce(context: Context, type: String, port: Int) {
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply { serviceName = "adb-standin"; serviceType = type }
        nsd.getDiscoveryListeners(type)?.forEach { it.onServiceFound(info) }
        // The app resolves on a thread of its own; its listener is answered once it has asked.
        val until = System.currentTimeMillis() + 5000
        while (nsd.getResolveListeners(info).isNullOrEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        nsd.getResolveListeners(info)?.forEach {
            it.onServiceResolved(NsdServiceInfo().apply { serviceName = info.serviceName; serviceType = type; host = InetAddress.getLoopbackAddress(); this.port = port })
        }
    }

    /** A session of the first app, playing [title]. */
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
}
