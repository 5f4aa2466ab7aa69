/*
 * The start on this machine, where Robolectric is the host: `mvn -q test -Dtest=Start`. It does
 * the host's part and no more: starts the stand-ins (adbd on 15555, the licence server on 18790,
 * the update server on 18791 serving target/updates), gives the host what a TV has (Host: its
 * apps, inputs, quick panel, a playing session that acts as a player, and a certificate cached
 * earlier, so HTTPS serves on 8781), starts the real MainActivity, which starts the real
 * RemoteService, answers the app's search for other TVs with one (Bedroom TV, port 8782 on this
 * machine), keeps the main looper running and prints the TV's screen whenever it changes, for
 * -Dstart.minutes (60 unless set). With -Dstart.wireless=true wireless debugging is on and adbd
 * has no plain port: its pairing and TLS connect ports are announced through NSD instead, and the
 * code to pair with is printed, as a TV shows it.
 */
package stubs

import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import app.valrovio.MainActivity
import app.valrovio.R
import app.valrovio.RemoteService
import fi.iki.elonen.SimpleWebServer
import java.io.File
import java.security.SecureRandom
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Host.Player::class])
class Start {
    @Test fun run() {
        val minutes = System.getProperty("start.minutes", "60").toDouble()
        val updates = File("target/updates").apply { mkdirs() }
        val files = SimpleWebServer("127.0.0.1", 18791, updates, true).apply { start() }
        val wireless = System.getProperty("start.wireless") == "true"
        val pairing = if (wireless) AdbPairing("%06d".format(SecureRandom().nextInt(1_000_000))) else null
        Adbd(if (wireless) 0 else 15555, pairing).use { adbd -> LicenceServer(18790).use {
            val app = RuntimeEnvironment.getApplication()
            Host.give(app)
            Host.play(app, "A film")
            Host.cacheCertificate(app)
            if (wireless) Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            val service = Robolectric.buildService(RemoteService::class.java, shadowOf(activity.get()).nextStartedService)
                .create().startCommand(0, 1)
            if (pairing != null) {
                Host.announce(app, "_adb-tls-pairing._tcp", pairing.port)
                Host.announce(app, "_adb-tls-connect._tcp", adbd.port)
                println("Wireless debugging pairing code: ${pairing.code}")
            }
            Host.announce(app, "_bfremote._tcp", 8782, "Bedroom TV")
            val looper = shadowOf(Looper.getMainLooper())
            val until = System.currentTimeMillis() + (minutes * 60_000).toLong()
            var shown = ""
            while (System.currentTimeMillis() < until) {
                looper.idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
                val screen = listOf(R.id.name, R.id.address, R.id.plain, R.id.code)
                    .map { activity.get().findViewById<TextView>(it)!!.text }.filter { it.isNotEmpty() }.joinToString("\n")
                if (screen != shown) { println("TV screen:\n$screen"); shown = screen }
            }
            activity.pause().stop().destroy()
            service.destroy()
            pairing?.close()
        } }
        files.stop()
    }
}
