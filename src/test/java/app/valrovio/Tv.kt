package app.valrovio

import android.content.Context
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Adbd
import stubs.Host
import stubs.LicenceServer
import java.util.concurrent.TimeUnit

/** The app as RemoteService joins it, on a host with the stand-ins; [before] readies the host first. */
class Tv(withAdbd: Boolean = true, before: (Context) -> Unit = {}) : AutoCloseable {
    val adbd = if (withAdbd) Adbd(15555) else null
    private val licenceServer = LicenceServer(18790)
    val service: RemoteService

    init {
        val app = RuntimeEnvironment.getApplication()
        Host.give(app)
        before(app)
        service = Robolectric.buildService(RemoteService::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        val until = System.currentTimeMillis() + 15000
        while (withAdbd && !service.adb.isConnected() && System.currentTimeMillis() < until) Thread.sleep(50)
    }

    fun phone() = Phone().pair().open()

    /** The first command given to adbd that starts with one of [prefixes]. */
    fun next(vararg prefixes: String): String {
        while (true) {
            val c = adbd!!.commands.poll(10, TimeUnit.SECONDS) ?: return "none"
            if (prefixes.any { c.startsWith(it) }) return c
        }
    }

    override fun close() { service.onDestroy(); adbd?.close(); licenceServer.close() }
}
