package app.valrovio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Adbd
import stubs.Host
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Hub's jobs reach the TV's adbd (the stand-in), or the plain fallbacks without it. */
@RunWith(RobolectricTestRunner::class)
class AdbTest {
    private var adbd: Adbd? = null
    private lateinit var service: RemoteService

    private fun start(withAdbd: Boolean): Phone {
        if (withAdbd) adbd = Adbd(15555)
        service = Robolectric.buildService(RemoteService::class.java).create().get()
        Host.give(service)
        val until = System.currentTimeMillis() + 15000
        while (withAdbd && !service.adb.isConnected() && System.currentTimeMillis() < until) Thread.sleep(50)
        return Phone().pair().open()
    }

    @After fun stop() { service.onDestroy(); adbd?.close() }

    private fun next(prefix: String): String {
        while (true) {
            val c = adbd!!.commands.poll(10, TimeUnit.SECONDS) ?: return "none"
            if (c.startsWith(prefix)) return c
        }
    }

    @Test fun keyReachesAdbdAsInputKeyevent() {
        start(true).send("""{"t":"key","code":22}""")
        assertEquals("input keyevent 22", next("input"))
    }

    @Test fun screenIsTheFrameDownscaled() {
        val phone = start(true)
        val jpeg = phone.get("/api/screen").body()
        val image = ImageIO.read(jpeg.inputStream())
        assertEquals(640 to 360, image.width to image.height)
    }

    @Test fun shortcutAndLaunchReachAmStart() {
        val phone = start(true)
        phone.send("""{"t":"shortcut","id":"quick"}""")
        assertEquals("am start -a com.tcl.settings.action.QUICKSETTINGS", next("am start -a com.tcl"))
        phone.send("""{"t":"launch","id":"${Host.apps[0].flattenToString()}"}""")
        assertEquals("am start -a android.intent.action.MAIN -c android.intent.category.LEANBACK_LAUNCHER -n '${Host.apps[0].flattenToString()}'", next("am start -a android.intent.action.MAIN"))
    }

    @Test fun withoutAdbdLaunchIsAPlainStart() {
        start(false).send("""{"t":"launch","id":"${Host.apps[1].flattenToString()}"}""")
        val until = System.currentTimeMillis() + 10000
        var started = shadowOf(service.application).nextStartedActivity
        while (started?.component != Host.apps[1] && System.currentTimeMillis() < until) {
            Thread.sleep(50); started = shadowOf(service.application).nextStartedActivity ?: started
        }
        assertEquals(Host.apps[1], started?.component)
    }
}
