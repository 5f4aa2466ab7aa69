package app.valrovio

import fi.iki.elonen.SimpleWebServer
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

/** The update list on a file server standing in for the update server, read by RemoteService's Updater. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val dir = Files.createTempDirectory("updates").toFile()
    private val files = SimpleWebServer("127.0.0.1", 18791, dir, true).apply { start() }
    private val tv = Tv(withAdbd = false)
    private val page = "<!doctype html><title>Page 7</title>"

    @After fun stop() { tv.close(); files.stop(); dir.deleteRecursively() }

    /** Publishes page 7 under [hash], with the list signed by [key]. */
    private fun publish(hash: String, key: PrivateKey = Host.signing.privateKey): String {
        File(dir, "page.html").writeText(page)
        val list = """{"page":{"version":7,"url":"page.html","sha256":"$hash"}}""".toByteArray()
        File(dir, "update.json").writeBytes(list)
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(key); update(list); sign() }
        File(dir, "update.json.sig").writeText(Base64.getEncoder().encodeToString(signature))
        tv.service.updater.javaClass.getDeclaredMethod("check").apply { isAccessible = true }.invoke(tv.service.updater)
        return String(Phone().get("/?plain=1").body())
    }

    private val sha256 = MessageDigest.getInstance("SHA-256").digest(page.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun aSignedNewerPageIsServed() {
        assertEquals(page, publish(sha256))
        assertEquals(7, tv.service.updater.pageVersion)
    }

    @Test fun aPageWhoseHashDiffersIsIgnored() {
        assertEquals(false, publish(sha256.reversed()).contains("Page 7"))
    }

    @Test fun aListNotSignedByTheAppsKeyIsIgnored() {
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        assertEquals(false, publish(sha256, other.private).contains("Page 7"))
    }
}
