package app.valrovio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AdbPairing
import stubs.Adbd
import stubs.Host

/** Wireless debugging against the stand-in's pairing and TLS connect ports, found through NSD. */
@RunWith(RobolectricTestRunner::class)
class WirelessTest {
    private val pairing = AdbPairing("123456")
    /**
     * Port 0 takes a free port. The TV is built without its own Adbd, so this one is the only
     * daemon.
     */
    private val adbd = Adbd(0, pairing)
    private val tv = Tv(withAdbd = false)

    @After fun stop() { tv.close(); adbd.close(); pairing.close() }

    @Test fun theRightCodePairsAndAdbThenSpeaksOverTls() {
        Host.announce(tv.service, "_adb-tls-pairing._tcp", pairing.port)
        Host.announce(tv.service, "_adb-tls-connect._tcp", adbd.port)
        val phone = tv.phone()
        phone.send("""{"t":"wcode","code":"654321"}""")
        assertEquals("That code didn’t work. Check it and try again.", phone.next("wcode")!!.getString("error"))
        assertEquals(false, tv.service.adb.isConnected())
        phone.send("""{"t":"wcode","code":"123 456"}""")
        assertEquals(true, phone.next("wcode")!!.getBoolean("ok"))
        waitFor(15000) { tv.service.adb.isConnected() }
        assertTrue(tv.service.adb.shell("dumpsys window").contains("mCurrentFocus="))
    }
}
