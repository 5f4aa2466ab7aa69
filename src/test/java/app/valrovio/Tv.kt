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

/** Polls every 50 ms until [done] holds or [ms] have passed. */
fun waitFor(ms: Long, done: () -> Boolean) {
    val until = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < until) Thread.sleep(50)
}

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
        if (withAdbd) waitFor(15000) { service.adb.isConnected() }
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
