package app.valrovio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host
import javax.imageio.ImageIO

/** Hub's jobs reach the TV's adbd (the stand-in), or the plain fallbacks without it. */
@RunWith(RobolectricTestRunner::class)
class AdbTest {
    private var tv: Tv? = null

    private fun start(withAdbd: Boolean): Phone = Tv(withAdbd).also { tv = it }.phone()

    @After fun stop() { tv?.close() }

    @Test fun keyReachesAdbdAsInputKeyevent() {
        start(true).send("""{"t":"key","code":22}""")
        assertEquals("input keyevent 22", tv!!.next("input"))
    }

    @Test fun textLongPressAndClearGoThroughInputWithoutTheHelper() {
        val phone = start(true)
        phone.send("""{"t":"text","s":"a b"}""")
        phone.send("""{"t":"key","code":23,"long":true}""")
        phone.send("""{"t":"clear"}""")
        assertEquals("input text $'\\x61%s\\x62'", tv!!.next("input"))
        assertEquals("input keyevent --longpress 23", tv!!.next("input"))
        assertEquals("input keyevent 123 " + "67 ".repeat(60), tv!!.next("input"))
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
        assertEquals("am start -a com.tcl.settings.action.QUICKSETTINGS", tv!!.next("am start -a com.tcl"))
        phone.send("""{"t":"launch","id":"${Host.apps[0].flattenToString()}"}""")
        assertEquals("am start -a android.intent.action.MAIN -c android.intent.category.LEANBACK_LAUNCHER -n '${Host.apps[0].flattenToString()}'",
            tv!!.next("am start -a android.intent.action.MAIN"))
    }

    @Test fun aLinkOpensThroughAmStartAndAQuotedOneIsDropped() {
        val phone = start(true)
        phone.send("""{"t":"open","url":"https://example.com/a'b"}""")
        phone.send("""{"t":"open","url":"https://example.com/watch?v=1"}""")
        assertEquals("am start -a android.intent.action.VIEW -d 'https://example.com/watch?v=1'", tv!!.next("am start -a android.intent.action.VIEW"))
    }

    @Test fun searchSendsTheQuotedQuery() {
        start(true).send("""{"t":"search","q":"it's"}""")
        assertEquals("""am start -a android.search.action.GLOBAL_SEARCH --es query 'it'\''s'""", tv!!.next("am start -a android.search"))
    }

    @Test fun withoutAdbdLaunchIsAPlainStart() {
        start(false).send("""{"t":"launch","id":"${Host.apps[1].flattenToString()}"}""")
        val app = shadowOf(tv!!.service.application)
        val until = System.currentTimeMillis() + 10000
        var started = app.nextStartedActivity
        while (started?.component != Host.apps[1] && System.currentTimeMillis() < until) {
            Thread.sleep(50); started = app.nextStartedActivity ?: started
        }
        assertEquals(Host.apps[1], started?.component)
    }
}
