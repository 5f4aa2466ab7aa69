/*
 * A SimpleWebServer serving a temporary folder on port 18791 stands in for the update server.
 * publish writes update.json with a base64 SHA256withRSA signature beside it, then runs the
 * updater's private check by reflection instead of waiting for its loop. Page tests read what /
 * serves with plain=1. The package test follows an update from the phone's request to an INSTALLED
 * broadcast reporting failure. Each test gets a new folder, server and TV, and stop closes all
 * three.
 */
package app.valrovio

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import stubs.Host

/** The update list on a file server standing in for the update server, read by RemoteService's Updater, whose loop runs again after a restart. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val dir = Files.createTempDirectory("updates").toFile()
    private val files = SimpleWebServer("127.0.0.1", 18791, dir, true).apply { start() }
    private val tv = Tv(withAdbd = false)
    private val page = "<!doctype html><title>Page 7</title>"

    @After fun stop() { tv.close(); files.stop(); dir.deleteRecursively() }

    /** Publishes [list] signed by [key], and has the updater read it. */
    private fun publish(list: String, key: PrivateKey = Host.signing.privateKey) {
        File(dir, "update.json").writeText(list)
        // The signature covers the exact bytes of list as written to the file.
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(key); update(list.toByteArray()); sign() }
        File(dir, "update.json.sig").writeText(Base64.getEncoder().encodeToString(signature))
        // check is private; invoking it runs one check on this thread, so its result is in place
        // when publish returns.
        tv.service.updater.javaClass.getDeclaredMethod("check").apply { isAccessible = true }.invoke(tv.service.updater)
    }

    /** Publishes page 7 under [hash], and gives the page then served. */
    private fun publishPage(hash: String, key: PrivateKey = Host.signing.privateKey): String {
        File(dir, "page.html").writeText(page)
        publish("""{"page":{"version":7,"url":"page.html","sha256":"$hash"}}""", key)
        // A fresh, unpaired Phone, so the page is read without a cookie.
        return String(Phone().get("/?plain=1").body())
    }

    /**
     * Lowercase hex, two digits per byte: byte 0x0a gives "0a" and byte -1 gives "ff".
     */
    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    private val sha256 = sha256(page.toByteArray())

    @Test fun aRestartKeepsTheLoopRunning() {
        tv.service.updater.run { stop(); start() }
        Thread.sleep(500)
        // The loop thread is a private field, read by reflection.
        val loop = tv.service.updater.javaClass.getDeclaredField("thread").apply { isAccessible = true }.get(tv.service.updater)
        assertEquals(true, (loop as Thread).isAlive)
    }

    @Test fun aSignedNewerPageIsServed() {
        assertEquals(page, publishPage(sha256))
        assertEquals(7, tv.service.updater.pageVersion)
    }

    @Test fun aPageWhoseHashDiffersIsIgnored() {
        // The reversed hex string no longer matches the page, so page 7 is not served.
        assertEquals(false, publishPage(sha256.reversed()).contains("Page 7"))
    }

    @Test fun aListNotSignedByTheAppsKeyIsIgnored() {
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // The list carries a valid signature, but from a key other than Host.signing's, so it is
        // ignored.
        assertEquals(false, publishPage(sha256, other.private).contains("Page 7"))
    }

    @Test fun aPackageGoesToTheInstallerAndARefusalHandsItBack() {
        val apk = "a package".toByteArray()
        File(dir, "app.apk").writeBytes(apk)
        publish("""{"app":{"code":9,"url":"app.apk","sha256":"${sha256(apk)}","name":"0.2"}}""")
        val phone = tv.phone()
        // The state reports the offered version by its name.
        assertEquals("0.2", phone.next("state")!!.getString("update"))
        phone.send("""{"t":"update"}""")
        waitFor(10000) { tv.service.updater.last != null }
        // Once an install has started, nothing is left waiting.
        assertEquals(null, tv.service.updater.waiting)
        // setPackage limits the broadcast to this app. The failure status should hand the update
        // back as waiting.
        tv.service.sendBroadcast(Intent(Updater.INSTALLED).setPackage(tv.service.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        // Lets the receiver run on the main looper before waiting is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0.2", tv.service.updater.waiting)
    }
}
