/*
 * Checks pairing over real HTTP. Without a cookie the API answers 401 and the socket's first
 * message is "locked". A wrong code gets 403, and the right code opens the API and the state; six
 * misses void the code.
 */
package app.valrovio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** Pairing over real HTTP, the guard on the rest of the API, and the live state. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val tv = Tv(withAdbd = false)

    @After fun stop() = tv.close()

    /**
     * Adds one modulo 10,000 and keeps four digits, so the result always differs from the code:
     * "0420" becomes "0421" and "9999" becomes "0000".
     */
    private fun wrong(code: String) = "%04d".format((code.toInt() + 1) % 10_000)

    @Test fun pairingOpensTheApiAndTheState() {
        val phone = Phone()
        assertEquals(401, phone.get("/api/apps").statusCode())
        assertEquals("locked", phone.open().received.poll(10, TimeUnit.SECONDS)?.getString("t"))
        phone.get("/api/pair/start")
        assertEquals(403, phone.get("/api/pair?code=${wrong(Pairing.getCode()!!)}").statusCode())
        phone.pair()
        assertEquals(200, phone.get("/api/apps").statusCode())
        assertEquals("robolectric", phone.open().next("state")?.getString("name"))
    }

    @Test fun sixMissesVoidTheCode() {
        val phone = Phone()
        phone.get("/api/pair/start")
        val code = Pairing.getCode()!!
        // After six misses even the right code is refused.
        repeat(6) { phone.get("/api/pair?code=${wrong(code)}") }
        assertEquals(403, phone.get("/api/pair?code=$code").statusCode())
    }
}
