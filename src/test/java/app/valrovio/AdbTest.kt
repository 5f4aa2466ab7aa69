/*
 * Checks that JSON messages sent from a phone connection become the expected adb command lines, or
 * a plain activity start when built without adbd. Each test gets its phone from start. It sends
 * messages, then compares the string that next returns for a command prefix with the exact command
 * expected. The @After method closes what start made.
 */
package app.valrovio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host
import javax.imageio.ImageIO
import android.media.tv.TvContract
import org.json.JSONArray

/** Hub's jobs reach the TV's adbd (the stand-in), or the plain fallbacks without it. */
@RunWith(RobolectricTestRunner::class)
class AdbTest {
    private var tv: Tv? = null

    /**
     * The Tv is kept in the tv field so that stop can close it even when an assertion fails.
     */
    private fun start(withAdbd: Boolean): Phone = Tv(withAdbd).also { tv = it }.phone()

    @After fun stop() { tv?.close() }

    @Test fun keyReachesAdbdAsInputKeyevent() {
        start(true).send("""{"t":"key","code":22}""")
        assertEquals("input keyevent 22", tv!!.next("input"))
    }

    /**
     * Text, a long press and a clear all travel as `input` commands here, not as lines for the
     * Injector helper.
     */
    @Test fun textLongPressAndClearGoThroughInputWithoutTheHelper() {
        val phone = start(true)
        phone.send("""{"t":"text","s":"a b"}""")
        phone.send("""{"t":"key","code":23,"long":true}""")
        phone.send("""{"t":"clear"}""")
        // Each letter of "a b" is sent as a hex escape inside $'…', so 'a' becomes \x61 and 'b'
        // becomes \x62. The space becomes %s, which `input text` reads as a space.
        assertEquals("input text $'\\x61%s\\x62'", tv!!.next("input"))
        assertEquals("input keyevent --longpress 23", tv!!.next("input"))
        // A clear is keycode 123 (move to end) followed by sixty 67s (delete), the same steps as
        // Injector's `c` command.
        assertEquals("input keyevent 123 " + "67 ".repeat(60), tv!!.next("input"))
    }

    /**
     * /api/screen answers with a JPEG that must measure exactly 640 by 360.
     */
    @Test fun screenIsTheFrameDownscaled() {
        val phone = start(true)
        val jpeg = phone.get("/api/screen").body()
        val image = ImageIO.read(jpeg.inputStream())
        assertEquals(640 to 360, image.width to image.height)
    }

    /**
     * Only one shortcut, quick, is listed, and it runs its own am start action. A launch runs MAIN
     * with the LEANBACK_LAUNCHER category and the component in single quotes.
     */
    @Test fun shortcutAndLaunchReachAmStart() {
        val phone = start(true)
        assertEquals("[{\"id\":\"quick\",\"name\":\"Quick panel\"}]", String(phone.get("/api/shortcuts").body()))
        phone.send("""{"t":"shortcut","id":"quick"}""")
        assertEquals("am start -a com.tcl.settings.action.QUICKSETTINGS", tv!!.next("am start -a com.tcl"))
        phone.send("""{"t":"launch","id":"${Host.apps[0].flattenToString()}"}""")
        assertEquals("am start -a android.intent.action.MAIN -c android.intent.category.LEANBACK_LAUNCHER -n '${Host.apps[0].flattenToString()}'",
            tv!!.next("am start -a android.intent.action.MAIN"))
    }

    /**
     * The link holding a single quote is sent first but yields no command, so the first VIEW start
     * seen is the second link.
     */
    @Test fun aLinkOpensThroughAmStartAndAQuotedOneIsDropped() {
        val phone = start(true)
        phone.send("""{"t":"open","url":"https://example.com/a'b"}""")
        phone.send("""{"t":"open","url":"https://example.com/watch?v=1"}""")
        assertEquals("am start -a android.intent.action.VIEW -d 'https://example.com/watch?v=1'", tv!!.next("am start -a android.intent.action.VIEW"))
    }

    /**
     * The unknown input id is sent first and must yield nothing. HDMI (index 0) is then opened
     * through its passthrough channel URI with the item type, and the tuner (index 2) through its
     * channels URI with the dir type.
     */
    @Test fun inputsAreListedAndOneIsSwitchedTo() {
        val phone = start(true)
        val inputs = JSONArray(String(phone.get("/api/inputs").body()))
        assertEquals(listOf("HDMI 1" to true, "HDMI 2" to false, "Antenna" to true),
            (0 until inputs.length()).map { inputs.getJSONObject(it).let { i -> i.getString("name") to i.getBoolean("on") } })
        val (hdmi, tuner) = listOf(0, 2).map { inputs.getJSONObject(it).getString("id") }
        phone.send("""{"t":"input","id":"com.example.unknown/.Service/HW9"}""")
        phone.send("""{"t":"input","id":"$hdmi"}""")
        phone.send("""{"t":"input","id":"$tuner"}""")
        assertEquals("am start -a android.intent.action.VIEW -d '${TvContract.buildChannelUriForPassthroughInput(hdmi)}' -t vnd.android.cursor.item/channel",
            tv!!.next("am start -a android.intent.action.VIEW"))
        assertEquals("am start -a android.intent.action.VIEW -d '${TvContract.buildChannelsUriForInput(tuner)}' -t vnd.android.cursor.dir/channel",
            tv!!.next("am start -a android.intent.action.VIEW"))
    }

    /**
     * Launching the second app must bring a state with kb true, typed email with a search action.
     * While that holds, voice must start with `input text` and not a global search; only the part
     * before the last space is compared.
     */
    @Test fun voiceIsTypedWhileAKeyboardIsUp() {
        val phone = start(true)
        phone.send("""{"t":"launch","id":"${Host.apps[1].flattenToString()}"}""")
        val state = phone.next("state") { it.getBoolean("kb") }
        assertEquals("email" to "search", state?.getString("kbType") to state?.getString("kbAction"))
        phone.send("""{"t":"voice","q":"hello"}""")
        assertEquals("input text", tv!!.next("input text", "am start -a android.search").substringBeforeLast(' '))
    }

    /**
     * The quote inside it's closes the quoted string, is escaped as \', and opens a new one,
     * giving 'it'\''s'.
     */
    @Test fun searchSendsTheQuotedQuery() {
        start(true).send("""{"t":"search","q":"it's"}""")
        assertEquals("""am start -a android.search.action.GLOBAL_SEARCH --es query 'it'\''s'""", tv!!.next("am start -a android.search"))
    }

    /**
     * Without adbd, a launch is a plain startActivity. The loop polls Robolectric's started
     * activities every 50 ms for up to 10 seconds and keeps the last one seen.
     */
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
